// Stand-in for PacketEvents (com.github.retrooper.packetevents): the block-entity types used.
package com.github.retrooper.packetevents.protocol.world.blockentity;

public final class BlockEntityTypes {
    public static final BlockEntityType SIGN = new BlockEntityType("minecraft:sign");

    private BlockEntityTypes() {
    }
}
