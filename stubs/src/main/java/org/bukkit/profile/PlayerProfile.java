// Stand-in for the Paper/Bukkit server API (org.bukkit.profile.PlayerProfile): called members only.
package org.bukkit.profile;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public interface PlayerProfile {

    @Nullable UUID getUniqueId();

    @Nullable String getName();
}
