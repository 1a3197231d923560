// Stand-in for the Paper/Bukkit server API (org.bukkit.BanEntry): called members only.
package org.bukkit;

import java.util.Date;
import org.jetbrains.annotations.Nullable;

public interface BanEntry<T> {

    T getBanTarget();

    String getSource();

    /** Null for a permanent ban. */
    @Nullable Date getExpiration();

    @Nullable String getReason();
}
