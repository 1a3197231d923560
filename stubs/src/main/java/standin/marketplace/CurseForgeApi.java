// Stand-in for the CurseForge web API (api.curseforge.com/v1): mod search, a mod's files and their download URLs.
package standin.marketplace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers only requests whose {@code x-api-key} equals the key the stand-in was started with;
 * without a configured key every request is refused.
 */
final class CurseForgeApi {
    /** The Minecraft game and its "mods" class, as the plug-in's defaults name them. */
    private static final long GAME_ID = 432;
    private static final long MODS_CLASS_ID = 6;
    private static final Pattern FILES = Pattern.compile("/v1/mods/(\\d{1,10})/files");
    private static final Pattern DOWNLOAD_URL = Pattern.compile("/v1/mods/(\\d{1,10})/files/(\\d{1,12})/download-url");

    private final Catalog catalog;
    private final String apiKey;

    CurseForgeApi(final Catalog catalog, final String apiKey) {
        this.catalog = catalog;
        this.apiKey = apiKey == null ? "" : apiKey.strip();
    }

    StandInMarketplace.Response handle(final String path, final Map<String, String> query, final String key) {
        if (apiKey.isEmpty() || !apiKey.equals(key)) {
            return error(403, "A valid x-api-key header is required.");
        }
        try {
            if (path.equals("/v1/mods/search")) {
                return search(query);
            }
            final Matcher files = FILES.matcher(path);
            if (files.matches()) {
                return files(Long.parseLong(files.group(1)), query);
            }
            final Matcher downloadUrl = DOWNLOAD_URL.matcher(path);
            if (downloadUrl.matches()) {
                return downloadUrl(Long.parseLong(downloadUrl.group(1)), Long.parseLong(downloadUrl.group(2)));
            }
        } catch (final IllegalArgumentException exception) {
            return error(400, "Invalid request: " + exception.getMessage());
        }
        return error(404, "Not found.");
    }

