// Stand-in for PacketEvents (com.github.retrooper.packetevents): a byte tag, also used for booleans.
package com.github.retrooper.packetevents.protocol.nbt;

public final class NBTByte extends NBT {
    private final byte value;

    public NBTByte(boolean value) {
        this.value = (byte) (value ? 1 : 0);
    }

    @Override
    public NBTByte copy() {
        return new NBTByte(value != 0);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
