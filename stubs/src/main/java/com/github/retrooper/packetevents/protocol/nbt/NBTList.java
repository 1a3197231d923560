// Stand-in for PacketEvents (com.github.retrooper.packetevents): a list tag, in insertion order.
package com.github.retrooper.packetevents.protocol.nbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class NBTList<T extends NBT> extends NBT {
    private final List<T> tags = new ArrayList<>();

    /**
     * Only compound lists can be made in this stub, through createCompoundList; PacketEvents also
     * offers public constructors taking the element tag type.
     */
    private NBTList() {
    }

    public static NBTList<NBTCompound> createCompoundList() {
        return new NBTList<>();
    }

    public void addTag(T tag) {
        tags.add(Objects.requireNonNull(tag, "tag"));
    }

    public T getTag(int index) {
        return tags.get(index);
    }

    public int size() {
        return tags.size();
    }

    public List<T> getTags() {
        return Collections.unmodifiableList(tags);
    }

    @Override
    @SuppressWarnings("unchecked")
    public NBTList<T> copy() {
        NBTList<T> copy = new NBTList<>();
        tags.forEach(tag -> copy.addTag((T) tag.copy()));
        return copy;
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
