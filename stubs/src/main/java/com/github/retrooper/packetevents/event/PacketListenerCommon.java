// Stand-in for PacketEvents (com.github.retrooper.packetevents): the base of every packet listener.
package com.github.retrooper.packetevents.event;

import java.util.Objects;

/** Every callback does nothing unless a listener overrides it. */
public abstract class PacketListenerCommon {
    private final PacketListenerPriority priority;

    protected PacketListenerCommon(PacketListenerPriority priority) {
        this.priority = Objects.requireNonNull(priority, "priority");
    }

    public PacketListenerPriority getPriority() {
        return priority;
    }

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onUserDisconnect(UserDisconnectEvent event) {
    }
}
