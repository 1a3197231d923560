// Stand-in for PacketEvents (com.github.retrooper.packetevents): the block types used.
package com.github.retrooper.packetevents.protocol.world.states.type;

public final class StateTypes {
    public static final StateType OAK_SIGN = new StateType("minecraft:oak_sign");

    private StateTypes() {
    }
}
