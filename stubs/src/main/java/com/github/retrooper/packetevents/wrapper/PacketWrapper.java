// Stand-in for PacketEvents (com.github.retrooper.packetevents): the base of every packet wrapper.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

/** Wrappers hold decoded fields; nothing is encoded to bytes in the stand-in. */
public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    /**
     * Reads a received packet back as the wrapper type the listener asks for; a packet of another
     * kind fails as a real decoder would on a foreign buffer.
     */
    protected static <W extends PacketWrapper<W>> W read(PacketReceiveEvent event, Class<W> type) {
        PacketWrapper<?> packet = event.getPacket();
        if (!type.isInstance(packet)) {
            throw new IllegalStateException("The received packet is not a " + type.getSimpleName());
        }
        return type.cast(packet);
    }
}
