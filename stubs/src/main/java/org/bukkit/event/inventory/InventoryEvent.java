// Stand-in for the Paper/Bukkit server API (org.bukkit.event.inventory.InventoryEvent): called members only.
package org.bukkit.event.inventory;

import java.util.Objects;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {

    protected final InventoryView transaction;

    protected InventoryEvent(InventoryView transaction) {
        this.transaction = Objects.requireNonNull(transaction, "view");
    }

    /** The top inventory of the view. */
    public Inventory getInventory() {
        return transaction.getTopInventory();
    }

    public InventoryView getView() {
        return transaction;
    }
}
