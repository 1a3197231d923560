// Stand-in for the Paper/Bukkit server API (org.bukkit.event.inventory.InventoryInteractEvent): called members only.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    private boolean cancelled;

    protected InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /** A cancelled click or drag moves no item. */
    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
