// Stand-in for PacketEvents (com.github.retrooper.packetevents): the client's update-sign packet.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Objects;

public final class WrapperPlayClientUpdateSign extends PacketWrapper<WrapperPlayClientUpdateSign> {
    private final Vector3i blockPosition;
    private final boolean frontText;
    private final String[] textLines;

    public WrapperPlayClientUpdateSign(PacketReceiveEvent event) {
        // Copies from the wrapper that read returns and clones the lines, where PacketEvents
        // decodes the packet buffer.
        WrapperPlayClientUpdateSign sent = read(event, WrapperPlayClientUpdateSign.class);
        this.blockPosition = sent.blockPosition;
        this.frontText = sent.frontText;
        this.textLines = sent.textLines.clone();
    }

    public WrapperPlayClientUpdateSign(Vector3i blockPosition, boolean frontText, String[] textLines) {
        this.blockPosition = Objects.requireNonNull(blockPosition, "blockPosition");
        this.frontText = frontText;
        this.textLines = textLines.clone();
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public boolean isFrontText() {
        return frontText;
    }

    public String[] getTextLines() {
        return textLines;
    }
}
