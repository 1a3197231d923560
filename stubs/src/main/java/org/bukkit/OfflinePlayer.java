// Stand-in for the Paper/Bukkit server API (org.bukkit.OfflinePlayer): called members only.
package org.bukkit;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public interface OfflinePlayer {

    /** Null for a player the server has never seen. */
    @Nullable String getName();

    UUID getUniqueId();

    boolean isOnline();
}
