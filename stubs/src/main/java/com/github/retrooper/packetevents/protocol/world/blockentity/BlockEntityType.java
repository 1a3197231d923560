// Stand-in for PacketEvents (com.github.retrooper.packetevents): a block-entity type.
package com.github.retrooper.packetevents.protocol.world.blockentity;

public final class BlockEntityType {
    private final String name;

    BlockEntityType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
