// Stand-in for PacketEvents (com.github.retrooper.packetevents): the server's open-sign-editor packet.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Objects;

public final class WrapperPlayServerOpenSignEditor extends PacketWrapper<WrapperPlayServerOpenSignEditor> {
    private final Vector3i blockPosition;
    private final boolean frontText;

    public WrapperPlayServerOpenSignEditor(Vector3i blockPosition, boolean frontText) {
        // Rejects a null position here, while PacketEvents' constructor assigns it without
        // checking.
        this.blockPosition = Objects.requireNonNull(blockPosition, "blockPosition");
        this.frontText = frontText;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public boolean isFrontText() {
        return frontText;
    }
}
