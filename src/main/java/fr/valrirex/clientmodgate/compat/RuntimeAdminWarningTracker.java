package fr.valrirex.clientmodgate.compat;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Remembers, for this server run only, which administrators were already warned. */
public final class RuntimeAdminWarningTracker {
    private final Set<UUID> warned = ConcurrentHashMap.newKeySet();

    /** True the first time a player is claimed, false ever after. */
    public boolean claim(UUID playerId) {
        return warned.add(Objects.requireNonNull(playerId, "playerId"));
    }
}
