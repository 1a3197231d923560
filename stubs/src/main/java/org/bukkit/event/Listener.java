// Stand-in for the Paper/Bukkit server API (org.bukkit.event.Listener): called members only.
package org.bukkit.event;

/** Marker for classes holding @EventHandler methods. */
public interface Listener {
}
