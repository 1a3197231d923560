package fr.valrirex.clientmodgate.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

/**
 * Turns lower-case Latin letters into their small-capital look-alikes, the house style of every
 * screen and message. Upper-case letters (so the "[CMG]" prefix), digits, punctuation and accented
 * letters have no such form and stay as they are. Rendering twice gives the same result.
 */
public final class SmallCapsText {
    // Index = letter - 'a'. x has no small capital and stays itself.
    private static final String SMALL_CAPS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

    private SmallCapsText() {
    }

    /**
     * Converts the letters but keeps every "{name}" placeholder as written, because templates are
     * rendered before their placeholders are filled.
     */
    public static String render(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        int index = 0;
        while (index < text.length()) {
            char character = text.charAt(index);
            int end = character == '{' ? placeholderEnd(text, index) : -1;
            if (end > 0) {
                result.append(text, index, end);
                index = end;
                continue;
            }
            result.append(character >= 'a' && character <= 'z' ? SMALL_CAPS.charAt(character - 'a') : character);
            index++;
        }
        return result.toString();
    }

    /**
     * Converts the content of every text component in the tree and keeps styles, click and hover
     * events. Other component kinds keep their own content; their children are still converted.
     */
    public static Component render(Component component) {
        if (component == null) {
            return null;
        }
        Component result = component instanceof TextComponent text
                ? text.content(render(text.content()))
                : component;
        List<Component> children = component.children();
        return children.isEmpty()
                ? result
                : result.children(children.stream().map(SmallCapsText::render).toList());
    }

    /** Returns the index after the closing brace of a "{name}" at start, or -1. */
    private static int placeholderEnd(String text, int start) {
        int index = start + 1;
        while (index < text.length()) {
            char character = text.charAt(index);
            if (character == '}') {
                return index > start + 1 ? index + 1 : -1;
            }
            if (!Character.isLetterOrDigit(character) && character != '_' && character != '-'
                    && character != '.') {
                return -1;
            }
            index++;
        }
        return -1;
    }
}
