// Stand-in for the Paper server: loads the plug-in from its jar, runs the server thread and keeps the players.
package standin.server;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;

import io.papermc.paper.ban.BanListType;

import standin.client.SimulatedClient;

/**
 * The running server. The console program and in-process tests drive it with the same console
 * lines ({@link #run}); everything players and the console see is kept in {@link #output()}.
 */
public final class StandInServer implements Server {

    private final Path serverDir;
    private final ServerOutput output;
    private final Logger log;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final ConsoleSender console = new ConsoleSender();
    private final StandInWorld world = new StandInWorld();
    private final StandInBanList bans;
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    /** Everyone who ever joined, so offline players keep their name. */
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    /** Command labels (name, aliases and their plugin-name: forms) to their command. */
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final ConsoleLines consoleLines = new ConsoleLines(this);
    private PluginDescription description;
    private JavaPlugin plugin;
    private volatile boolean stopped;

    private StandInServer(final Path serverDir, final boolean echo, final String... extraPluginNames) {
        this.serverDir = Objects.requireNonNull(serverDir, "serverDir").toAbsolutePath();
        this.output = new ServerOutput(echo);
        this.bans = new StandInBanList(this.serverDir.resolve("banned-players.yml"));
        this.log = logger(null);
        this.scheduler = new StandInScheduler(log);
        this.pluginManager = new StandInPluginManager(log);
        // The protocol-compatibility warning reads these names; PacketEvents is always there.
        pluginManager.addNamedPlugin("packetevents");
        for (final String name : extraPluginNames) {
            pluginManager.addNamedPlugin(name);
        }
    }

    /** Starts the server with the plug-in whose plugin.yml and classes are on the class path (tests). */
    public static StandInServer startFromClasspath(final Path serverDir, final String... extraPluginNames) {
        final StandInServer server = new StandInServer(serverDir, false, extraPluginNames);
        final ClassLoader loader = StandInServer.class.getClassLoader();
        server.start(loader, loader.getResource("plugin.yml"));
        return server;
    }

    /** Starts the server with the plug-in of the jar; {@code echo} also prints every line to standard output. */
    public static StandInServer startFromJar(final Path pluginJar, final Path serverDir, final boolean echo,
                                             final String... extraPluginNames) throws IOException {
        final StandInServer server = new StandInServer(serverDir, echo, extraPluginNames);
        final URLClassLoader loader = new URLClassLoader(new URL[] {pluginJar.toUri().toURL()},
                StandInServer.class.getClassLoader());
        server.start(loader, loader.findResource("plugin.yml"));
        return server;
    }

    private void start(final ClassLoader loader, final URL pluginYml) {
        Bukkit.setServer(this);
        // PacketEvents loads before the plug-in, which registers its packet listener in onLoad.
        PacketEvents.setAPI(new PacketEventsAPI());
        // The client tags its own lines ("[client alice] ...").
        SimulatedClient.output = output::printTagged;
        scheduler.start();
        try {
            Files.createDirectories(serverDir.resolve("plugins"));
            if (pluginYml == null) {
                throw new IOException("plugin.yml not found");
            }
            try (InputStream in = pluginYml.openStream()) {
                description = PluginDescription.read(in);
            }
            final Path dataFolder = serverDir.resolve("plugins").resolve(description.name());
            Files.createDirectories(dataFolder);
            final Map<String, PluginCommand> declared = new LinkedHashMap<>();
            plugin = (JavaPlugin) Class.forName(description.main(), true, loader).getDeclaredConstructor().newInstance();
            description.commands().forEach((name, aliases) -> {
                final PluginCommand command = new PluginCommand(name, plugin);
                declared.put(name.toLowerCase(Locale.ROOT), command);
                final String prefix = description.name().toLowerCase(Locale.ROOT) + ":";
                for (final String label : concat(name, aliases)) {
                    commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
                    commands.putIfAbsent(prefix + label.toLowerCase(Locale.ROOT), command);
                }
            });
            plugin.init(description.name(), this, dataFolder.toFile(), logger(description.name()), declared);
            pluginManager.addPlugin(plugin);
        } catch (final ReflectiveOperationException | IOException | RuntimeException failure) {
            log.log(Level.SEVERE, "Could not load the plug-in", failure);
            return;
        }
        final String version = description.name() + " v" + description.version();
        scheduler.callOnServerThread(() -> {
            try {
                log.info("Loading " + version);
                plugin.onLoad();
            } catch (final Throwable failure) {
                log.log(Level.SEVERE, "Could not load " + version, failure);
                return null;
            }
            try {
                log.info("Enabling " + version);
                // As on a real server the plug-in counts as enabled while onEnable runs.
                plugin.setEnabled(true);
                plugin.onEnable();
            } catch (final Throwable failure) {
                log.log(Level.SEVERE, "Error occurred while enabling " + version, failure);
                disablePlugin();
            }
            log.info("Done: the server is running");
            return null;
        });
    }

