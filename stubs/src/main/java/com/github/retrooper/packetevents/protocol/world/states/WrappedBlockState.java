// Stand-in for PacketEvents (com.github.retrooper.packetevents): a block state sent to a client.
package com.github.retrooper.packetevents.protocol.world.states;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.world.states.type.StateType;

import java.util.Objects;

/** Only default states exist here: a block type with no properties set. */
public final class WrappedBlockState {
    private final StateType type;

    private WrappedBlockState(StateType type) {
        this.type = type;
    }

    public static WrappedBlockState getDefaultState(ClientVersion version, StateType type) {
        Objects.requireNonNull(version, "version");
        return new WrappedBlockState(Objects.requireNonNull(type, "type"));
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
