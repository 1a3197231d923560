package fr.valrirex.clientmodgate.config;

/**
 * Supported probe kinds: translation keys and keybinds.
 */
public enum ProbeType {
    /**
     * Parsed case-insensitively from a signature's type. TRANSLATE is the default.
     */
    TRANSLATE,
    KEYBIND
}
