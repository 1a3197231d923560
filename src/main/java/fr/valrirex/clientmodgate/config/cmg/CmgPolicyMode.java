package fr.valrirex.clientmodgate.config.cmg;

import java.util.Locale;
import java.util.Optional;

/**
 * What happens to a player whose client carries a CMG rule's mod.
 *
 * <p>The declaration order matters: DetectedMod.merge keeps the constant with the higher
 * ordinal as the stricter one, and the GUI cycles ALLOW, MONITOR, BLOCK.</p>
 */
public enum CmgPolicyMode {
    ALLOW,
    MONITOR,
    BLOCK;

    public boolean blocks() {
        return this == BLOCK;
    }

    /** Only MONITOR monitors; a blocking rule is counted as blocked, not monitored. */
    public boolean monitors() {
        return this == MONITOR;
    }

    public static CmgPolicyMode fromBlocked(boolean blocked) {
        return blocked ? BLOCK : ALLOW;
    }

    /**
     * Reads a raw settings value or a command argument: a mode name in any case, or a boolean
     * read the way {@link #fromBlocked} reads it. Anything else, null included, gives an empty
     * Optional and never throws.
     */
    public static Optional<CmgPolicyMode> parse(Object value) {
        if (value instanceof Boolean blocked) {
            return Optional.of(fromBlocked(blocked));
        }
        if (!(value instanceof String text)) {
            return Optional.empty();
        }
        String normalized = text.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "ALLOW" -> Optional.of(ALLOW);
            case "MONITOR" -> Optional.of(MONITOR);
            case "BLOCK" -> Optional.of(BLOCK);
            case "TRUE" -> Optional.of(BLOCK);
            case "FALSE" -> Optional.of(ALLOW);
            default -> Optional.empty();
        };
    }
}
