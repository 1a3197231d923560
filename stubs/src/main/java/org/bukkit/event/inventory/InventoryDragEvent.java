// Stand-in for the Paper/Bukkit server API (org.bukkit.event.inventory.InventoryDragEvent): called members only.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {

    /** Only because the superclass has no default constructor: the stand-in server fires no drags. */
    protected InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
