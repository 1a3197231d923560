// Stand-in for the Paper/Bukkit server API (org.bukkit.BanList): called members only.
package org.bukkit;

import java.util.Date;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

public interface BanList<T> {

    /** Null when the target has no entry; an expired entry counts as none. */
    @Nullable BanEntry<T> getBanEntry(T target);

    /** Adds or replaces the target's entry; a null expiry makes it permanent. */
    @Nullable BanEntry<T> addBan(T target, @Nullable String reason, @Nullable Date expires,
                                 @Nullable String source);

    /** Every entry that has not expired. */
    Set<BanEntry<T>> getEntries();

    void pardon(T target);
}
