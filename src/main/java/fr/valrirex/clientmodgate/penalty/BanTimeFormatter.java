package fr.valrirex.clientmodgate.penalty;

import fr.valrirex.clientmodgate.i18n.PluginLanguage;

import java.time.Duration;
import java.util.Objects;

/**
 * Formats a ban's time left with its largest unit and the one below it, for example "2d 3h" in
 * English and "2 j 3 h" in French. The catalog has no unit words, so the short units live here.
 */
public final class BanTimeFormatter {
    private static final long[] UNIT_SECONDS = {86_400L, 3_600L, 60L, 1L};
    private static final String[] ENGLISH_UNITS = {"d", "h", "m", "s"};
    private static final String[] FRENCH_UNITS = {" j", " h", " min", " s"};

    private BanTimeFormatter() {
    }

    /**
     * Rounds up to whole seconds, so a ban with time left never shows zero, and shows an expired
     * or negative length as zero seconds.
     */
    public static String remaining(Duration remaining, PluginLanguage language) {
        Objects.requireNonNull(remaining, "remaining");
        if (remaining.isNegative() || remaining.isZero()) {
            return remaining(0L, language);
        }
        return remaining(remaining.getSeconds() + (remaining.getNano() > 0 ? 1L : 0L), language);
    }

    /**
     * A null language gives English; a count of zero or less gives "0s" ("0 s" in French).
     */
    public static String remaining(long remainingSeconds, PluginLanguage language) {
        String[] units = language == PluginLanguage.FR ? FRENCH_UNITS : ENGLISH_UNITS;
        long left = Math.max(0L, remainingSeconds);
        StringBuilder text = new StringBuilder();
        int shown = 0;
        for (int index = 0; index < UNIT_SECONDS.length && shown < 2; index++) {
            long amount = left / UNIT_SECONDS[index];
            left %= UNIT_SECONDS[index];
            // Units before the first non-zero one are skipped; once one is shown, only the next
            // unit may follow, so 1 day and 5 minutes gives "1d" rather than "1d 5m".
            if (amount > 0) {
                text.append(text.isEmpty() ? "" : " ").append(amount).append(units[index]);
                shown++;
            } else if (shown > 0) {
                break;
            }
        }
        return text.isEmpty() ? "0" + units[units.length - 1] : text.toString();
    }
}
