// Stand-in for PacketEvents (com.github.retrooper.packetevents): a packet the server received from a client.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Objects;

/**
 * Carries the packet the client sent as a wrapper rather than a byte buffer; the client-bound
 * wrappers' event constructors read it back from here.
 */
public final class PacketReceiveEvent {
    private final PacketTypeCommon packetType;
    private final User user;
    private final Object player;
    private final PacketWrapper<?> packet;

    /** The player is null before the join (configuration phase). */
    public PacketReceiveEvent(PacketTypeCommon packetType, User user, Object player, PacketWrapper<?> packet) {
        this.packetType = Objects.requireNonNull(packetType, "packetType");
        this.user = Objects.requireNonNull(user, "user");
        this.player = player;
        this.packet = Objects.requireNonNull(packet, "packet");
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public User getUser() {
        return user;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() {
        return (T) player;
    }

    public PacketWrapper<?> getPacket() {
        return packet;
    }

    /** Nothing past the listeners handles a received packet here, so a cancel has nothing to stop. */
    public void setCancelled(boolean cancelled) {
    }
}
