// Stand-in for the Paper/Bukkit server API (org.bukkit.inventory.meta.BannerMeta): called members only.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.block.banner.Pattern;

public interface BannerMeta extends ItemMeta {

    List<Pattern> getPatterns();

    void addPattern(Pattern pattern);

    @Override
    BannerMeta clone();
}
