// Stand-in for the Paper/Bukkit server API (org.bukkit.block.banner.Pattern): called members only.
package org.bukkit.block.banner;

import java.util.Objects;
import org.bukkit.DyeColor;

public class Pattern {

    private final DyeColor color;
    private final PatternType pattern;

    public Pattern(DyeColor color, PatternType pattern) {
        this.color = Objects.requireNonNull(color, "color");
        this.pattern = Objects.requireNonNull(pattern, "pattern");
    }

    public DyeColor getColor() {
        return color;
    }

    public PatternType getPattern() {
        return pattern;
    }

    @Override
    public String toString() {
        return color + " " + pattern;
    }
}
