// Stand-in for the Paper/Bukkit server API (org.bukkit.scheduler.BukkitScheduler): called members only.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Thread-safe; sync tasks run on the server thread, 20 ticks a second. */
public interface BukkitScheduler {

    /** Runs on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks);

    /** Runs on a thread other than the server thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
