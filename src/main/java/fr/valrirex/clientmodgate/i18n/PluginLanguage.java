package fr.valrirex.clientmodgate.i18n;

import java.util.Locale;
import java.util.Optional;

/** Languages the plug-in ships a complete message catalog for. */
public enum PluginLanguage {
    EN("en"),
    FR("fr");

    private final String code;

    PluginLanguage(String code) {
        this.code = code;
    }

    /** Returns the lower-case code used in the settings file and in "messages/<code>.yml". */
    public String code() {
        return code;
    }

    /**
     * Finds a language by its code, ignoring case and surrounding whitespace, so " FR " finds FR.
     * Null, blank and unknown values give an empty Optional and never throw.
     */
    public static Optional<PluginLanguage> find(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        String normalized = value.strip().toLowerCase(Locale.ROOT);
        for (PluginLanguage language : values()) {
            if (language.code.equals(normalized)) {
                return Optional.of(language);
            }
        }
        return Optional.empty();
    }

    /** Parses a language code; null or unknown values become {@link #EN}. */
    public static PluginLanguage parse(String value) {
        return find(value).orElse(EN);
    }
}
