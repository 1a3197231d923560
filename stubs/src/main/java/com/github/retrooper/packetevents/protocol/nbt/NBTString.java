// Stand-in for PacketEvents (com.github.retrooper.packetevents): a string tag.
package com.github.retrooper.packetevents.protocol.nbt;

import java.util.Objects;

public final class NBTString extends NBT {
    private final String value;

    public NBTString(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    public String getValue() {
        return value;
    }

    @Override
    public NBTString copy() {
        return new NBTString(value);
    }

    @Override
    public String toString() {
        return '"' + value + '"';
    }
}
