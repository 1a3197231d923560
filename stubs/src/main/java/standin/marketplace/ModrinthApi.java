// Stand-in for the Modrinth web API (api.modrinth.com/v2): project search and a project's versions.
package standin.marketplace;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Answers {@code GET /v2/search} and {@code GET /v2/project/<id>/version} from the catalog. */
final class ModrinthApi {
    private static final Pattern VERSIONS = Pattern.compile("/v2/project/([^/]+)/version");

    private final Catalog catalog;

    ModrinthApi(final Catalog catalog) {
        this.catalog = catalog;
    }

    StandInMarketplace.Response handle(final String path, final Map<String, String> query) {
        if (path.equals("/v2/search")) {
            return search(query);
        }
        final Matcher versions = VERSIONS.matcher(path);
        if (versions.matches()) {
            return versions(versions.group(1), query);
        }
        return error(404, "not_found", "the requested route does not exist");
    }

    /**
     * Facets are groups of "type:value" filters: a project must match at least one filter of
     * every group. Hits are sorted by downloads, most first, then cut at offset and limit.
     */
    private StandInMarketplace.Response search(final Map<String, String> query) {
        final List<Object> facets;
        final int offset;
        final int limit;
        try {
            facets = Json.stringArray(query.getOrDefault("facets", "[]"));
            offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        } catch (final IllegalArgumentException exception) {
            return error(400, "invalid_input", "Invalid search parameters: " + exception.getMessage());
        }
        if (offset < 0 || limit < 0 || limit > 100) {
            return error(400, "invalid_input", "offset or limit is out of range");
        }
        final String words = query.getOrDefault("query", "");
        // Hits always come back by downloads, most first, and an index parameter is ignored,
        // unlike Modrinth, whose search defaults to relevance order.
        final List<Catalog.Project> matching = catalog.projects().stream()
                .filter(project -> facets.stream().allMatch(group -> matchesGroup(project, group)))
                .filter(project -> Catalog.matches(project, words))
                .sorted(Comparator.comparingLong(Catalog.Project::downloads).reversed())
                .toList();
        final List<Object> hits = matching.stream()
                .skip(offset)
                .limit(limit)
                .<Object>map(ModrinthApi::hit)
                .toList();
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("hits", hits);
        body.put("offset", offset);
        body.put("limit", limit);
        body.put("total_hits", matching.size());
        return StandInMarketplace.Response.json(200, body);
    }

    private static boolean matchesGroup(final Catalog.Project project, final Object group) {
        final List<?> filters = group instanceof List<?> list ? list : List.of(group);
        return filters.stream().anyMatch(filter -> matchesFacet(project, filter.toString()));
    }

    private static boolean matchesFacet(final Catalog.Project project, final String facet) {
        final int colon = facet.indexOf(':');
        if (colon < 0) {
            return false;
        }
        final String value = facet.substring(colon + 1);
        return switch (facet.substring(0, colon)) {
            case "project_type" -> value.equals("mod");
            case "versions" -> project.gameVersions().contains(value);
            // Only loaders match a categories facet here, whereas Modrinth also matches a
            // project's genre categories under this facet.
            case "categories" -> project.loaders().contains(value);
            // Any other facet type, such as project_id or client_side, matches nothing here, while
            // Modrinth filters on it.
            default -> false;
        };
    }

    private static Map<String, Object> hit(final Catalog.Project project) {
        final Map<String, Object> hit = new LinkedHashMap<>();
        hit.put("project_id", project.modrinthId());
        hit.put("project_type", "mod");
        hit.put("slug", project.folder());
        hit.put("title", project.name());
        hit.put("description", project.summary());
        hit.put("categories", project.loaders());
        hit.put("versions", project.gameVersions());
        hit.put("downloads", project.downloads());
        hit.put("date_modified", project.published().toString());
        return hit;
    }

    /**
     * The project is found by ID; its single version is listed when it shares a loader and a game
     * version with the filters given.
     */
    private StandInMarketplace.Response versions(final String id, final Map<String, String> query) {
        final Catalog.Project project = catalog.byModrinthId(id).orElse(null);
        if (project == null) {
            return error(404, "not_found", "the requested project was not found");
        }
        final List<Object> loaders;
        final List<Object> gameVersions;
        try {
            loaders = Json.stringArray(query.getOrDefault("loaders", ""));
            gameVersions = Json.stringArray(query.getOrDefault("game_versions", ""));
        } catch (final IllegalArgumentException exception) {
            return error(400, "invalid_input", "Invalid version filters: " + exception.getMessage());
        }
        // When the loaders or game_versions filter is left out, the version is never listed,
        // whereas Modrinth then lists versions unfiltered; each project here has exactly one
        // version.
        final boolean listed = loaders.stream().anyMatch(project.loaders()::contains)
                && gameVersions.stream().anyMatch(project.gameVersions()::contains);
        return StandInMarketplace.Response.json(200, listed ? List.of(version(project)) : List.of());
    }

    private static Map<String, Object> version(final Catalog.Project project) {
        final Catalog.Archive archive = project.archive();
        final Map<String, Object> hashes = new LinkedHashMap<>();
        hashes.put("sha512", archive.sha512());
        hashes.put("sha1", archive.sha1());
        final Map<String, Object> file = new LinkedHashMap<>();
        file.put("hashes", hashes);
        file.put("url", "https://cdn.modrinth.com" + project.modrinthPath());
        file.put("filename", archive.fileName());
        file.put("primary", true);
        file.put("size", archive.bytes().length);
        final Map<String, Object> version = new LinkedHashMap<>();
        version.put("id", project.modrinthVersionId());
        version.put("project_id", project.modrinthId());
        version.put("name", project.name() + " " + project.version());
        version.put("version_number", project.version());
        version.put("game_versions", project.gameVersions());
        version.put("loaders", project.loaders());
        version.put("version_type", "release");
        version.put("date_published", project.published().toString());
        version.put("files", List.of(file));
        return version;
    }

    private static StandInMarketplace.Response error(final int status, final String error, final String description) {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("description", description);
        return StandInMarketplace.Response.json(status, body);
    }
}
