// Stand-in for the Paper/Bukkit server API (org.bukkit.plugin.PluginManager): called members only.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    /** Registers every @EventHandler method of the listener (one parameter: the event type). */
    void registerEvents(Listener listener, Plugin plugin);

    /** Delivers the event to the matching handlers in priority order, MONITOR last. */
    void callEvent(Event event);

    Plugin[] getPlugins();
}
