// Stand-in for PacketEvents (com.github.retrooper.packetevents): finds the connection (User) of a Bukkit player.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.protocol.player.User;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.entity.Player;

/** Users are looked up by the Bukkit player's UUID; a connection adds its user and removes it on close. */
public final class PlayerManager {
    private final ConcurrentMap<UUID, User> users = new ConcurrentHashMap<>();

    /** Null for anything but an online player with an open connection. */
    public User getUser(Object player) {
        return player instanceof Player bukkitPlayer ? users.get(bukkitPlayer.getUniqueId()) : null;
    }

    /** A newer connection under the same UUID replaces the older one. */
    public void addUser(User user) {
        users.put(Objects.requireNonNull(user.getUUID(), "uuid"), user);
    }

    /** Removes the user only if it is still the one mapped, so a newer connection stays. */
    public void removeUser(User user) {
        users.remove(user.getUUID(), user);
    }
}
