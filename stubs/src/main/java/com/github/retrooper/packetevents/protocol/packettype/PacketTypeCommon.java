// Stand-in for PacketEvents (com.github.retrooper.packetevents): the common type of every packet type constant.
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
}
