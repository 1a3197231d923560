/*
 * One page of marketplace search results together with the query and loader filter behind it. The
 * compact constructor rejects a negative page and a null source, query or loader, and copies
 * projects; the shorter constructors default query to empty and loader to ANY.
 */
package fr.valrirex.clientmodgate.marketplace;

import java.util.List;
import java.util.Objects;

/** A page of projects returned by a marketplace source. */
public record MarketplacePage(
        MarketplaceSource source,
        int page,
        String query,
        MarketplaceLoaderFilter loader,
        boolean hasNext,
        List<MarketplaceProject> projects
) {

    public MarketplacePage {
        Objects.requireNonNull(source, "source");
        if (page < 0) {
            throw new IllegalArgumentException("page must be zero or greater");
        }
        query = Objects.requireNonNull(query, "query");
        loader = Objects.requireNonNull(loader, "loader");
        // List.copyOf throws on a null list or a null element, and later changes to the caller's
        // list do not show here.
        projects = List.copyOf(projects);
    }

    public MarketplacePage(
            MarketplaceSource source,
            int page,
            String query,
            boolean hasNext,
            List<MarketplaceProject> projects
    ) {
        this(source, page, query, MarketplaceLoaderFilter.ANY, hasNext, projects);
    }

    public MarketplacePage(
            MarketplaceSource source,
            int page,
            boolean hasNext,
            List<MarketplaceProject> projects
    ) {
        this(source, page, "", MarketplaceLoaderFilter.ANY, hasNext, projects);
    }
}
