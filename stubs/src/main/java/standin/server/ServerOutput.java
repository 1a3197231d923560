// Stand-in for the Paper server console: every line a player or the console would see, tagged with who sees it.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Keeps every printed line so in-process tests can read them, and echoes them when asked. */
public final class ServerOutput {

    private final List<String> lines = new ArrayList<>();
    private final boolean echo;

    ServerOutput(final boolean echo) {
        this.echo = echo;
    }

    /** Prints {@code [who] text}; a multi-line text gives one tagged line per line. */
    public void print(final String who, final String text) {
        Objects.requireNonNull(who, "who");
        for (final String line : Objects.requireNonNullElse(text, "").split("\n", -1)) {
            printTagged("[" + who + "] " + line);
        }
    }

    /** Prints a line that already says who sees it. */
    public void printTagged(final String line) {
        synchronized (lines) {
            lines.add(line);
            if (echo) {
                System.out.println(line);
            }
        }
    }

    public void print(final String who, final Component text) {
        print(who, plain(text));
    }

    static String plain(final Component text) {
        return text == null ? "" : PlainTextComponentSerializer.plainText().serialize(text);
    }

    /** Every line printed so far. */
    public List<String> lines() {
        synchronized (lines) {
            return List.copyOf(lines);
        }
    }

    int size() {
        synchronized (lines) {
            return lines.size();
        }
    }

    List<String> since(final int start) {
        synchronized (lines) {
            return List.copyOf(lines.subList(Math.min(start, lines.size()), lines.size()));
        }
    }
}
