// Stand-in for the Modrinth / CurseForge web APIs: writes the JSON answers and reads the JSON-array query values.
package standin.marketplace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Just enough JSON: maps, lists, strings, numbers, booleans and null out; arrays of strings in. */
final class Json {
    private Json() {
    }

    static String write(final Object value) {
        final StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(final Object value, final StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String text) {
            quote(text, out);
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (final Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                quote(entry.getKey().toString(), out);
                out.append(':');
                write(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int index = 0; index < list.size(); index++) {
                if (index > 0) {
                    out.append(',');
                }
                write(list.get(index), out);
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("Unsupported JSON value: " + value.getClass());
        }
    }

    private static void quote(final String text, final StringBuilder out) {
        out.append('"');
        for (int index = 0; index < text.length(); index++) {
            final char character = text.charAt(index);
            switch (character) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (character < 0x20) {
                        out.append(String.format("\\u%04x", (int) character));
                    } else {
                        out.append(character);
                    }
                }
            }
        }
        out.append('"');
    }

    /**
     * Reads a JSON array whose items are strings or arrays of strings, as Modrinth's
     * {@code facets}, {@code loaders} and {@code game_versions} are: {@code ["a","b"]} gives
     * [a, b] and {@code [["a"],["b","c"]]} gives [[a], [b, c]].
     */
    static List<Object> stringArray(final String text) {
        final Reader reader = new Reader(text.strip());
        final List<Object> result = reader.array();
        if (reader.index != reader.text.length()) {
            throw new IllegalArgumentException("Trailing characters after the array");
        }
        return result;
    }

    private static final class Reader {
        private final String text;
        private int index;

        private Reader(final String text) {
            this.text = text;
        }

        private List<Object> array() {
            expect('[');
            final List<Object> items = new ArrayList<>();
            skipSpaces();
            if (peek() == ']') {
                index++;
                return items;
            }
            while (true) {
                skipSpaces();
                items.add(peek() == '[' ? array() : string());
                skipSpaces();
                if (peek() == ']') {
                    index++;
                    return items;
                }
                expect(',');
            }
        }

        private String string() {
            expect('"');
            final StringBuilder value = new StringBuilder();
            while (peek() != '"') {
                char character = text.charAt(index++);
                if (character == '\\') {
                    character = text.charAt(index++);
                }
                value.append(character);
            }
            index++;
            return value.toString();
        }

        private void skipSpaces() {
            while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
                index++;
            }
        }

        private char peek() {
            if (index >= text.length()) {
                throw new IllegalArgumentException("Unexpected end of the array");
            }
            return text.charAt(index);
        }

        private void expect(final char character) {
            if (peek() != character) {
                throw new IllegalArgumentException("Expected '" + character + "' at " + index);
            }
            index++;
        }
    }
}
