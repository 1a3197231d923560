// Stand-in for PacketEvents (com.github.retrooper.packetevents): the client's plugin message in the play phase.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientPluginMessage extends PacketWrapper<WrapperPlayClientPluginMessage> {
    private final String channelName;
    private final byte[] data;

    public WrapperPlayClientPluginMessage(PacketReceiveEvent event) {
        // Copies from the wrapper that read returns, where PacketEvents decodes the packet buffer.
        WrapperPlayClientPluginMessage sent = read(event, WrapperPlayClientPluginMessage.class);
        this.channelName = sent.channelName;
        this.data = sent.data.clone();
    }

    public String getChannelName() {
        return channelName;
    }

    public byte[] getData() {
        return data;
    }
}
