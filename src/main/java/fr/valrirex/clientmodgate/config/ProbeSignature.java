package fr.valrirex.clientmodgate.config;

import java.util.Objects;

/**
 * One active probe: the mod rule id, the name shown for it, and the translation key or keybind
 * id the client is asked to resolve. GateConfig validates the key before building it.
 */
public record ProbeSignature(String id, String displayName, ProbeType type, String key) {

    public ProbeSignature {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(key, "key");
    }
}
