// Stand-in for PacketEvents (com.github.retrooper.packetevents): the server's close-window packet.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The simulated client has one screen that this closes, the sign editor, so the window id goes unread. */
public final class WrapperPlayServerCloseWindow extends PacketWrapper<WrapperPlayServerCloseWindow> {
    public WrapperPlayServerCloseWindow(int windowId) {
    }
}
