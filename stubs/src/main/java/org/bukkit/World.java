// Stand-in for the Paper/Bukkit server API (org.bukkit.World): called members only.
package org.bukkit;

import java.util.UUID;
import org.bukkit.block.Block;

public interface World {

    UUID getUID();

    int getMinHeight();

    /** Exclusive upper build limit. */
    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    default Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
