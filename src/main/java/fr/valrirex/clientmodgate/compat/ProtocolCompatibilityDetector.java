package fr.valrirex.clientmodgate.compat;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Finds loaded plugins that translate the protocol between client and server. They rewrite the
 * packets the sign probe sends and reads, so the check may not see what the client really shows.
 */
public final class ProtocolCompatibilityDetector {
    /** Lowercase plugin names, matched case-insensitively. */
    static final Set<String> PROTOCOL_PLUGINS = Set.of("viaversion", "viabackwards", "viarewind",
            "protocolsupport");

    private ProtocolCompatibilityDetector() {
    }

    /** The detected plugins under their own names, in the given order, each once. */
    public static List<String> detect(List<String> pluginNames) {
        Objects.requireNonNull(pluginNames, "pluginNames");
        return pluginNames.stream()
                .filter(Objects::nonNull)
                .filter(name -> PROTOCOL_PLUGINS.contains(name.trim().toLowerCase(Locale.ROOT)))
                .distinct()
                .toList();
    }
}
