// Stand-in for the Paper/Bukkit server API (org.bukkit.plugin.java.JavaPlugin): called members only.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/** Base of a plug-in's main class. The loader calls init before onLoad. */
public abstract class JavaPlugin implements Plugin {

    private String name;
    private Server server;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();
    private volatile boolean enabled;

    public JavaPlugin() {
    }

    /**
     * Loader hook, called once right after construction: the name from plugin.yml, the server,
     * the data folder, the plug-in's logger and its plugin.yml commands by name (lower case).
     */
    public final void init(String name, Server server, File dataFolder, Logger logger,
                           Map<String, PluginCommand> commands) {
        this.name = Objects.requireNonNull(name, "name");
        this.server = Objects.requireNonNull(server, "server");
        this.dataFolder = Objects.requireNonNull(dataFolder, "dataFolder");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.commands = new LinkedHashMap<>(commands);
    }

    @Override
    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /** Flipped by the loader: true after onEnable, false before onDisable. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public @Nullable PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** A file bundled in the plug-in's jar, or null. */
    public @Nullable InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
