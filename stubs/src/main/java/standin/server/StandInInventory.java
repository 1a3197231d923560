// Stand-in for the Paper server: inventories (chest screens) and what a player's window shows.
package standin.server;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** A fixed number of slots with a title and the holder that created it. */
final class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    StandInInventory(final InventoryHolder holder, final int size, final Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = Objects.requireNonNull(title, "title");
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(final int index) {
        return slots[index];
    }

    @Override
    public synchronized void setItem(final int index, final ItemStack item) {
        slots[index] = item;
    }

    @Override
    public InventoryHolder getHolder(final boolean useSnapshot) {
        // The useSnapshot argument is ignored in this stub; Paper may return a snapshot for a
        // block-entity holder when it is true.
        return holder;
    }

    /** Prints the title, then each non-empty slot: material, name and lore lines. */
    static void print(final ServerOutput output, final String who, final Inventory inventory) {
        final Component title = inventory instanceof StandInInventory own ? own.title : Component.empty();
        output.print(who, ServerOutput.plain(title) + " (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            final ItemStack item = inventory.getItem(slot);
            if (item != null) {
                output.print(who, String.format("  %2d: %s", slot, describe(item)));
            }
        }
    }

    static String describe(final ItemStack item) {
        final ItemMeta meta = item.getItemMeta();
        final StringBuilder text = new StringBuilder(item.getType().name());
        if (meta.displayName() != null) {
            text.append(" \"").append(ServerOutput.plain(meta.displayName())).append('"');
        }
        final List<Component> lore = meta.lore();
        if (lore != null && !lore.isEmpty()) {
            text.append(" | ").append(lore.stream().map(ServerOutput::plain).collect(Collectors.joining(" | ")));
        }
        return text.toString();
    }

    /** A player's window: the open (top) inventory. */
    record View(Inventory getTopInventory, HumanEntity getPlayer) implements InventoryView {
    }
}
