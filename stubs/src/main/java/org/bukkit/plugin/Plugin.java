// Stand-in for the Paper/Bukkit server API (org.bukkit.plugin.Plugin): called members only.
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    boolean isEnabled();
}
