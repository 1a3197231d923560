// Stand-in for PacketEvents (com.github.retrooper.packetevents): listener priorities, called lowest first.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
