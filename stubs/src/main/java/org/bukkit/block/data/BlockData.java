// Stand-in for the Paper/Bukkit server API (org.bukkit.block.data.BlockData): called members only.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {

    Material getMaterial();
}
