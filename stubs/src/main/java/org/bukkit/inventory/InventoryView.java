// Stand-in for the Paper/Bukkit server API (org.bukkit.inventory.InventoryView): called members only.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

/** What a player sees: the open (top) inventory above the player's own. */
public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    Component title();
}
