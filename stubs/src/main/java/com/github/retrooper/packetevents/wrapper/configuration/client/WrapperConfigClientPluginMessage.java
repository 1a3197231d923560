// Stand-in for PacketEvents (com.github.retrooper.packetevents): the client's plugin message in the configuration phase.
package com.github.retrooper.packetevents.wrapper.configuration.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Objects;

public final class WrapperConfigClientPluginMessage extends PacketWrapper<WrapperConfigClientPluginMessage> {
    private final String channelName;
    private final byte[] data;

    /**
     * Copies the wrapper the event carries, unlike PacketEvents, which decodes the received
     * packet's byte buffer.
     */
    public WrapperConfigClientPluginMessage(PacketReceiveEvent event) {
        WrapperConfigClientPluginMessage sent = read(event, WrapperConfigClientPluginMessage.class);
        this.channelName = sent.channelName;
        this.data = sent.data.clone();
    }

    public WrapperConfigClientPluginMessage(String channelName, byte[] data) {
        this.channelName = Objects.requireNonNull(channelName, "channelName");
        this.data = data.clone();
    }

    public String getChannelName() {
        return channelName;
    }

    public byte[] getData() {
        return data;
    }
}
