// Stand-in for PacketEvents (com.github.retrooper.packetevents): listener priorities; only the one the plug-in names.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    NORMAL
}
