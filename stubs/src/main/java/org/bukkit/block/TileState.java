// Stand-in for the Paper/Bukkit server API (org.bukkit.block.TileState): called members only.
package org.bukkit.block;

/** State of a block that holds a block entity (sign, chest, ...). */
public interface TileState extends BlockState {
}
