/*
 * Reports whether a marketplace source is usable and why not; source must be non-null, and a null
 * reason becomes an empty string.
 */
package fr.valrirex.clientmodgate.marketplace;

import java.util.Objects;

/** Availability information for a marketplace source. */
public record MarketplaceSourceStatus(
        MarketplaceSource source,
        boolean enabled,
        String unavailableReason) {
    public MarketplaceSourceStatus {
        Objects.requireNonNull(source, "source");
        unavailableReason = Objects.requireNonNullElse(unavailableReason, "");
    }
}
