// Stand-in for the Paper/Bukkit server API (org.bukkit.inventory.ItemStack): called members only.
package org.bukkit.inventory;

import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.banner.Pattern;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.Nullable;

public class ItemStack {

    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = Objects.requireNonNull(type, "type");
        this.meta = newMeta(type);
    }

    public Material getType() {
        return type;
    }

    /** A copy: changes count only once handed back through setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta.clone();
    }

    /** Keeps a copy; a meta of another kind than the material's is refused. Null resets it. */
    public boolean setItemMeta(@Nullable ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = newMeta(type);
            return true;
        }
        if (itemMeta.getClass() != meta.getClass()) {
            return false;
        }
        meta = itemMeta.clone();
        return true;
    }

    // Heads take an owner and banners patterns; the console shows neither, so only the kind of
    // meta is kept apart from a name and lore.
    private static ItemMeta newMeta(Material type) {
        if (type == Material.PLAYER_HEAD) {
            return new Skull();
        }
        return type.name().endsWith("_BANNER") ? new Banner() : new Plain();
    }

    private static class Plain implements ItemMeta {

        private @Nullable Component displayName;
        private @Nullable List<Component> lore;

        @Override
        public @Nullable Component displayName() {
            return displayName;
        }

        @Override
        public void displayName(@Nullable Component displayName) {
            this.displayName = displayName;
        }

        @Override
        public @Nullable List<Component> lore() {
            return lore;
        }

        @Override
        public void lore(@Nullable List<? extends Component> lore) {
            this.lore = lore == null ? null : List.copyOf(lore);
        }

        @Override
        public Plain clone() {
            try {
                return (Plain) super.clone();
            } catch (CloneNotSupportedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    private static final class Skull extends Plain implements SkullMeta {

        @Override
        public boolean setOwningPlayer(@Nullable OfflinePlayer owner) {
            return true;
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }
    }

    private static final class Banner extends Plain implements BannerMeta {

        @Override
        public void addPattern(Pattern pattern) {
            Objects.requireNonNull(pattern, "pattern");
        }

        @Override
        public Banner clone() {
            return (Banner) super.clone();
        }
    }
}
