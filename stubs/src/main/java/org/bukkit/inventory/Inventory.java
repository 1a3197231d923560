// Stand-in for the Paper/Bukkit server API (org.bukkit.inventory.Inventory): called members only.
package org.bukkit.inventory;

import org.jetbrains.annotations.Nullable;

public interface Inventory {

    int getSize();

    @Nullable ItemStack getItem(int index);

    /** A null item clears the slot. */
    void setItem(int index, @Nullable ItemStack item);

    /** Paper: the same holder object that created the inventory (no snapshot). */
    @Nullable InventoryHolder getHolder(boolean useSnapshot);
}
