// Stand-in for the Paper/Bukkit server API (org.bukkit.block.banner.Pattern): called members only.
package org.bukkit.block.banner;

import java.util.Objects;
import org.bukkit.DyeColor;

public class Pattern {

    /** The console shows no banner designs, so nothing reads the colour and pattern back. */
    public Pattern(DyeColor color, PatternType pattern) {
        Objects.requireNonNull(color, "color");
        Objects.requireNonNull(pattern, "pattern");
    }
}
