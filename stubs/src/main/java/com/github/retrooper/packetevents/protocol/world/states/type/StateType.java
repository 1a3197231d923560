// Stand-in for PacketEvents (com.github.retrooper.packetevents): a block type.
package com.github.retrooper.packetevents.protocol.world.states.type;

public final class StateType {
    private final String name;

    StateType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
