// Stand-in for the Paper/Bukkit server API (org.bukkit.Location): called members only.
package org.bukkit;

import org.jetbrains.annotations.Nullable;

public class Location {

    private final @Nullable World world;
    /**
     * The coordinates are final here, unlike Bukkit's Location, which has setters and add methods.
     */
    private final double x;
    private final double y;
    private final double z;

    public Location(@Nullable World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public @Nullable World getWorld() {
        return world;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }
}
