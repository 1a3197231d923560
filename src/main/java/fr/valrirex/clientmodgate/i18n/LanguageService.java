package fr.valrirex.clientmodgate.i18n;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives every screen, command and listener its text in the active language. The language is
 * global, and texts are read from network threads and async completions as well as the server
 * thread, so the language and the configured overrides live together in one immutable snapshot
 * that is swapped atomically. Instances come from {@link MessageOverrides#createService}.
 */
public final class LanguageService {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_.-]+)}");

    private final AtomicReference<State> state;

    LanguageService(Map<PluginLanguage, TextCatalog> overrides, PluginLanguage language) {
        state = new AtomicReference<>(new State(overrides, language));
    }

    public PluginLanguage language() {
        return state.get().language();
    }

    /** Switches the active language and keeps the configured overrides. */
    public void setLanguage(PluginLanguage language) {
        Objects.requireNonNull(language, "language");
        state.updateAndGet(current -> new State(current.overrides(), language));
    }

    /** Replaces the overrides and the language in one step, so no reader sees a mix of both. */
    void update(Map<PluginLanguage, TextCatalog> overrides, PluginLanguage language) {
        state.set(new State(overrides, language));
    }

    /**
     * Returns the template with its placeholders intact: the configured override for the active
     * language, else the bundled catalog of that language, which TextCatalog guarantees holds
     * every key.
     */
    public String text(TextCatalog.Key key) {
        Objects.requireNonNull(key, "key");
        State current = state.get();
        TextCatalog override = current.overrides().get(current.language());
        return (override == null ? Optional.<String>empty() : override.find(key))
                .or(() -> TextCatalog.forLanguage(current.language()).find(key))
                .orElseThrow();
    }

    /**
     * Fills each "{name}" with the variable of that name in one pass, so a value is never scanned
     * again. A placeholder with no variable stays as written, which callers rely on to split raw
     * values out of the template; extra variables are ignored.
     */
    public String text(TextCatalog.Key key, Map<String, ?> variables) {
        Objects.requireNonNull(variables, "variables");
        String template = text(key);
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder result = new StringBuilder(template.length() + 32);
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = variables.containsKey(name)
                    ? String.valueOf(variables.get(name))
                    : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Shows a stored message id such as "scan.reason.no.response". An id that names no key (old
     * history, free text) is shown as it was stored.
     */
    public String text(String id) {
        return TextCatalog.Key.find(id).map(this::text).orElse(Objects.requireNonNullElse(id, ""));
    }

    private record State(Map<PluginLanguage, TextCatalog> overrides, PluginLanguage language) {
        private State {
            overrides = Map.copyOf(overrides);
            Objects.requireNonNull(language, "language");
        }
    }
}
