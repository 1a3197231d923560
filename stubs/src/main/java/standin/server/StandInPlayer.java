// Stand-in for the Paper server: an online player, printing what the player sees.
package standin.server;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;

import standin.client.SimulatedClient;

/**
 * One instance per connection. Chat lines print as {@code [name]}, the action bar as
 * {@code [name action bar]}, screens as {@code [name inventory]} and dialogs as {@code [name dialog]}.
 */
final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    /** Every permission with a value: declared defaults and the explicit list. */
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Set<String> channels;
    private final SimulatedClient client;
    private final Location location;
    private final StandInInventory.View ownView;
    private final Set<UUID> hidden = new HashSet<>();
    private volatile InventoryView openView;
    private volatile Dialog dialog;

    StandInPlayer(final StandInServer server, final String name, final UUID uuid, final boolean op,
                  final Map<String, PluginDescription.Permission> declared, final Set<String> explicit,
                  final Set<String> channels, final SimulatedClient client) {
        this.server = Objects.requireNonNull(server, "server");
        this.name = Objects.requireNonNull(name, "name");
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.op = op;
        this.channels = Objects.requireNonNull(channels, "channels");
        this.client = Objects.requireNonNull(client, "client");
        // Everyone spawns on the surface at the world's centre.
        this.location = new Location(server.world(), 0.5, StandInWorld.SURFACE_Y, 0.5);
        // With nothing open the player looks at their own crafting grid, which no plug-in holds.
        this.ownView = new StandInInventory.View(new StandInInventory(null, 5, Component.text("Crafting")), this);
        this.openView = ownView;
        declared.forEach((node, permission) -> {
            final boolean granted = switch (permission.defaultValue().toLowerCase(java.util.Locale.ROOT)) {
                case "true" -> true;
                case "op" -> op;
                default -> false;
            };
            permissions.put(node, granted);
        });
        for (final String node : explicit) {
            permissions.put(node, true);
        }
    }

    SimulatedClient client() {
        return client;
    }

    // ---- identity and permissions ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return server.isOnline(this);
    }

    /** An undeclared permission is an operator's, as Bukkit's default for unknown nodes is op. */
    @Override
    public boolean hasPermission(final String node) {
        return permissions.getOrDefault(node, op);
    }

    @Override
    public Set<String> getListeningPluginChannels() {
        return channels;
    }

    // ---- what the player sees ----

    @Override
    public void sendMessage(final Component message) {
        server.output().print(name, message);
    }

    @Override
    public void sendActionBar(final Component message) {
        server.output().print(name + " action bar", message);
    }

    @Override
    public void kick(final Component message, final PlayerKickEvent.Cause cause) {
        if (!isOnline()) {
            return;
        }
        final PlayerKickEvent event = new PlayerKickEvent(this, message);
        // In this stub the cause argument is not passed to the event, and a cancelled event still
        // ends the connection, while Paper keeps the player online when a listener cancels the
        // kick.
        server.getPluginManager().callEvent(event);
        final Component reason = Objects.requireNonNullElse(event.reason(), Component.text("Kicked by an operator"));
        server.output().print(name + " kicked", reason);
        server.log().info(name + " lost connection: " + ServerOutput.plain(reason).replace('\n', ' '));
        server.quit(this);
    }

    @Override
    public void hidePlayer(final Plugin plugin, final Player player) {
        // The plugin argument is ignored here, so one show undoes any hide; Bukkit tracks hides
        // per plug-in and shows the player only after every hiding plug-in has shown them.
        if (player != this && hidden.add(player.getUniqueId())) {
            server.output().print(name + " view", player.getName() + " is hidden");
        }
    }

    @Override
    public void showPlayer(final Plugin plugin, final Player player) {
        if (hidden.remove(player.getUniqueId())) {
            server.output().print(name + " view", player.getName() + " is shown");
        }
    }

    // ---- world ----

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        // This stub returns the stored Location itself, so a caller's changes move the player;
        // Bukkit returns a new copy on each call.
        return location;
    }

    /** The simulated client draws no world, so fake blocks and block entities need nothing more here. */
    @Override
    public void sendBlockChange(final Location location, final BlockData data) {
    }

    @Override
    public void sendBlockUpdate(final Location location, final TileState tileState) {
    }

    // ---- inventories ----

    @Override
    public InventoryView openInventory(final Inventory inventory) {
        // No InventoryOpenEvent fires, and no InventoryCloseEvent fires for the screen it
        // replaces, so a listener cannot cancel this and the result is never null, unlike Paper.
        final StandInInventory.View view = new StandInInventory.View(inventory, this);
        openView = view;
        StandInInventory.print(server.output(), name + " inventory", inventory);
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public void closeInventory() {
        // Closing fires no InventoryCloseEvent in this stub, unlike Paper.
        if (openView != ownView) {
            openView = ownView;
            server.output().print(name + " inventory", "closed");
        }
    }

    boolean hasOpenInventory() {
        return openView != ownView;
    }

    // ---- dialogs ----

    @Override
    public void showDialog(final DialogLike shown) {
        if (!(shown instanceof Dialog built)) {
            return;
        }
        dialog = built;
        final String who = name + " dialog";
        server.output().print(who, built.base().title());
        for (final DialogBody body : built.base().body()) {
            if (body instanceof PlainMessageDialogBody message) {
                server.output().print(who, "  " + ServerOutput.plain(message.contents()));
            }
        }
        for (final DialogInput input : built.base().inputs()) {
            if (input instanceof TextDialogInput text) {
                server.output().print(who, "  " + text.key() + ": " + ServerOutput.plain(text.label())
                        + " [text, now \"" + text.initial() + "\"]");
            } else if (input instanceof SingleOptionDialogInput options) {
                server.output().print(who, "  " + options.key() + ": " + ServerOutput.plain(options.label()) + " ["
                        + options.entries().stream()
                        .map(entry -> (entry.initial() ? "*" : "") + entry.id()
                                + (entry.display() == null ? "" : " (" + ServerOutput.plain(entry.display()) + ")"))
                        .collect(Collectors.joining(", ")) + "]");
            }
        }
        if (built.type() instanceof MultiActionType multi) {
            for (final ActionButton button : multi.actions()) {
                server.output().print(who, "  button: " + ServerOutput.plain(button.label()));
            }
        }
        server.output().print(who, "  answer with: dialog " + name + " " + built.base().inputs().stream()
                .map(input -> input.key() + "=...").collect(Collectors.joining(" ")));
    }

    /** The dialog shown last and not yet answered, taken away; null if none. */
    Dialog takeDialog() {
        final Dialog shown = dialog;
        dialog = null;
        return shown;
    }
}
