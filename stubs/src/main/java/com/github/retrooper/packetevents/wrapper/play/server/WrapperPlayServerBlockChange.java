// Stand-in for PacketEvents (com.github.retrooper.packetevents): the server's block-change packet.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Objects;

public final class WrapperPlayServerBlockChange extends PacketWrapper<WrapperPlayServerBlockChange> {
    private final Vector3i blockPosition;
    private final WrappedBlockState blockState;

    public WrapperPlayServerBlockChange(Vector3i blockPosition, WrappedBlockState blockState) {
        this.blockPosition = Objects.requireNonNull(blockPosition, "blockPosition");
        this.blockState = Objects.requireNonNull(blockState, "blockState");
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public WrappedBlockState getBlockState() {
        return blockState;
    }
}
