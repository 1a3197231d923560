// Stand-in for the Paper/Bukkit server API (org.bukkit.event.inventory.InventoryClickEvent): called members only.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;

    /**
     * rawSlot: 0..top size-1 for the top inventory, at or past the top size for the player's own
     * inventory, negative outside the window.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }
}