    /**
     * Filters by game, class, game version, loader type (one number, or a list of loader names)
     * and search words; sorts by downloads, most first (the plug-in's sortField 6, desc); pages
     * by index and pageSize (at most 50).
     */
    private StandInMarketplace.Response search(final Map<String, String> query) {
        final long gameId = Long.parseLong(required(query, "gameId"));
        // classId is required here, and only 6 matches, whereas the real search endpoint treats
        // classId as optional; any gameId or classId other than 432 and 6 gives an empty page
        // rather than an error.
        final long classId = Long.parseLong(required(query, "classId"));
        final int index = Integer.parseInt(query.getOrDefault("index", "0"));
        final int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "50"));
        if (index < 0 || pageSize < 1 || pageSize > 50 || index + pageSize > 10_000) {
            throw new IllegalArgumentException("index or pageSize is out of range");
        }
        final List<String> loaders = loaders(query);
        final String gameVersion = query.get("gameVersion");
        // sortField and sortOrder are never read, so results always come sorted by downloads, most
        // first, while the real API orders them by the requested field and direction.
        final List<Catalog.Project> matching = catalog.projects().stream()
                .filter(project -> gameId == GAME_ID && classId == MODS_CLASS_ID)
                .filter(project -> gameVersion == null || project.gameVersions().contains(gameVersion))
                .filter(project -> loaders.isEmpty() || loaders.stream().anyMatch(project.loaders()::contains))
                .filter(project -> Catalog.matches(project, query.getOrDefault("searchFilter", "")))
                .sorted(Comparator.comparingLong(Catalog.Project::downloads).reversed())
                .toList();
        final List<Object> data = matching.stream().skip(index).limit(pageSize).<Object>map(CurseForgeApi::mod).toList();
        return page(data, index, pageSize, matching.size());
    }

    private StandInMarketplace.Response files(final long modId, final Map<String, String> query) {
        final Catalog.Project project = catalog.byCurseForgeId(modId).orElse(null);
        if (project == null) {
            return error(404, "Mod not found.");
        }
        final String gameVersion = query.get("gameVersion");
        final List<String> loaders = loaders(query);
        // index is never read and the page always starts at 0, and pageSize is not range-checked
        // here, unlike the real API's paged file list.
        final int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "50"));
        final boolean listed = (gameVersion == null || project.gameVersions().contains(gameVersion))
                && (loaders.isEmpty() || loaders.stream().anyMatch(project.loaders()::contains));
        final List<Object> data = listed ? List.of(file(project)) : List.of();
        return page(data, 0, pageSize, data.size());
    }

    private StandInMarketplace.Response downloadUrl(final long modId, final long fileId) {
        final Catalog.Project project = catalog.byCurseForgeId(modId)
                .filter(candidate -> candidate.curseForgeFileId() == fileId)
                .orElse(null);
        if (project == null) {
            return error(404, "File not found.");
        }
        if (project.curseDownload() == Catalog.CurseDownload.RESTRICTED) {
            return error(403, "The project does not allow downloads through the API.");
        }
        return StandInMarketplace.Response.json(200,
                Map.of("data", "https://mediafilez.forgecdn.net" + project.curseForgePath()));
    }

    /**
     * modLoaderType is CurseForge's number (4 Fabric, 6 NeoForge, others match nothing here);
     * modLoaderTypes is a bracketed list of names such as [Fabric,NeoForge].
     */
    private static List<String> loaders(final Map<String, String> query) {
        if (query.containsKey("modLoaderType")) {
            return List.of(switch (Integer.parseInt(query.get("modLoaderType"))) {
                case 4 -> "fabric";
                case 6 -> "neoforge";
                default -> "other";
            });
        }
        final String names = query.getOrDefault("modLoaderTypes", "").strip();
        if (names.isEmpty()) {
            return List.of();
        }
        if (!names.startsWith("[") || !names.endsWith("]")) {
            throw new IllegalArgumentException("modLoaderTypes must be a bracketed list");
        }
        return Arrays.stream(names.substring(1, names.length() - 1).split(","))
                .map(name -> name.strip().replace("\"", "").toLowerCase(Locale.ROOT))
                .filter(name -> !name.isEmpty())
                .toList();
    }

    private static Map<String, Object> mod(final Catalog.Project project) {
        final Map<String, Object> mod = new LinkedHashMap<>();
        mod.put("id", project.curseForgeId());
        mod.put("gameId", GAME_ID);
        mod.put("classId", MODS_CLASS_ID);
        mod.put("name", project.name());
        mod.put("slug", project.folder());
        mod.put("summary", project.summary());
        mod.put("downloadCount", project.downloads());
        mod.put("dateReleased", project.published().toString());
        return mod;
    }

    private static Map<String, Object> file(final Catalog.Project project) {
        final Catalog.Archive archive = project.archive();
        final Map<String, Object> file = new LinkedHashMap<>();
        file.put("id", project.curseForgeFileId());
        file.put("gameId", GAME_ID);
        file.put("modId", project.curseForgeId());
        // Every file is reported as available; this is a fixed value here.
        file.put("isAvailable", true);
        file.put("displayName", project.name() + " " + project.version());
        file.put("fileName", archive.fileName());
        file.put("hashes", List.of(
                Map.of("value", archive.sha1(), "algo", 1),
                Map.of("value", archive.md5(), "algo", 2)));
        file.put("fileDate", project.published().toString());
        file.put("fileLength", archive.bytes().length);
        // Only a "listed" file carries its address; the others leave it null, as CurseForge does,
        // so a client has to ask /download-url.
        file.put("downloadUrl", project.curseDownload() == Catalog.CurseDownload.LISTED
                ? "https://edge.forgecdn.net" + project.curseForgePath() : null);
        final List<String> gameVersions = new ArrayList<>(project.gameVersions());
        // Any loader other than neoforge is listed as Fabric, so only those two loader names ever
        // appear after the game versions.
        project.loaders().forEach(loader -> gameVersions.add(loader.equals("neoforge") ? "NeoForge" : "Fabric"));
        file.put("gameVersions", gameVersions);
        return file;
    }

    private static StandInMarketplace.Response page(
            final List<Object> data, final int index, final int pageSize, final int total) {
        final Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("index", index);
        pagination.put("pageSize", pageSize);
        pagination.put("resultCount", data.size());
        pagination.put("totalCount", total);
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("data", data);
        body.put("pagination", pagination);
        return StandInMarketplace.Response.json(200, body);
    }

    private static String required(final Map<String, String> query, final String name) {
        final String value = query.get(name);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }

    private static StandInMarketplace.Response error(final int status, final String message) {
        return StandInMarketplace.Response.json(status, Map.of("error", message));
    }
}
