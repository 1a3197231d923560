// Stand-in for a Minecraft client: speaks to the server through the PacketEvents stand-in.
package standin.client;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.UserDisconnectEvent;
import com.github.retrooper.packetevents.protocol.nbt.NBT;
import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.nbt.NBTList;
import com.github.retrooper.packetevents.protocol.nbt.NBTString;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.blockentity.BlockEntityTypes;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUpdateSign;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockEntityData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCloseWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenSignEditor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

/**
 * A Minecraft client with a brand, registered channels and a set of keys it knows (translation
 * keys of its mods' language files and keybind names). Its packets reach the server's packet
 * listeners on a network thread, as a real connection's do.
 *
 * <p>Sign editor: the client keeps the sign block-entity data it receives per position. On
 * open-sign-editor it renders the front lines of that sign; when the server closes the editor
 * (close-window), it sends those lines back in an update-sign packet, as a real client does when
 * its sign screen closes. A silent client never sends it.
 */
public final class SimulatedClient {
    /** Everything the client does is printed through this; the server sets it. */
    public static volatile Consumer<String> output = System.out::println;

    /** The key name a known keybind is shown with. */
    private static final String BOUND_KEY = "K";
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Simulated client network");
        thread.setDaemon(true);
        return thread;
    });

    private final String name;
    private final UUID uuid;
    private final String brand;
    private final List<String> channels;
    private final Set<String> keys;
    private final boolean silent;
    private final Map<Vector3i, NBTCompound> signs = new ConcurrentHashMap<>();
    private volatile User user;
    private volatile SignEditor editor;

    public SimulatedClient(String name, UUID uuid, String brand, List<String> channels, Set<String> keys,
            boolean silent) {
        this.name = Objects.requireNonNull(name, "name");
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.brand = brand == null ? "vanilla" : brand;
        this.channels = List.copyOf(channels);
        this.keys = Set.copyOf(keys);
        this.silent = silent;
    }

    /**
     * Opens the connection and runs the configuration phase: the brand, then the registered
     * channels. Returns once the server's listeners have handled both, before the join.
     */
    public void connect() {
        PacketEventsAPI api = Objects.requireNonNull(PacketEvents.getAPI(),
                "PacketEvents is not installed (PacketEvents.setAPI)");
        if (user != null) {
            throw new IllegalStateException(name + " is already connected");
        }
        User connection = new User(new Object(), uuid, ClientVersion.V_1_21_6, this::receive);
        api.getPlayerManager().addUser(connection);
        user = connection;
        onNetwork(() -> {
            configurationMessage(connection, "minecraft:brand", brandPayload(brand));
            if (!channels.isEmpty()) {
                configurationMessage(connection, "minecraft:register",
                        String.join("\0", channels).getBytes(StandardCharsets.UTF_8));
            }
        }).join();
        print("connects with brand '" + brand + "'"
                + (channels.isEmpty() ? "" : " and registers " + String.join(", ", channels)));
    }

    /** Closes the connection: the server's listeners get the user-disconnect event. */
    public void disconnect() {
        User connection = user;
        if (connection == null) {
            return;
        }
        user = null;
        editor = null;
        signs.clear();
        PacketEvents.getAPI().getPlayerManager().removeUser(connection);
        onNetwork(() -> PacketEvents.getAPI().getEventManager().callEvent(new UserDisconnectEvent(connection)))
                .join();
        print("disconnected");
    }

    /** A packet from the server, on the thread that sent it. */
    private void receive(PacketWrapper<?> packet) {
        User connection = user;
        if (connection == null) {
            return;
        }
        if (packet instanceof WrapperPlayServerBlockEntityData data && data.getType() == BlockEntityTypes.SIGN) {
            signs.put(data.getBlockPosition(), data.getNBT());
        } else if (packet instanceof WrapperPlayServerOpenSignEditor open) {
            NBTCompound sign = signs.get(open.getBlockPosition());
            if (sign == null) {
                return;
            }
            String[] lines = renderLines(sign, open.isFrontText() ? "front_text" : "back_text");
            editor = new SignEditor(open.getBlockPosition(), open.isFrontText(), lines);
        } else if (packet instanceof WrapperPlayServerCloseWindow) {
            SignEditor closed = editor;
            editor = null;
            if (closed == null) {
                return;
            }
            if (silent) {
                print("leaves the sign editor at " + closed.position() + " unanswered");
                return;
            }
            print("closes the sign editor at " + closed.position() + " with: "
                    + String.join(" | ", closed.lines()));
            // Sent later from the network thread, as a real answer arrives; errors there are printed.
            NETWORK.execute(() -> {
                if (user != connection) {
                    return;
                }
                WrapperPlayClientUpdateSign update = new WrapperPlayClientUpdateSign(closed.position(),
                        closed.frontText(), closed.lines());
                Object player = Bukkit.getServer() == null ? null : Bukkit.getPlayer(uuid);
                PacketEvents.getAPI().getEventManager().callEvent(new PacketReceiveEvent(
                        PacketType.Play.Client.UPDATE_SIGN, connection, player, update));
            });
        }
    }

    /** The four lines a sign side shows; a missing line is empty. */
    private String[] renderLines(NBTCompound sign, String side) {
        String[] lines = {"", "", "", ""};
        if (sign.getTagOrNull(side) instanceof NBTCompound text
                && text.getTagOrNull("messages") instanceof NBTList<?> messages) {
            for (int index = 0; index < Math.min(lines.length, messages.size()); index++) {
                lines[index] = render(messages.getTag(index));
            }
        }
        return lines;
    }

    /**
     * Renders a text component as this client would: text as is; a translation it knows gives its
     * text, else the fallback, else the key; a keybind it knows gives the key's name, else the raw
     * keybind; then the extra components.
     */
    private String render(NBT component) {
        if (component instanceof NBTString text) {
            return text.getValue();
        }
        if (!(component instanceof NBTCompound compound)) {
            return "";
        }
        StringBuilder rendered = new StringBuilder();
        String translate = string(compound, "translate");
        String keybind = string(compound, "keybind");
        if (translate != null) {
            String fallback = string(compound, "fallback");
            rendered.append(keys.contains(translate) ? translation(translate)
                    : fallback != null ? fallback : translate);
        } else if (keybind != null) {
            rendered.append(keys.contains(keybind) ? BOUND_KEY : keybind);
        } else {
            String text = string(compound, "text");
            rendered.append(text == null ? "" : text);
        }
        if (compound.getTagOrNull("extra") instanceof NBTList<?> extra) {
            extra.getTags().forEach(part -> rendered.append(render(part)));
        }
        return rendered.toString();
    }

    /** A made-up text standing for the mod's language-file entry of the key. */
    private static String translation(String key) {
        return "[" + key + "]";
    }

    private static String string(NBTCompound compound, String key) {
        return compound.getTagOrNull(key) instanceof NBTString value ? value.getValue() : null;
    }

    private void configurationMessage(User connection, String channel, byte[] payload) {
        PacketEvents.getAPI().getEventManager().callEvent(new PacketReceiveEvent(
                PacketType.Configuration.Client.PLUGIN_MESSAGE, connection, null,
                new WrapperConfigClientPluginMessage(channel, payload)));
    }

    /** A protocol string: its UTF-8 byte count as a VarInt, then the bytes. */
    private static byte[] brandPayload(String brand) {
        byte[] text = brand.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int length = text.length;
        while ((length & ~0x7F) != 0) {
            payload.write((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        payload.write(length);
        payload.writeBytes(text);
        return payload.toByteArray();
    }

    private static CompletableFuture<Void> onNetwork(Runnable task) {
        return CompletableFuture.runAsync(task, NETWORK);
    }

    private void print(String message) {
        output.accept("[client " + name + "] " + message);
    }

    private record SignEditor(Vector3i position, boolean frontText, String[] lines) {
    }
}
