// Stand-in for the Paper/Bukkit server API (org.bukkit.inventory.meta.ItemMeta): called members only.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.Nullable;

public interface ItemMeta extends Cloneable {

    @Nullable Component displayName();

    void displayName(@Nullable Component displayName);

    /** An unmodifiable copy, or null when there is no lore. */
    @Nullable List<Component> lore();

    void lore(@Nullable List<? extends Component> lore);

    ItemMeta clone();
}
