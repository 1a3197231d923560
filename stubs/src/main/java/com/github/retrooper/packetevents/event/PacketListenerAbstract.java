// Stand-in for PacketEvents (com.github.retrooper.packetevents): the class plug-in listeners extend.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract extends PacketListenerCommon {
    protected PacketListenerAbstract(PacketListenerPriority priority) {
        super(priority);
    }
}
