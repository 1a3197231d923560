// Stand-in for the Paper/Bukkit server API (org.bukkit.block.BlockState): called members only.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public interface BlockState {

    BlockData getBlockData();
}
