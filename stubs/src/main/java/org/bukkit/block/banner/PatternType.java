// Stand-in for the Paper/Bukkit server API (org.bukkit.block.banner.PatternType): called members only.
package org.bukkit.block.banner;

public enum PatternType {
    CREEPER,
    FLOW,
    FLOWER,
    GLOBE,
    GUSTER,
    MOJANG,
    RHOMBUS,
    SKULL
}
