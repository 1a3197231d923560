// Stand-in for the Paper/Bukkit server API (org.bukkit.block.Block): called members only.
package org.bukkit.block;

public interface Block {

    /** A snapshot of the block; a TileState for blocks holding a block entity. */
    BlockState getState();
}
