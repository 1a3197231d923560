// Stand-in for PacketEvents (com.github.retrooper.packetevents): the protocol version a client speaks.
package com.github.retrooper.packetevents.protocol.player;

public enum ClientVersion {
    V_1_21_6
}
