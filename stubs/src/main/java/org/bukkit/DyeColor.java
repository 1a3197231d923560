// Stand-in for the Paper/Bukkit server API (org.bukkit.DyeColor): called members only.
package org.bukkit;

public enum DyeColor {
    WHITE,
    BLACK
}
