// Stand-in for PacketEvents (com.github.retrooper.packetevents): the server's block-change packet.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Objects;

/** The simulated client draws no world, so nothing reads the position and state back. */
public final class WrapperPlayServerBlockChange extends PacketWrapper<WrapperPlayServerBlockChange> {
    public WrapperPlayServerBlockChange(Vector3i blockPosition, WrappedBlockState blockState) {
        Objects.requireNonNull(blockPosition, "blockPosition");
        Objects.requireNonNull(blockState, "blockState");
    }
}
