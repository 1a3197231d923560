// Stand-in for PacketEvents (com.github.retrooper.packetevents): the base of every NBT tag.
package com.github.retrooper.packetevents.protocol.nbt;

public abstract class NBT {
    /** A deep copy: containers give new containers, never the same instance. */
    public abstract NBT copy();
}
