// Stand-in for the Paper/Bukkit server API (org.bukkit.inventory.InventoryView): called members only.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player sees: the open (top) inventory. */
public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();
}