    private static List<String> concat(final String first, final List<String> rest) {
        final List<String> all = new ArrayList<>();
        all.add(first);
        all.addAll(rest);
        return all;
    }

    private void disablePlugin() {
        if (plugin == null || !plugin.isEnabled()) {
            return;
        }
        log.info("Disabling " + description.name() + " v" + description.version());
        plugin.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (final Throwable failure) {
            log.log(Level.SEVERE, "Error occurred while disabling " + description.name(), failure);
        }
    }

    // ---- In-process API (tests) and console program ----

    /** Runs one console line (see {@code help}) and returns the lines printed while it ran. */
    public List<String> run(final String consoleLine) {
        final int start = output.size();
        consoleLines.run(consoleLine);
        return output.since(start);
    }

    /** Waits until the server thread has run this many more ticks (20 a second). */
    public void waitTicks(final long ticks) {
        try {
            scheduler.waitTicks(ticks);
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Everything printed so far, each line tagged with who sees it. */
    public ServerOutput output() {
        return output;
    }

    /** The loaded plug-in (null if it failed to load). */
    public JavaPlugin plugin() {
        return plugin;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Disables the plug-in, disconnects everyone and stops the server thread. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        scheduler.callOnServerThread(() -> {
            log.info("Stopping the server");
            disablePlugin();
            // As on a real server the plug-in is disabled first and sees no quit events.
            for (final StandInPlayer player : onlinePlayers()) {
                output.print(player.getName() + " kicked", "Server closed");
                synchronized (online) {
                    online.remove(player.getUniqueId());
                }
                player.client().disconnect();
            }
            return null;
        });
        scheduler.stop();
        PacketEvents.setAPI(null);
        Bukkit.setServer(null);
    }

    // ---- Players joining and leaving ----

    /** Connects a simulated client, then logs it in on the server thread; null when the login is refused. */
    StandInPlayer join(final String name, final boolean op, final Set<String> permissions, final String brand,
                       final List<String> channels, final Set<String> keys, final boolean silent) {
        if (getPlayerExact(name) != null) {
            output.print("console", name + " is already online");
            return null;
        }
        final UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        final SimulatedClient client = new SimulatedClient(name, uuid, brand, channels, keys, silent);
        // The configuration phase runs on the network thread and ends before the login; the work
        // it handed to the server thread runs first (two ticks, in case a tick was under way).
        client.connect();
        if (!scheduler.isPrimaryThread()) {
            waitTicks(2);
        }
        return scheduler.callOnServerThread(() -> login(new StandInPlayer(this, name, uuid, op,
                description == null ? Map.of() : description.permissions(), permissions,
                Collections.unmodifiableSet(new LinkedHashSet<>(channels)),
                client)));
    }

    private StandInPlayer login(final StandInPlayer player) {
        final BanEntry<PlayerProfile> ban = bans.getBanEntry(createPlayerProfile(player.getUniqueId(), player.getName()));
        final PlayerLoginEvent login = ban == null ? new PlayerLoginEvent(player)
                : new PlayerLoginEvent(player, PlayerLoginEvent.Result.KICK_BANNED, banMessage(ban));
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            output.print(player.getName() + " kicked", login.kickMessage());
            log.info(player.getName() + " was refused: " + ServerOutput.plain(login.kickMessage()).replace('\n', ' '));
            player.client().disconnect();
            return null;
        }
        knownNames.put(player.getUniqueId(), player.getName());
        synchronized (online) {
            online.put(player.getUniqueId(), player);
        }
        // The channels the client registered while it was configured are announced once the player
        // exists, before the join event.
        for (final String channel : player.getListeningPluginChannels()) {
            pluginManager.callEvent(new PlayerRegisterChannelEvent(player, channel));
        }
        log.info(player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The vanilla text for a banned profile; plug-ins may replace it in the login event. */
    private static Component banMessage(final BanEntry<PlayerProfile> ban) {
        String text = "You are banned from this server.\nReason: " + Objects.requireNonNullElse(ban.getReason(), "Banned");
        if (ban.getExpiration() != null) {
            text += "\nYour ban will be removed on "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(ban.getExpiration());
        }
        return Component.text(text);
    }

    /** Fires the quit event, takes the player offline and closes the connection (server thread). */
    void quit(final StandInPlayer player) {
        if (!player.isOnline()) {
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        synchronized (online) {
            online.remove(player.getUniqueId(), player);
        }
        log.info(player.getName() + " left the game");
        player.client().disconnect();
    }

    boolean isOnline(final StandInPlayer player) {
        synchronized (online) {
            return online.get(player.getUniqueId()) == player;
        }
    }

    List<StandInPlayer> onlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    StandInWorld world() {
        return world;
    }

    Logger log() {
        return log;
    }

    /** The command for a typed label, or null. */
    PluginCommand command(final String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    Collection<String> commandLabels() {
        return commands.keySet();
    }

    // ---- org.bukkit.Server ----

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return onlinePlayers();
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int broadcast(final Component message) {
        // Every online player and the console see it; printed once.
        output.print("broadcast", message);
        return onlinePlayers().size() + 1;
    }

    @Override
    public World getWorld(final UUID uid) {
        return world.getUID().equals(uid) ? world : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <B extends BanList<E>, E> B getBanList(final BanListType<B> type) {
        return (B) bans;
    }

    @Override
    public PlayerProfile createPlayerProfile(final UUID uniqueId, final String name) {
        return new StandInBanList.Profile(uniqueId, name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(final UUID uniqueId) {
        final Player player = getPlayer(uniqueId);
        return player != null ? player : new Offline(uniqueId, knownNames.get(uniqueId));
    }

    @Override
    public Player getPlayer(final UUID uniqueId) {
        synchronized (online) {
            return online.get(uniqueId);
        }
    }

    @Override
    public Player getPlayerExact(final String name) {
        for (final StandInPlayer player : onlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Inventory createInventory(final InventoryHolder owner, final int size, final Component title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public File getWorldContainer() {
        return serverDir.toFile();
    }

    /** A player who is not online; the name is null if the server never saw them. */
    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return false;
        }
    }

    /** The server console: it may do anything, and what it is told is printed as {@code [console]}. */
    private final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(final String name) {
            return true;
        }

        @Override
        public void sendMessage(final Component message) {
            output.print("console", message);
        }
    }

    /** A logger printing {@code [log] [Name] message}, with the level when it is not INFO, and any stack trace. */
    private Logger logger(final String name) {
        final Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                final StringBuilder line = new StringBuilder();
                if (record.getLevel() != Level.INFO) {
                    line.append(record.getLevel().getName()).append(' ');
                }
                if (name != null) {
                    line.append('[').append(name).append("] ");
                }
                line.append(record.getMessage());
                if (record.getThrown() != null) {
                    final java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    line.append('\n').append(trace.toString().stripTrailing());
                }
                output.print("log", line.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Used by the console lines: runs a typed command line for the sender. */
    void dispatch(final CommandSender sender, final String commandLine) {
        final String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        final String[] words = line.split(" ");
        final String label = words[0].toLowerCase(Locale.ROOT);
        final PluginCommand command = command(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (final Throwable failure) {
            log.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + command.getPlugin().getName(), failure);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
    }
}
