// Stand-in for PacketEvents (com.github.retrooper.packetevents): the server's close-window packet.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerCloseWindow extends PacketWrapper<WrapperPlayServerCloseWindow> {
    private final int windowId;

    public WrapperPlayServerCloseWindow(int windowId) {
        this.windowId = windowId;
    }

    public int getWindowId() {
        return windowId;
    }
}
