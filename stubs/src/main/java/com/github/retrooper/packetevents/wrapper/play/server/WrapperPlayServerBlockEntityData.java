// Stand-in for PacketEvents (com.github.retrooper.packetevents): the server's block-entity-data packet.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.world.blockentity.BlockEntityType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Objects;

public final class WrapperPlayServerBlockEntityData extends PacketWrapper<WrapperPlayServerBlockEntityData> {
    private final Vector3i blockPosition;
    private final BlockEntityType type;
    private final NBTCompound nbt;

    public WrapperPlayServerBlockEntityData(Vector3i blockPosition, BlockEntityType type, NBTCompound nbt) {
        // Rejects nulls when built, while PacketEvents' constructor assigns all three fields
        // without checking them.
        this.blockPosition = Objects.requireNonNull(blockPosition, "blockPosition");
        this.type = Objects.requireNonNull(type, "type");
        this.nbt = Objects.requireNonNull(nbt, "nbt");
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public BlockEntityType getType() {
        return type;
    }

    public NBTCompound getNBT() {
        return nbt;
    }
}
