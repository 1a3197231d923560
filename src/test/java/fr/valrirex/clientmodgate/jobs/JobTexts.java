package fr.valrirex.clientmodgate.jobs;

import fr.valrirex.clientmodgate.gui.SmallCapsText;
import fr.valrirex.clientmodgate.i18n.PluginLanguage;
import fr.valrirex.clientmodgate.i18n.TextCatalog;

import java.util.List;
import java.util.Objects;

/**
 * The texts a person reads on screen, taken from the bundled catalogs so the job tests check that
 * the right message appears in the right language, whatever its wording.
 */
final class JobTexts {

    private JobTexts() {
    }

    /** The bundled template of a language with the given "name, value" pairs filled in. */
    static String text(final PluginLanguage language, final TextCatalog.Key key, final Object... pairs) {
        String text = TextCatalog.forLanguage(language).find(key).orElseThrow();
        for (int index = 0; index < pairs.length; index += 2) {
            text = text.replace("{" + pairs[index] + "}", String.valueOf(pairs[index + 1]));
        }
        return text;
    }

    /** The text as chat and screens show it: filled, then in small capitals. */
    static String say(final PluginLanguage language, final TextCatalog.Key key, final Object... pairs) {
        return caps(text(language, key, pairs));
    }

    /** The title of the first chest screen among the printed lines, or null if none opened. */
    static String screenTitle(final String player, final List<String> printed) {
        final String prefix = "[" + player + " inventory] ";
        return printed.stream()
                .filter(line -> line.startsWith(prefix) && line.endsWith(" (54 slots)"))
                .map(line -> line.substring(prefix.length(), line.length() - " (54 slots)".length()))
                .findFirst().orElse(null);
    }

    /** The printed line of one slot of the screen a player was shown, or null if it is empty. */
    static String slot(final String player, final List<String> printed, final int slot) {
        final String prefix = "[" + player + " inventory] " + String.format("%4d: ", slot);
        return printed.stream().filter(line -> line.startsWith(prefix)).findFirst().orElse(null);
    }

    static String caps(final String text) {
        return SmallCapsText.render(Objects.requireNonNull(text, "text"));
    }
}
