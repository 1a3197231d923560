// Stand-in for PacketEvents (com.github.retrooper.packetevents): the base of every packet listener.
package com.github.retrooper.packetevents.event;

import java.util.Objects;

/** Every callback does nothing unless a listener overrides it. */
public abstract class PacketListenerCommon {
    protected PacketListenerCommon(PacketListenerPriority priority) {
        Objects.requireNonNull(priority, "priority");
    }

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onUserDisconnect(UserDisconnectEvent event) {
    }
}
