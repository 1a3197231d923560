package fr.valrirex.clientmodgate.marketplace;

import java.util.Objects;

/**
 * One search hit of a marketplace page. The name and summary come from the remote title (or
 * name) and description (or summary); installed is decided when the page is parsed and is not
 * updated afterwards.
 */
public record MarketplaceProject(
        String id,
        String name,
        String summary,
        long downloads,
        MarketplaceSource source,
        boolean installed
) {

    public MarketplaceProject {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(summary, "summary");
        Objects.requireNonNull(source, "source");
    }
}
