/*
 * Keeps a set of hold reasons for each player and uses it to hide held players. When a player's
 * first reason is added, every other online player stops seeing them, and they stop seeing the
 * players already held. Visibility comes back only when their last reason is released, and then
 * only with players who are not held themselves. Map updates happen under the map's lock, while
 * all `hidePlayer`/`showPlayer` calls run after it is released. `shutdown` empties the map and
 * shows each formerly held, still-online player to every online viewer.
 */
package fr.valrirex.clientmodgate.quarantine;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Tracks hold reasons per player and hides held players from everyone else until all reasons are released. */
public final class QuarantineService {
    private final Plugin plugin;
    /**
     * Identity keys compare `Player` objects by reference. The explicit `synchronized (holds)`
     * blocks make read-then-write steps atomic, which the wrapper alone would not.
     */
    private final Map<Player, Set<String>> holds = Collections.synchronizedMap(new IdentityHashMap<>());

    public QuarantineService(Plugin plugin) {
        this.plugin = plugin;
    }

    public void hold(Player player, String reason) {
        boolean firstHold;
        synchronized (holds) {
            Set<String> reasons = holds.computeIfAbsent(player, ignored -> new HashSet<>());
            // This is checked before the add, so a second reason, or the same reason added again,
            // is not a first hold and skips the visibility work.
            firstHold = reasons.isEmpty();
            reasons.add(reason);
        }
        if (!firstHold) return;
        // The snapshot already contains `player`, which is why it is skipped by reference.
        for (Player held : heldPlayers()) {
            if (held != player) player.hidePlayer(plugin, held);
        }
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer != player) viewer.hidePlayer(plugin, player);
        }
    }

    public void release(Player player, String reason) {
        boolean lastReasonReleased;
        synchronized (holds) {
            Set<String> reasons = holds.get(player);
            // A player who is not held, or a reason that was never added, leaves everything
            // unchanged.
            if (reasons == null || !reasons.remove(reason)) return;
            lastReasonReleased = reasons.isEmpty();
            if (lastReasonReleased) holds.remove(player);
        }
        if (!lastReasonReleased || !player.isOnline()) return;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // Other held players stay hidden in both directions.
            if (viewer != player && !isHeld(viewer)) {
                viewer.showPlayer(plugin, player);
                player.showPlayer(plugin, viewer);
            }
        }
    }

    public boolean isHeld(Player player) {
        synchronized (holds) {
            Set<String> reasons = holds.get(player);
            return reasons != null && !reasons.isEmpty();
        }
    }

    public Set<String> reasons(Player player) {
        synchronized (holds) {
            Set<String> reasons = holds.get(player);
            return reasons == null ? Set.of() : Set.copyOf(reasons);
        }
    }

    public void remove(Player player) {
        synchronized (holds) {
            // Drops every reason for the player but changes no visibility.
            holds.remove(player);
        }
    }

    public void shutdown() {
        Player[] toRestore;
        synchronized (holds) {
            // Takes a snapshot and clears under the lock, so the show calls below run without
            // holding it.
            toRestore = holds.keySet().toArray(Player[]::new);
            holds.clear();
        }
        for (Player player : toRestore) {
            if (!player.isOnline()) continue;
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                if (viewer != player) viewer.showPlayer(plugin, player);
            }
        }
    }

    private Player[] heldPlayers() {
        synchronized (holds) {
            return holds.keySet().toArray(Player[]::new);
        }
    }
}
