// Stand-in for the Paper/Bukkit server API (org.bukkit.inventory.InventoryHolder): called members only.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
