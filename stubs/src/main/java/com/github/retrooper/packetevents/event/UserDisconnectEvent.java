// Stand-in for PacketEvents (com.github.retrooper.packetevents): a client connection was closed.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;

import java.util.Objects;

public final class UserDisconnectEvent {
    private final User user;

    public UserDisconnectEvent(User user) {
        this.user = Objects.requireNonNull(user, "user");
    }

    public User getUser() {
        return user;
    }
}
