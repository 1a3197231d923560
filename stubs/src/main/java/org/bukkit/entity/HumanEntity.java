// Stand-in for the Paper/Bukkit server API (org.bukkit.entity.HumanEntity): called members only.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.jetbrains.annotations.Nullable;

public interface HumanEntity extends CommandSender {

    /** Opens the inventory as this entity's top inventory; the previous one is closed. */
    @Nullable InventoryView openInventory(Inventory inventory);

    /** The current view; with nothing open its top inventory is the entity's own (no plug-in holder). */
    InventoryView getOpenInventory();

    void closeInventory();
}
