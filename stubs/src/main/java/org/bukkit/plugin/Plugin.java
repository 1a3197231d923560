// Stand-in for the Paper/Bukkit server API (org.bukkit.plugin.Plugin): called members only.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {

    String getName();

    boolean isEnabled();

    Server getServer();

    File getDataFolder();

    Logger getLogger();

    void onLoad();

    void onEnable();

    void onDisable();
}
