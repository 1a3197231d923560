// Stand-in for the Paper/Bukkit server API (org.bukkit.event.EventPriority): called members only.
package org.bukkit.event;

/** Handlers run in declaration order: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
