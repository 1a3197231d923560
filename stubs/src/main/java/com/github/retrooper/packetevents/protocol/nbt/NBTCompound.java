// Stand-in for PacketEvents (com.github.retrooper.packetevents): a compound tag, names kept in insertion order.
package com.github.retrooper.packetevents.protocol.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class NBTCompound extends NBT {
    private final Map<String, NBT> tags = new LinkedHashMap<>();

    public NBTCompound() {
    }

    public void setTag(String key, NBT tag) {
        tags.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(tag, "tag"));
    }

    public NBT getTagOrNull(String key) {
        return tags.get(key);
    }

    @Override
    public NBTCompound copy() {
        NBTCompound copy = new NBTCompound();
        tags.forEach((key, tag) -> copy.setTag(key, tag.copy()));
        return copy;
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
