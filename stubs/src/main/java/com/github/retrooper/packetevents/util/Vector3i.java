// Stand-in for PacketEvents (com.github.retrooper.packetevents): a block position, compared by value.
package com.github.retrooper.packetevents.util;

public final class Vector3i {
    public final int x;
    public final int y;
    public final int z;

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vector3i vector && x == vector.x && y == vector.y && z == vector.z;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * x + y) + z;
    }

    @Override
    public String toString() {
        return x + ", " + y + ", " + z;
    }
}
