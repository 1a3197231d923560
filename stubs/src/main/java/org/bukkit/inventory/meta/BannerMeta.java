// Stand-in for the Paper/Bukkit server API (org.bukkit.inventory.meta.BannerMeta): called members only.
package org.bukkit.inventory.meta;

import org.bukkit.block.banner.Pattern;

public interface BannerMeta extends ItemMeta {

    void addPattern(Pattern pattern);

    @Override
    BannerMeta clone();
}
