// Stand-in for the Paper/Bukkit server API (org.bukkit.block.Block): called members only.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

public interface Block {

    World getWorld();

    Location getLocation();

    /** A snapshot of the block; a TileState for blocks holding a block entity. */
    BlockState getState();
}
