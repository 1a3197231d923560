// Stand-in for the Paper/Bukkit server API (org.bukkit.inventory.meta.SkullMeta): called members only.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.Nullable;

public interface SkullMeta extends ItemMeta {

    boolean setOwningPlayer(@Nullable OfflinePlayer owner);

    @Override
    SkullMeta clone();
}
