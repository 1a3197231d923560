package fr.valrirex.clientmodgate.marketplace;

import java.util.Locale;

/** Mod loader filter for marketplace searches. */
public enum MarketplaceLoaderFilter {
    ANY("any"),
    FABRIC("fabric"),
    NEOFORGE("neoforge");

    private final String id;

    MarketplaceLoaderFilter(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Parses a loader identifier; null or unknown values become {@link #ANY}. */
    public static MarketplaceLoaderFilter parse(String value) {
        if (value == null) return ANY;
        // Case and surrounding whitespace are ignored, so " NeoForge " parses to NEOFORGE;
        // Locale.ROOT keeps this independent of the default locale.
        String normalized = value.strip().toLowerCase(Locale.ROOT);
        for (MarketplaceLoaderFilter filter : values()) {
            if (filter.id.equals(normalized)) return filter;
        }
        return ANY;
    }
}
