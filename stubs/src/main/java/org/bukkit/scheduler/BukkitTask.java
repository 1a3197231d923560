// Stand-in for the Paper/Bukkit server API (org.bukkit.scheduler.BukkitTask): called members only.
package org.bukkit.scheduler;

public interface BukkitTask {

    /** A pending task never runs after this. */
    void cancel();
}
