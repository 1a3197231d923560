/*
 * Turns a plain alert string into a styled Adventure component. A leading "[CMG]" marker, if
 * present, becomes a bold dark red tag. The rest is split on " • ", and each section is colored by
 * its position, with dark gray separators between them. The class keeps no state.
 */
package fr.valrirex.clientmodgate.gui;

import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

public final class AdminAlertStyle {
    private static final String PREFIX = "[CMG]";
    private static final String SEPARATOR = " • ";
    /**
     * Colors are picked by section position. Sections past the fourth reuse the last color, so
     * five sections come out white, gold, yellow, red, red.
     */
    private static final NamedTextColor[] SECTION_COLORS = {
            NamedTextColor.WHITE,
            NamedTextColor.GOLD,
            NamedTextColor.YELLOW,
            NamedTextColor.RED
    };

    private AdminAlertStyle() {
    }

    public static Component format(String message) {
        // Null becomes empty text. Stripping happens before the prefix test so that leading
        // whitespace cannot hide the marker.
        String value = Objects.requireNonNullElse(message, "").strip();
        Component result = Component.empty();
        if (value.startsWith(PREFIX)) {
            result = result.append(Component.text(PREFIX + ' ', NamedTextColor.DARK_RED).decorate(TextDecoration.BOLD));
            // The prefix component already adds one space, so the whitespace after the marker is
            // dropped: "[CMG]   text" continues with "text".
            value = value.substring(PREFIX.length()).stripLeading();
        }

        // Limit -1 keeps trailing empty sections, so "a • " yields "a" and "" and the separator is
        // still drawn. Empty input gives one empty section.
        String[] sections = value.split(SEPARATOR, -1);
        for (int index = 0; index < sections.length; index++) {
            if (index > 0) {
                result = result.append(Component.text(SEPARATOR, NamedTextColor.DARK_GRAY));
            }
            NamedTextColor color = SECTION_COLORS[Math.min(index, SECTION_COLORS.length - 1)];
            result = result.append(Component.text(sections[index], color));
        }
        return result;
    }
}
