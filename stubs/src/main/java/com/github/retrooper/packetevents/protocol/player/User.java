// Stand-in for PacketEvents (com.github.retrooper.packetevents): one client connection.
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The channel is the connection's identity object: a reconnect gets a new one. Packets sent to
 * the user go straight to the client at the other end.
 */
public final class User {
    private final Object channel;
    private final UUID uuid;
    private final ClientVersion clientVersion;
    private final Consumer<PacketWrapper<?>> client;

    public User(Object channel, UUID uuid, ClientVersion clientVersion, Consumer<PacketWrapper<?>> client) {
        this.channel = Objects.requireNonNull(channel, "channel");
        this.uuid = uuid;
        this.clientVersion = Objects.requireNonNull(clientVersion, "clientVersion");
        this.client = Objects.requireNonNull(client, "client");
    }

    public Object getChannel() {
        return channel;
    }

    public UUID getUUID() {
        return uuid;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }

    public void sendPacket(PacketWrapper<?> packet) {
        client.accept(Objects.requireNonNull(packet, "packet"));
    }
}
