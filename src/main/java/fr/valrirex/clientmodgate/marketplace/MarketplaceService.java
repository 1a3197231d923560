/*
 * Searches the Modrinth and CurseForge mod marketplaces through a replaceable transport, downloads
 * a chosen mod archive, checks its size and hash, and writes a CMG rule file for it into a plugins
 * directory. Public calls such as browse and install validate their arguments first. They then
 * send JSON requests through the transport, parse the replies with MiniJson on the service
 * executor, and use typed to turn the outcome into a MarketplaceResult. The installs map merges
 * concurrent identical installs. The rule-writing and rule-renaming methods are synchronized on
 * this service and re-check for an existing or equivalent rule just before they write.
 * Construction also renames old mr_/cf_ rule files to readable names, and close blocks new
 * installs and cancels pending ones.
 */
package fr.valrirex.clientmodgate.marketplace;

import fr.valrirex.clientmodgate.config.cmg.CmgPluginCodec;
import fr.valrirex.clientmodgate.config.cmg.CmgPluginDefinition;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Implements AutoCloseable so that close can cancel pending installs and, when this service
 * created its own thread pool, shut that pool down.
 */
public final class MarketplaceService implements AutoCloseable {
    /**
     * Both base URIs end in a slash so that URI.resolve in apiUri appends the relative path; for
     * example "search" becomes …/v2/search instead of replacing the last path segment.
     */
    private static final URI MODRINTH_API = URI.create("https://api.modrinth.com/v2/");
    private static final URI CURSEFORGE_API = URI.create("https://api.curseforge.com/v1/");
    /**
     * Modrinth project IDs are exactly eight ASCII letters or digits, and letter case is kept.
     */
    private static final Pattern MODRINTH_PROJECT_ID = Pattern.compile("[A-Za-z0-9]{8}");
    /**
     * CurseForge project IDs are one to ten decimal digits, so a negative numeric ID from a reply
     * fails this pattern.
     */
    private static final Pattern CURSEFORGE_PROJECT_ID = Pattern.compile("[0-9]{1,10}");
    /**
     * Host names a CurseForge download address may use. trustedCurseDownloadUri checks them after
     * lowercasing the address host.
     */
    private static final Set<String> CURSEFORGE_DOWNLOAD_HOSTS = Set.of(
            "edge.forgecdn.net", "media.forgecdn.net", "mediafilez.forgecdn.net");
    /**
     * Ceiling on page × pageSize. With a page size of 20, page 499 (offset 9980) is the last page
     * browse accepts, and page 500 (offset 10000) is rejected.
     */
    private static final int MAX_RESULTS_OFFSET = 10_000;
    /**
     * Measured in UTF-16 chars after stripping surrounding whitespace.
     */
    private static final int MAX_SEARCH_QUERY_LENGTH = 100;

    /**
     * Replaced as a whole by reloadSettings. Request code reads it directly each time, so it needs
     * no lock.
     */
    private volatile MarketplaceSettings settings;
    private final Path settingsFile;
    private final Path pluginsDirectory;
    private final ExecutorService executor;
    /**
     * True only for the public constructor. close shuts the executor down only in that case, and
     * an injected executor is left running.
     */
    private final boolean ownsExecutor;
    /**
     * Replaced together with settings in reloadSettings so that the HTTP client uses the reloaded
     * settings.
     */
    private volatile MarketplaceTransport transport;
    private final CmgPluginCodec codec = new CmgPluginCodec();
    private final ModArchiveInspector inspector = new ModArchiveInspector();
    /**
     * Pending installs keyed by source, normalized project ID and loader filter. Concurrent
     * identical install calls get the same future, and each entry removes itself when its future
     * completes.
     */
    private final Map<InstallKey, CompletableFuture<MarketplaceResult<MarketplaceInstallResult>>> installs =
            new ConcurrentHashMap<>();
    /**
     * Set once by close. It is checked before an install starts and again by ensureOpenForCommit
     * just before a rule file is written.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Production constructor: it resolves the settings file under the normalized data directory,
     * loads or creates the settings, and starts a pool of three daemon threads that this service
     * owns.
     */
    public MarketplaceService(Path dataDirectory) throws IOException {
        Objects.requireNonNull(dataDirectory, "dataDirectory");
        Path normalized = dataDirectory.toAbsolutePath().normalize();
        this.settingsFile = MarketplaceSettings.prepareSettingsFile(normalized);
        this.settings = MarketplaceSettings.loadOrCreate(this.settingsFile);
        // Every later path check compares against this normalized absolute directory, so its form
        // must match the form of resolved rule paths.
        this.pluginsDirectory = normalized.resolve("plugins");
        this.executor = Executors.newFixedThreadPool(3, daemonThreads());
        this.ownsExecutor = true;
        this.transport = new HttpMarketplaceTransport(this.settings, this.executor);
        // Runs last because migration needs both pluginsDirectory and the loaded target Minecraft
        // version.
        migrateLegacyMarketplaceFileNames();
    }

    /**
     * Constructor for injected collaborators. With no settings file, reloadSettings always throws,
     * and close never shuts down the supplied executor.
     */
    MarketplaceService(
            MarketplaceSettings settings,
            Path pluginsDirectory,
            MarketplaceTransport transport,
            ExecutorService executor) {
        this.settings = Objects.requireNonNull(settings, "settings");
        this.settingsFile = null;
        this.pluginsDirectory = Objects.requireNonNull(pluginsDirectory, "pluginsDirectory")
                .toAbsolutePath()
                .normalize();
        this.transport = Objects.requireNonNull(transport, "transport");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.ownsExecutor = false;
        migrateLegacyMarketplaceFileNames();
    }

    public MarketplaceSettings settings() {
        return settings;
    }

    /**
     * Loads the file and builds the new transport before assigning either field. If load or
     * transport creation throws, the old settings and transport stay in use.
     */
    public synchronized MarketplaceSettings reloadSettings() throws IOException {
        if (this.settingsFile == null) {
            throw new IOException("This marketplace service has no reloadable settings file");
        }
        if (closed.get()) {
            throw new IOException("The marketplace service is closed");
        }
        MarketplaceSettings updated = MarketplaceSettings.load(this.settingsFile);
        MarketplaceTransport updatedTransport = new HttpMarketplaceTransport(updated, this.executor);
        this.settings = updated;
        this.transport = updatedTransport;
        return updated;
    }

    /**
     * Status of both sources, Modrinth first. Each entry reflects the closed flag and the current
     * settings at the moment of the call.
     */
    public List<MarketplaceSourceStatus> sources() {
        return List.of(sourceStatus(MarketplaceSource.MODRINTH), sourceStatus(MarketplaceSource.CURSEFORGE));
    }

    /**
     * Same as browsing with an empty query and no loader restriction.
     */
    public CompletableFuture<MarketplaceResult<MarketplacePage>> browse(MarketplaceSource source, int page) {
        return browse(source, page, "");
    }

    public CompletableFuture<MarketplaceResult<MarketplacePage>> browse(
            MarketplaceSource source,
            int page,
            String query) {
        return browse(source, page, query, MarketplaceLoaderFilter.ANY);
    }

    /**
     * Checks run in this order: source availability, page range, query validity. Each failure
     * comes back as an already completed failed result, and only a request that passes all of them
     * reaches the network.
     */
    public CompletableFuture<MarketplaceResult<MarketplacePage>> browse(
            MarketplaceSource source,
            int page,
            String query,
            MarketplaceLoaderFilter loader) {
        MarketplaceResult.Failure<MarketplacePage> unavailable = unavailable(source);
        if (unavailable != null) {
            return CompletableFuture.completedFuture(unavailable);
        }
        // The long cast keeps page × pageSize from overflowing int before the comparison.
        if (page < 0 || (long) page * settings.pageSize() >= MAX_RESULTS_OFFSET) {
            return CompletableFuture.completedFuture(MarketplaceResult.failure(
                    MarketplaceError.INVALID_REQUEST,
                    "This marketplace page is outside the supported range."));
        }
        final String normalizedQuery;
        try {
            normalizedQuery = normalizeSearchQuery(query);
        } catch (MarketplaceException e) {
            return CompletableFuture.completedFuture(MarketplaceResult.failure(e.error(), e.getMessage()));
        }
        // A null loader filter is treated as ANY, here and in install.
        MarketplaceLoaderFilter normalizedLoader = Objects.requireNonNullElse(loader, MarketplaceLoaderFilter.ANY);
        CompletableFuture<MarketplacePage> request = switch (source) {
            case MODRINTH -> browseModrinth(page, normalizedQuery, normalizedLoader);
            case CURSEFORGE -> browseCurseForge(page, normalizedQuery, normalizedLoader);
        };
        // typed turns exceptions from the transport or the parsers into failure results, so the
        // returned future itself never completes exceptionally for those errors.
        return typed(request, "Marketplace page loaded.");
    }

    public synchronized CompletableFuture<MarketplaceResult<MarketplaceInstallResult>> install(
            MarketplaceSource source,
            String projectId) {
        return install(source, projectId, MarketplaceLoaderFilter.ANY);
    }

    /**
     * Runs the same availability and ID checks as browse, then either joins a pending identical
     * install or starts a new one. Because the loader is part of the key, the same project
     * requested with FABRIC and with ANY runs twice; installAnalyzedRule later lets only one of
     * them write a rule.
     */
    public synchronized CompletableFuture<MarketplaceResult<MarketplaceInstallResult>> install(
            MarketplaceSource source,
            String projectId,
            MarketplaceLoaderFilter loader) {
        MarketplaceResult.Failure<MarketplaceInstallResult> unavailable = unavailable(source);
        if (unavailable != null) {
            return CompletableFuture.completedFuture(unavailable);
        }
        final String normalized;
        try {
            // The stripped ID is used from here on, so " AbCd1234 " and "AbCd1234" share one key
            // and one rule ID.
            normalized = validateProjectId(source, projectId);
        } catch (MarketplaceException e) {
            return CompletableFuture.completedFuture(MarketplaceResult.failure(e.error(), e.getMessage()));
        }
        // sourceStatus already reports a closed service as disabled. Checking again here, inside
        // this synchronized method, keeps a new future out of the map once close has begun.
        if (closed.get()) {
            return CompletableFuture.completedFuture(MarketplaceResult.failure(
                    MarketplaceError.DISABLED,
                    "The marketplace service is shutting down."));
        }
        MarketplaceLoaderFilter normalizedLoader = Objects.requireNonNullElse(loader, MarketplaceLoaderFilter.ANY);
        InstallKey key = new InstallKey(source, normalized, normalizedLoader);
        // startInstall can return a future that is already complete (when a rule already exists).
        // In that case the whenComplete below runs at once and removes the entry again.
        CompletableFuture<MarketplaceResult<MarketplaceInstallResult>> future = installs.computeIfAbsent(
                key,
                ignored -> startInstall(source, normalized, normalizedLoader));
        // The two-argument remove deletes the entry only if it still maps to this exact future, so
        // a later install registered under the same key is not dropped.
        future.whenComplete((result, error) -> installs.remove(key, future));
        return future;
    }

    @Override
    public synchronized void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Callers waiting on these futures see them complete as cancelled. The map is then cleared
        // so that late whenComplete removals find nothing.
        installs.values().forEach(future -> future.cancel(true));
        installs.clear();
        if (ownsExecutor) {
            executor.shutdownNow();
        }
    }

    /**
     * A closed service reports every source as unavailable. Otherwise the status text comes from
     * the settings, and an empty reason marks an enabled source.
     */
    private MarketplaceSourceStatus sourceStatus(MarketplaceSource source) {
        if (closed.get()) {
            return new MarketplaceSourceStatus(source, false, "Marketplace service is closed.");
        }
        return switch (source) {
            case MODRINTH -> settings.modrinthEnabled()
                    ? new MarketplaceSourceStatus(source, true, "")
                    : new MarketplaceSourceStatus(source, false, "Disabled in marketplaces.yml.");
            // CurseForge is usable only when it is enabled and the API key is non-blank. A
            // disabled source is reported before a missing key.
            case CURSEFORGE -> !settings.curseForgeEnabled()
                    ? new MarketplaceSourceStatus(source, false, "Disabled in marketplaces.yml.")
                    : settings.curseForgeApiKey().isBlank()
                            ? new MarketplaceSourceStatus(
                                    source, false, "CurseForge API key is not configured.")
                            : new MarketplaceSourceStatus(source, true, "");
        };
    }

    /**
     * Returns null when the source can be used, and otherwise a failure typed to the caller's
     * result type. A null source is reported as INVALID_REQUEST rather than DISABLED.
     */
    private <T> MarketplaceResult.Failure<T> unavailable(MarketplaceSource source) {
        if (source == null) {
            return MarketplaceResult.failure(MarketplaceError.INVALID_REQUEST, "Marketplace source is missing.");
        }
        MarketplaceSourceStatus status = sourceStatus(source);
        return status.enabled()
                ? null
                : MarketplaceResult.failure(MarketplaceError.DISABLED, status.unavailableReason());
    }

    /**
     * Builds three facet groups (mod project type, the target version, and loader categories) and
     * sorts the hits by downloads. With the FABRIC filter and target version v, facets is
     * [["project_type:mod"],["versions:v"],["categories:fabric"]].
     */
    private CompletableFuture<MarketplacePage> browseModrinth(
            int page,
            String query,
            MarketplaceLoaderFilter loader) {
        // browse has already limited page × pageSize to below MAX_RESULTS_OFFSET, so this int
        // product cannot overflow.
        int offset = page * settings.pageSize();
        String loaderFacet = switch (loader) {
            case ANY -> "[\"categories:fabric\",\"categories:neoforge\"]";
            case FABRIC -> "[\"categories:fabric\"]";
            case NEOFORGE -> "[\"categories:neoforge\"]";
        };
        // The version string is inserted inside a JSON string literal, so escapeJson escapes
        // backslashes and quotes that would otherwise end the literal early.
        String facets = "[[\"project_type:mod\"],[\"versions:"
                + escapeJson(settings.targetMinecraftVersion())
                + "\"]," + loaderFacet + "]";
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("facets", facets);
        parameters.put("index", "downloads");
        parameters.put("offset", Integer.toString(offset));
        parameters.put("limit", Integer.toString(settings.pageSize()));
        // A blank query is left out entirely instead of being sent empty.
        if (!query.isBlank()) {
            parameters.put("query", query);
        }
        URI uri = apiUri(MODRINTH_API, "search", parameters);
        // Parsing runs on this service's executor. Parsing also calls isInstalled for each hit,
        // which reads the plugins directory.
        return transport.getJson(uri, Map.of()).thenApplyAsync(
                json -> parseModrinthPage(json, page, query, loader), executor);
    }

    /**
     * ANY sends both loaders as a list in modLoaderTypes, while a single filter sends the numeric
     * modLoaderType code. These are the same codes 4 and 6 that selectCurseForgeFile passes to
     * curseFiles for the Fabric and NeoForge lists.
     */
    private CompletableFuture<MarketplacePage> browseCurseForge(
            int page,
            String query,
            MarketplaceLoaderFilter loader) {
        int offset = page * settings.pageSize();
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("gameId", Integer.toString(settings.curseForgeGameId()));
        parameters.put("classId", Integer.toString(settings.curseForgeClassId()));
        parameters.put("gameVersion", settings.targetMinecraftVersion());
        parameters.put("sortField", "6"); // Sort by total downloads.
        parameters.put("sortOrder", "desc");
        // CurseForge takes the item offset in "index", which is page × pageSize, the same offset
        // Modrinth receives as "offset".
        parameters.put("index", Integer.toString(offset));
        parameters.put("pageSize", Integer.toString(settings.pageSize()));
        switch (loader) {
            case ANY -> parameters.put("modLoaderTypes", "[Fabric,NeoForge]");
            case FABRIC -> parameters.put("modLoaderType", "4");
            case NEOFORGE -> parameters.put("modLoaderType", "6");
        }
        if (!query.isBlank()) {
            parameters.put("searchFilter", query);
        }
        URI uri = apiUri(CURSEFORGE_API, "mods/search", parameters);
        // Every CurseForge call carries the API key header from the current settings.
        return transport.getJson(uri, curseHeaders())
                .thenApplyAsync(json -> parseCurseForgePage(json, page, query, loader), executor);
    }

    /**
     * Steps: return at once if a rule for this project exists, pick a remote file, download it
     * with a timeout and the expected size, verify and inspect the archive, then commit the rule
     * under the service lock. Any MarketplaceException in the chain is wrapped in a
     * CompletionException so that typed can unwrap it into a failure result.
     */
    private CompletableFuture<MarketplaceResult<MarketplaceInstallResult>> startInstall(
            MarketplaceSource source,
            String projectId,
            MarketplaceLoaderFilter loader) {
        // This check avoids any network traffic for a project that is already installed. The check
        // is repeated under the lock before writing.
        Optional<MarketplaceInstallResult> installed = existingRule(source, projectId);
        if (installed.isPresent()) {
            return CompletableFuture.completedFuture(
                    MarketplaceResult.success(installed.get(), installed.get().message()));
        }
        CompletableFuture<RemoteFile> selected = switch (source) {
            case MODRINTH -> selectModrinthFile(projectId, loader);
            case CURSEFORGE -> selectCurseForgeFile(projectId, loader);
        };
        // Only CurseForge downloads get the API key header. The metadata size is passed along, and
        // 0 stands for an unknown size.
        CompletableFuture<MarketplaceInstallResult> installedFuture = selected.thenCompose(file ->
                transport.download(
                        file.url(),
                        source == MarketplaceSource.CURSEFORGE ? curseHeaders() : Map.of(),
                        Duration.ofSeconds(settings.downloadTimeoutSeconds()),
                        file.size())
                        .thenApplyAsync(download -> {
                            // Declared outside the try so that the analysis is still available
                            // after the downloaded archive has been closed.
                            ModArchiveInspector.ArchiveAnalysis analysis;
                            // Inspect the verified temporary archive before taking the install lock.
                            // The lock is then held only for the final, folder-wide conflict check.
                            try (MarketplaceTransport.DownloadedArchive downloaded = download) {
                                verifyDownload(downloaded, file);
                                analysis = inspector.analyze(downloaded.path(), settings);
                            } catch (MarketplaceException e) {
                                // Wrapped because this lambda cannot throw checked exceptions.
                                // unwrap in typed later recovers the MarketplaceException.
                                throw new CompletionException(e);
                            } catch (IOException e) {
                                // Any IOException from this block, including one thrown while
                                // closing the archive, is reported as a STORAGE failure.
                                throw new CompletionException(new MarketplaceException(
                                        MarketplaceError.STORAGE,
                                        "The temporary download could not be removed.",
                                        e));
                            }
                            // This call happens after the archive is closed, so no download is
                            // held open while waiting for the service lock.
                            try {
                                return installAnalyzedRule(source, projectId, analysis);
                            } catch (MarketplaceException e) {
                                throw new CompletionException(e);
                            }
                        }, executor));
        return typed(installedFuture, "The mod rule was installed and enabled.");
    }

    /**
     * Runs under the service lock. It checks, in order, that the service is still open, whether a
     * rule for this project exists, and whether any rule's ID or alias equals one of the archive's
     * mod IDs; only when all three checks find nothing does it write a new rule.
     */
    private synchronized MarketplaceInstallResult installAnalyzedRule(
            MarketplaceSource source,
            String projectId,
            ModArchiveInspector.ArchiveAnalysis analysis) throws MarketplaceException {
        ensureOpenForCommit();
        Optional<MarketplaceInstallResult> projectRule = existingRule(source, projectId);
        if (projectRule.isPresent()) {
            return projectRule.get();
        }

        // Matching here uses exact string equality only. The looser name and translation-key
        // matching happens later in equivalentRule.
        Optional<InstalledRule> sameIdentity = equivalentIdentityRule(analysis.modIds());
        if (sameIdentity.isPresent()) {
            // Passing null as the inspection makes the result report the rule's own mod ID and the
            // label "Existing rule".
            return existingInstallation(source, projectId, sameIdentity.get(), null);
        }
        return installRule(source, projectId, analysis.requireInspection());
    }

    /**
     * Asks for the project's versions filtered to the chosen loaders and the target Minecraft
     * version, without changelogs. With the NEOFORGE filter, loaders is ["neoforge"].
     */
    private CompletableFuture<RemoteFile> selectModrinthFile(String projectId, MarketplaceLoaderFilter loader) {
        String loaders = switch (loader) {
            case ANY -> "[\"fabric\",\"neoforge\"]";
            case FABRIC -> "[\"fabric\"]";
            case NEOFORGE -> "[\"neoforge\"]";
        };
        String versions = "[\"" + escapeJson(settings.targetMinecraftVersion()) + "\"]";
        // projectId has already been checked by validateProjectId, so it contains only letters and
        // digits and can be placed directly in the path.
        URI uri = apiUri(MODRINTH_API, "project/" + projectId + "/version", Map.of(
                "loaders", loaders,
                "game_versions", versions,
                "include_changelog", "false"));
        return transport.getJson(uri, Map.of()).thenApplyAsync(this::parseModrinthFile, executor);
    }

    /**
     * Requests the Fabric and NeoForge file lists in parallel; a loader excluded by the filter
     * gets an empty list without a request. The available file with the latest publish time is
     * chosen, and when its listing has no download address, one more request fetches that address.
     */
    private CompletableFuture<RemoteFile> selectCurseForgeFile(
            String projectId,
            MarketplaceLoaderFilter loader) {
        CompletableFuture<List<CurseFile>> fabric = loader == MarketplaceLoaderFilter.NEOFORGE
                ? CompletableFuture.completedFuture(List.of())
                : curseFiles(projectId, 4);
        CompletableFuture<List<CurseFile>> neoForge = loader == MarketplaceLoaderFilter.FABRIC
                ? CompletableFuture.completedFuture(List.of())
                : curseFiles(projectId, 6);
        // Files are merged by ID, so a file listed for both loaders appears only once. The
        // NeoForge entry replaces the Fabric one because it is added second.
        return fabric.thenCombineAsync(neoForge, (first, second) -> {
                    Map<Long, CurseFile> files = new LinkedHashMap<>();
                    first.forEach(file -> files.put(file.id(), file));
                    second.forEach(file -> files.put(file.id(), file));
                    // Ties on publish time go to the larger file ID. Files with an unparseable
                    // date count as published at the epoch, so dated files win over them.
                    CurseFile selected = files.values().stream()
                            .filter(CurseFile::available)
                            .max(Comparator.comparing(CurseFile::published).thenComparingLong(CurseFile::id))
                            .orElseThrow(() -> new CompletionException(new MarketplaceException(
                                    MarketplaceError.NO_COMPATIBLE_FILE,
                                    "No compatible Fabric or NeoForge file is available for this project.")));
                    // The lambda returns a future in both branches so that the optional
                    // download-address request can be chained. thenCompose(value -> value) below
                    // then flattens the nested future.
                    if (selected.url() != null) {
                        return CompletableFuture.completedFuture(selected.remoteFile());
                    }
                    URI endpoint = apiUri(
                            CURSEFORGE_API,
                            "mods/" + projectId + "/files/" + selected.id() + "/download-url",
                            Map.of());
                    return transport.getJson(endpoint, curseHeaders())
                            .thenApplyAsync(json -> selected.withUrl(parseCurseDownloadUrl(json)).remoteFile(), executor);
                }, executor)
                .thenCompose(value -> value);
    }

    /**
     * Only the first 50 files per loader are requested, so older files beyond that page are never
     * considered.
     */
    private CompletableFuture<List<CurseFile>> curseFiles(String projectId, int loaderType) {
        URI uri = apiUri(CURSEFORGE_API, "mods/" + projectId + "/files", Map.of(
                "gameVersion", settings.targetMinecraftVersion(),
                "modLoaderType", Integer.toString(loaderType),
                "pageSize", "50"));
        return transport.getJson(uri, curseHeaders()).thenApplyAsync(this::parseCurseFiles, executor);
    }

    /**
     * A hit with a malformed project ID, or without a title or download count, fails the whole
     * page. Titles are cut to 128 chars and descriptions to 512.
     */
    private MarketplacePage parseModrinthPage(
            String json,
            int page,
            String query,
            MarketplaceLoaderFilter loader) {
        try {
            Map<String, Object> root = MiniJson.object(MiniJson.parse(json), "response");
            List<Object> hits = MiniJson.array(root.get("hits"), "hits");
            long total = MiniJson.longValue(root.get("total_hits"), "total_hits");
            List<MarketplaceProject> projects = new ArrayList<>();
            for (Object value : hits) {
                Map<String, Object> hit = MiniJson.object(value, "hit");
                String id = MiniJson.string(hit.get("project_id"), "project_id");
                // The returned ID is ignored; the call only rejects an ID that does not fit the
                // Modrinth pattern.
                validateProjectId(MarketplaceSource.MODRINTH, id);
                projects.add(new MarketplaceProject(
                        id,
                        limited(MiniJson.string(hit.get("title"), "title"), 128),
                        limited(MiniJson.optionalString(hit.get("description"), ""), 512),
                        MiniJson.longValue(hit.get("downloads"), "downloads"),
                        MarketplaceSource.MODRINTH,
                        isInstalled(MarketplaceSource.MODRINTH, id)));
            }
            // hasMore is true only while the next offset is below both the reported total and
            // MAX_RESULTS_OFFSET. With pageSize 20, page 2 and total 61, the next offset is 60, so
            // there is one more page; with total 60 there is not.
            long nextOffset = (page + 1L) * settings.pageSize();
            return new MarketplacePage(
                    MarketplaceSource.MODRINTH,
                    page,
                    query,
                    loader,
                    nextOffset < total && nextOffset < MAX_RESULTS_OFFSET,
                    projects);
        } catch (MarketplaceException | IllegalArgumentException e) {
            // Malformed JSON and shape errors both become REMOTE_RESPONSE failures, and the
            // low-level exception is kept as the cause.
            throw new CompletionException(remoteResponse("Modrinth returned an invalid project list.", e));
        }
    }

    /**
     * Same shape as the Modrinth parser, but the total comes from pagination.totalCount and the
     * numeric mod ID is turned into text before it is checked against the digit pattern.
     */
    private MarketplacePage parseCurseForgePage(
            String json,
            int page,
            String query,
            MarketplaceLoaderFilter loader) {
        try {
            Map<String, Object> root = MiniJson.object(MiniJson.parse(json), "response");
            List<Object> data = MiniJson.array(root.get("data"), "data");
            Map<String, Object> pagination = MiniJson.object(root.get("pagination"), "pagination");
            long total = MiniJson.longValue(pagination.get("totalCount"), "pagination.totalCount");
            List<MarketplaceProject> projects = new ArrayList<>();
            for (Object value : data) {
                Map<String, Object> item = MiniJson.object(value, "mod");
                String id = Long.toString(MiniJson.longValue(item.get("id"), "id"));
                validateProjectId(MarketplaceSource.CURSEFORGE, id);
                projects.add(new MarketplaceProject(
                        id,
                        limited(MiniJson.string(item.get("name"), "name"), 128),
                        limited(MiniJson.optionalString(item.get("summary"), ""), 512),
                        MiniJson.longValue(item.get("downloadCount"), "downloadCount"),
                        MarketplaceSource.CURSEFORGE,
                        isInstalled(MarketplaceSource.CURSEFORGE, id)));
            }
            long nextOffset = (page + 1L) * settings.pageSize();
            return new MarketplacePage(
                    MarketplaceSource.CURSEFORGE,
                    page,
                    query,
                    loader,
                    nextOffset < total && nextOffset < MAX_RESULTS_OFFSET,
                    projects);
        } catch (MarketplaceException | IllegalArgumentException e) {
            throw new CompletionException(remoteResponse("CurseForge returned an invalid project list.", e));
        }
    }

    /**
     * Versions are tried newest first. Within a version the primary file is tried first, and the
     * first file whose name passes archiveName is returned, together with its hash and a download
     * address that has passed trustedUri.
     */
    private RemoteFile parseModrinthFile(String json) {
        try {
            // MiniJson.object throws a checked exception inside these stream lambdas, so it is
            // wrapped in a CompletionException. The catches below do not catch that type, so it
            // propagates unchanged to typed.
            List<Map<String, Object>> versions = MiniJson.array(MiniJson.parse(json), "versions").stream()
                    .map(value -> {
                        try {
                            return MiniJson.object(value, "version");
                        } catch (MarketplaceException e) {
                            throw new CompletionException(e);
                        }
                    })
                    .sorted(Comparator.comparing(
                            (Map<String, Object> version) -> parseInstant(
                                    MiniJson.optionalString(version.get("date_published"), "")))
                            .reversed())
                    .toList();
            for (Map<String, Object> version : versions) {
                List<Object> files = MiniJson.array(version.get("files"), "version.files");
                List<Map<String, Object>> ordered = files.stream()
                        .map(value -> {
                            try {
                                return MiniJson.object(value, "file");
                            } catch (MarketplaceException e) {
                                throw new CompletionException(e);
                            }
                        })
                        .sorted(Comparator.comparing(file -> !MiniJson.bool(file.get("primary"), false)))
                        .toList();
                for (Map<String, Object> file : ordered) {
                    String filename = MiniJson.string(file.get("filename"), "filename");
                    if (!archiveName(filename)) {
                        continue;
                    }
                    Map<String, Object> hashes = MiniJson.object(file.get("hashes"), "hashes");
                    // modrinthHash throws when neither hash is usable, which ends the search at
                    // this file rather than moving on to the next file.
                    HashSpec hash = modrinthHash(hashes);
                    return new RemoteFile(
                            trustedUri(MiniJson.string(file.get("url"), "url")),
                            Math.max(0L, MiniJson.longValue(file.get("size"), "size")),
                            filename,
                            hash);
                }
            }
            throw new MarketplaceException(MarketplaceError.NO_COMPATIBLE_FILE,
                    "No compatible downloadable mod file is available for this project.");
        } catch (MarketplaceException e) {
            throw new CompletionException(e);
        } catch (IllegalArgumentException e) {
            throw new CompletionException(
                    remoteResponse("Modrinth returned invalid file metadata.", e));
        }
    }

    /**
     * Keeps only files whose names pass archiveName and records each file's hash, publish time and
     * availability. A listing with no download address gets a null url, which selectCurseForgeFile
     * fills in later.
     */
    private List<CurseFile> parseCurseFiles(String json) {
        try {
            Map<String, Object> root = MiniJson.object(MiniJson.parse(json), "response");
            List<Object> data = MiniJson.array(root.get("data"), "data");
            List<CurseFile> result = new ArrayList<>();
            for (Object value : data) {
                Map<String, Object> file = MiniJson.object(value, "file");
                String filename = MiniJson.string(file.get("fileName"), "fileName");
                if (!archiveName(filename)) {
                    continue;
                }
                long id = MiniJson.longValue(file.get("id"), "id");
                String rawUrl = MiniJson.optionalString(file.get("downloadUrl"), "");
                // A non-blank address must pass the https and host checks here, or the whole list
                // fails as a remote response error.
                URI url = rawUrl.isBlank() ? null : trustedCurseDownloadUri(rawUrl);
                HashSpec hash = curseHash(file.get("hashes"));
                result.add(new CurseFile(
                        id,
                        url,
                        Math.max(0L, MiniJson.longValue(file.get("fileLength"), "fileLength")),
                        filename,
                        hash,
                        parseInstant(MiniJson.optionalString(file.get("fileDate"), "")),
                        MiniJson.bool(file.get("isAvailable"), true)));
            }
            return result;
        } catch (MarketplaceException | IllegalArgumentException e) {
            throw new CompletionException(remoteResponse("CurseForge returned invalid file metadata.", e));
        }
    }

    /**
     * The download-url endpoint returns the address as the "data" string, and that address must
     * pass the same host check as addresses in file listings.
     */
    private URI parseCurseDownloadUrl(String json) {
        try {
            Map<String, Object> root = MiniJson.object(MiniJson.parse(json), "response");
            return trustedCurseDownloadUri(MiniJson.string(root.get("data"), "data"));
        } catch (MarketplaceException | IllegalArgumentException e) {
            throw new CompletionException(remoteResponse("CurseForge returned an invalid download address.", e));
        }
    }

    /**
     * Writes a new rule file for the inspected archive under the service lock, unless the project
     * or an equivalent mod already has a rule. The file is written to a temporary file in the
     * plugins directory and then moved into place, so a reader never sees a partly written .cmg
     * file.
     */
    private synchronized MarketplaceInstallResult installRule(
            MarketplaceSource source,
            String projectId,
            ModArchiveInspection inspection) throws MarketplaceException {
        // Checked again here because installRule can also be reached without installAnalyzedRule,
        // and time may have passed since that method's check.
        ensureOpenForCommit();
        try {
            ensurePluginsDirectory();
        } catch (IOException e) {
            throw new MarketplaceException(
                    MarketplaceError.STORAGE,
                    "The CMG plugin directory could not be prepared.",
                    e);
        }
        // Repeated inside the lock because another install may have written this project's rule
        // since startInstall checked.
        Optional<MarketplaceInstallResult> projectRule = existingRule(source, projectId);
        if (projectRule.isPresent()) {
            return projectRule.get();
        }

        Optional<InstalledRule> equivalent = equivalentRule(inspection);
        if (equivalent.isPresent()) {
            return existingInstallation(source, projectId, equivalent.get(), inspection);
        }
        // The rule ID depends only on source and project ID, while the file name comes from the
        // mod's display name; existingRule looks rules up by this ID, not by file name.
        String ruleId = ruleId(source, projectId);
        CmgPluginDefinition definition = new CmgPluginDefinition(
                ruleId,
                limited(inspection.displayName(), 256),
                settings.targetMinecraftVersion(),
                true,
                true,
                inspection.probeType(),
                inspection.translationKey(),
                List.of(inspection.modId()),
                List.of(),
                List.of());
        // Normalizing and then checking that the parent is exactly the plugins directory keeps the
        // rule file from being placed in any other directory.
        Path destination = readableDestination(source, projectId, inspection).normalize();
        if (!destination.getParent().equals(pluginsDirectory)) {
            throw new MarketplaceException(MarketplaceError.STORAGE, "Invalid CMG destination path.");
        }
        try {
            // A file may appear at the chosen name between readableDestination and this check. In
            // that case the write goes ahead only if it turns out to be this project's own rule;
            // otherwise it fails with FILE_CONFLICT.
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                return existingRule(source, projectId).orElseThrow(() -> new MarketplaceException(
                        MarketplaceError.FILE_CONFLICT,
                        "A different file already uses this readable mod name."));
            }
            String destinationName = destination.getFileName().toString();
            // The codec receives the destination file name along with the definition, so the file
            // name is part of the encoded bytes and the temporary file cannot simply be renamed
            // afterwards.
            byte[] encoded = codec.encode(definition, destinationName);
            // The temporary file is created in the same directory so that the move stays on one
            // file system and can be atomic.
            Path temporary = Files.createTempFile(pluginsDirectory, ".cmg-install-", ".tmp");
            try {
                Files.write(temporary, encoded);
                try {
                    Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    // The fallback is a plain move without REPLACE_EXISTING, so it too fails with
                    // FileAlreadyExistsException instead of overwriting a file.
                    Files.move(temporary, destination);
                }
            } catch (FileAlreadyExistsException e) {
                Optional<MarketplaceInstallResult> concurrentlyInstalled = existingRule(source, projectId);
                if (concurrentlyInstalled.isPresent()) {
                    return concurrentlyInstalled.get();
                }
                Optional<InstalledRule> concurrentEquivalent = equivalentRule(inspection);
                if (concurrentEquivalent.isPresent()) {
                    return existingInstallation(source, projectId, concurrentEquivalent.get(), inspection);
                }
                throw new MarketplaceException(
                        MarketplaceError.FILE_CONFLICT,
                        "A different file already uses this readable mod name.",
                        e);
            } finally {
                // After a successful move the temporary path no longer exists, so this only
                // removes leftovers after a failure.
                Files.deleteIfExists(temporary);
            }
            // The flag is true here and false for existing rules reported by existingInstallation,
            // which lets callers tell a new install from an existing one.
            return new MarketplaceInstallResult(
                    source,
                    projectId,
                    ruleId,
                    inspection.modId(),
                    definition.displayName(),
                    inspection.loader(),
                    destination,
                    true,
                    "Installed and set to blocked.");
        } catch (MarketplaceException e) {
            // Rethrown as is so that it keeps its own error code instead of being turned into
            // STORAGE by the next catch.
            throw e;
        } catch (IOException | IllegalArgumentException e) {
            throw new MarketplaceException(MarketplaceError.STORAGE, "The generated CMG rule could not be saved.", e);
        }
    }

    /**
     * Also fails when the current thread has been interrupted, which happens to pool threads when
     * close calls shutdownNow on an owned executor.
     */
    private void ensureOpenForCommit() throws MarketplaceException {
        if (closed.get() || Thread.currentThread().isInterrupted()) {
            throw new MarketplaceException(
                    MarketplaceError.DISABLED,
                    "The marketplace service is shutting down.");
        }
    }

    /**
     * Looks up the current rule ID first and then the old lowercase ID. For Modrinth project
     * "AbCd1234", the rule ID is mr_4162436431323334 and the old ID is mr_abcd1234.
     */
    private Optional<MarketplaceInstallResult> existingRule(MarketplaceSource source, String projectId) {
        String ruleId = ruleId(source, projectId);
        List<InstalledRule> rules = installedRules();
        Optional<InstalledRule> exact = rules.stream()
                .filter(rule -> rule.definition().id().equals(ruleId))
                .findFirst();
        if (exact.isPresent()) {
            return exact.map(rule -> existingInstallation(source, projectId, rule, null));
        }
        String legacyId = legacyRuleId(source, projectId);
        // CurseForge IDs are digits only, so both forms are the same and the second scan would
        // find nothing new.
        if (legacyId.equals(ruleId)) {
            return Optional.empty();
        }
        return rules.stream()
                .filter(rule -> rule.definition().id().equals(legacyId))
                .findFirst()
                .map(rule -> existingInstallation(source, projectId, rule, null));
    }

    /**
     * Matches a rule whose ID or any alias equals one of the archive's mod IDs exactly and
     * case-sensitively, and returns the first such rule in file-name order.
     */
    private Optional<InstalledRule> equivalentIdentityRule(List<String> archiveIds) {
        Set<String> exactIds = Set.copyOf(archiveIds);
        return installedRules().stream()
                .filter(installed -> {
                    CmgPluginDefinition definition = installed.definition();
                    return exactIds.contains(definition.id())
                            || definition.aliases().stream().anyMatch(exactIds::contains);
                })
                .findFirst();
    }

    /**
     * Because && binds tighter than ||, a rule matches on an ID, an alias or the same translation
     * key alone. A matching normalized display name counts only when the rule's translation key
     * also contains one of the archive's IDs as a dot-separated part.
     */
    private Optional<InstalledRule> equivalentRule(ModArchiveInspection inspection) {
        Set<String> archiveIds = new LinkedHashSet<>(inspection.aliases());
        archiveIds.add(inspection.modId());
        String normalizedName = normalizedModName(inspection.displayName());
        return installedRules().stream()
                .filter(installed -> {
                    CmgPluginDefinition definition = installed.definition();
                    boolean idMatch = archiveIds.contains(definition.id());
                    boolean aliasMatch = definition.aliases().stream().anyMatch(archiveIds::contains);
                    boolean keyMatch = definition.translationKey().equals(inspection.translationKey());
                    boolean nameMatch = normalizedName.equals(normalizedModName(definition.displayName()));
                    boolean namespaceMatch = archiveIds.stream()
                            .anyMatch(modId -> containsNamespaceToken(definition.translationKey(), modId));
                    return idMatch || aliasMatch || keyMatch || nameMatch && namespaceMatch;
                })
                .findFirst();
    }

    /**
     * With an inspection, the reported mod ID and loader come from the archive. Without one, the
     * mod ID is the rule's first alias (or its ID when it has no aliases) and the loader label is
     * "Existing rule".
     */
    private MarketplaceInstallResult existingInstallation(
            MarketplaceSource source,
            String projectId,
            InstalledRule installed,
            ModArchiveInspection inspection) {
        CmgPluginDefinition definition = installed.definition();
        String modId = inspection != null
                ? inspection.modId()
                : definition.aliases().isEmpty() ? definition.id() : definition.aliases().getFirst();
        return new MarketplaceInstallResult(
                source,
                projectId,
                definition.id(),
                modId,
                definition.displayName(),
                inspection == null ? "Existing rule" : inspection.loader(),
                installed.path(),
                false,
                "This mod is already installed.");
    }

    /**
     * Reads every regular, non-link .cmg file (suffix in any letter case) in file-name order and
     * keeps those for the current target Minecraft version. Files that cannot be read or decoded
     * are skipped without notice, and a missing, linked or unlistable directory gives an empty
     * list.
     */
    private List<InstalledRule> installedRules() {
        if (!Files.isDirectory(pluginsDirectory, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(pluginsDirectory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(pluginsDirectory)) {
            return files
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".cmg"))
                    .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> !Files.isSymbolicLink(path))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .map(path -> {
                        try {
                            CmgPluginDefinition definition = codec.read(path);
                            if (!definition.targetMinecraftVersion().equals(settings.targetMinecraftVersion())) {
                                return null;
                            }
                            // Paths are stored absolute and normalized so that migration can
                            // compare them with a legacy file's path.
                            return new InstalledRule(path.toAbsolutePath().normalize(), definition);
                        } catch (IOException | IllegalArgumentException e) {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Uses a file stem made from the display name, or from the mod ID when the name has no usable
     * letters or digits.
     */
    private Path readableDestination(
            MarketplaceSource source,
            String projectId,
            ModArchiveInspection inspection) throws MarketplaceException {
        String base = readableStem(inspection.displayName(), inspection.modId());
        return readableDestination(source, projectId, base);
    }

    /**
     * Candidates are tried in order: base, base-source, base-source-projectid, then
     * base-source-projectid-2 up to -999. For base "cafe-tools" and Modrinth project AbCd1234 the
     * third candidate is cafe-tools-modrinth-abcd1234.cmg; if all 1001 names are taken,
     * FILE_CONFLICT is thrown.
     */
    private Path readableDestination(MarketplaceSource source, String projectId, String base)
            throws MarketplaceException {
        List<String> suffixes = List.of(
                "",
                "-" + source.name().toLowerCase(Locale.ROOT),
                "-" + source.name().toLowerCase(Locale.ROOT) + "-" + projectId.toLowerCase(Locale.ROOT));
        for (String suffix : suffixes) {
            Path candidate = pluginsDirectory.resolve(stemWithSuffix(base, suffix) + ".cmg").normalize();
            if (!Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
                return candidate;
            }
        }
        for (int counter = 2; counter <= 999; counter++) {
            String suffix = "-" + source.name().toLowerCase(Locale.ROOT)
                    + "-" + projectId.toLowerCase(Locale.ROOT)
                    + "-" + counter;
            Path candidate = pluginsDirectory.resolve(stemWithSuffix(base, suffix) + ".cmg").normalize();
            if (!Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
                return candidate;
            }
        }
        throw new MarketplaceException(
                MarketplaceError.FILE_CONFLICT,
                "No unique readable CMG file name is available for this mod.");
    }

    /**
     * Collects the matching legacy files into a list, sorted by name, before renaming any of them,
     * so new files created during migration do not affect the directory listing being read. A
     * missing or linked directory, or a listing error, skips migration.
     */
    private synchronized void migrateLegacyMarketplaceFileNames() {
        if (!Files.isDirectory(pluginsDirectory, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(pluginsDirectory)) {
            return;
        }
        List<Path> legacyFiles;
        try (Stream<Path> files = Files.list(pluginsDirectory)) {
            legacyFiles = files
                    .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> !Files.isSymbolicLink(path))
                    .filter(path -> legacyOrigin(path.getFileName().toString()).isPresent())
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        } catch (IOException e) {
            return;
        }

        for (Path legacy : legacyFiles) {
            migrateLegacyMarketplaceFile(legacy);
        }
    }

    /**
     * Renames one legacy-named rule to a readable name by writing a copy under the new name,
     * reading it back, and only then deleting the legacy file. Any failure is swallowed; if the
     * new copy was already moved into place and the legacy file still exists, the copy is removed
     * so that exactly one file holds the rule.
     */
    private void migrateLegacyMarketplaceFile(Path legacy) {
        Path temporary = null;
        Path destination = null;
        boolean createdDestination = false;
        try {
            LegacyOrigin origin = legacyOrigin(legacy.getFileName().toString()).orElseThrow();
            CmgPluginDefinition definition = codec.read(legacy);
            // Only files whose content ID matches the ID implied by the file name, and whose
            // version matches the target version, are migrated; other files are left untouched.
            if (!definition.id().equals(legacyRuleId(origin.source(), origin.projectId()))
                    || !definition.targetMinecraftVersion().equals(settings.targetMinecraftVersion())) {
                return;
            }
            // Another file with the same rule ID means the rule was already copied. The legacy
            // file is deleted only when its definition is identical to that copy; if the two
            // differ, both files are kept.
            Optional<InstalledRule> replacement = installedRules().stream()
                    .filter(installed -> !installed.path().equals(legacy.toAbsolutePath().normalize()))
                    .filter(installed -> installed.definition().id().equals(definition.id()))
                    .findFirst();
            if (replacement.isPresent()) {
                if (replacement.get().definition().equals(definition)) {
                    Files.delete(legacy);
                }
                return;
            }
            // When the display name yields no usable stem, the first alias is used, or the project
            // ID when there are no aliases.
            String fallback = definition.aliases().isEmpty()
                    ? origin.projectId()
                    : definition.aliases().getFirst();
            String base = readableStem(definition.displayName(), fallback);
            destination = readableDestination(origin.source(), origin.projectId(), base);
            byte[] encoded = codec.encode(definition, destination.getFileName().toString());
            temporary = Files.createTempFile(pluginsDirectory, ".cmg-migrate-", ".tmp");
            Files.write(temporary, encoded);
            try {
                Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, destination);
            }
            // Clearing temporary marks that the temp file has been moved, so the finally block
            // does not try to delete the destination by its old name.
            temporary = null;
            createdDestination = true;

            // Reading the new file back and comparing it with the original definition confirms it
            // decodes identically before the legacy copy is removed.
            CmgPluginDefinition verified = codec.read(destination);
            if (!verified.equals(definition)) {
                throw new IOException("Migrated CMG verification failed");
            }
            Files.delete(legacy);
        } catch (IOException | IllegalArgumentException | MarketplaceException ignored) {
            if (createdDestination && destination != null && Files.exists(legacy, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    Files.deleteIfExists(destination);
                } catch (IOException ignoredRollback) {
                }
            }
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Recognizes legacy names in any letter case and returns the lowercased project ID:
     * "MR_ABCD1234.CMG" gives Modrinth project "abcd1234", and "cf_12345.cmg" gives CurseForge
     * project "12345". substring(3, length - 4) cuts off the three-char prefix and the ".cmg"
     * suffix.
     */
    private static Optional<LegacyOrigin> legacyOrigin(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.matches("mr_[a-z0-9]{8}\\.cmg")) {
            return Optional.of(new LegacyOrigin(
                    MarketplaceSource.MODRINTH, lower.substring(3, lower.length() - 4)));
        }
        if (lower.matches("cf_[0-9]{1,10}\\.cmg")) {
            return Optional.of(new LegacyOrigin(
                    MarketplaceSource.CURSEFORGE, lower.substring(3, lower.length() - 4)));
        }
        return Optional.empty();
    }

    /**
     * Decomposes accented letters, removes the combining marks, lowercases, and joins runs of
     * other chars with single dashes. "Café Tools!" becomes "cafe-tools". A blank result falls
     * back to the mod ID with underscores turned into dashes, and the stem is cut to 64 chars
     * without a trailing dash.
     */
    private static String readableStem(String displayName, String fallbackModId) {
        String normalized = Normalizer.normalize(displayName, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
        String stem = normalized.replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (stem.isBlank()) {
            stem = fallbackModId.toLowerCase(Locale.ROOT).replace('_', '-');
        }
        return stem.length() <= 64 ? stem : stem.substring(0, 64).replaceAll("-+$", "");
    }

    /**
     * Keeps base plus suffix within 64 chars, trimming the base and any dash it ends with. The
     * suffix "-modrinth-abcd1234" has 18 chars, so the base may keep 46. Math.max keeps at least
     * one base char even for a very long suffix.
     */
    private static String stemWithSuffix(String base, String suffix) {
        int maximumBaseLength = Math.max(1, 64 - suffix.length());
        String shortened = base.length() <= maximumBaseLength
                ? base
                : base.substring(0, maximumBaseLength).replaceAll("-+$", "");
        return shortened + suffix;
    }

    /**
     * Reuses the file-stem rules to compare names, so "Café Tools" and "cafe tools" are equal. Any
     * two names with no letters or digits both become "mod" and therefore also compare equal.
     */
    private static String normalizedModName(String value) {
        return readableStem(value, "mod");
    }

    /**
     * Lowercases only the key, so the namespace must already be lowercase to match. For key
     * "item.examplemod.wrench", the namespace "examplemod" matches through the ".examplemod."
     * case.
     */
    private static boolean containsNamespaceToken(String key, String namespace) {
        String lower = key.toLowerCase(Locale.ROOT);
        return lower.equals(namespace)
                || lower.startsWith(namespace + ".")
                || lower.endsWith("." + namespace)
                || lower.contains("." + namespace + ".");
    }

    /**
     * A null source or an invalid ID gives an empty result instead of an error. Otherwise the
     * lookup is the same exact-then-legacy search used before installing.
     */
    public Optional<MarketplaceInstallResult> installedRule(
            MarketplaceSource source,
            String projectId) {
        if (source == null) {
            return Optional.empty();
        }
        try {
            return existingRule(source, validateProjectId(source, projectId));
        } catch (MarketplaceException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Each call reads and decodes the whole plugins directory again.
     */
    private boolean isInstalled(MarketplaceSource source, String projectId) {
        return existingRule(source, projectId).isPresent();
    }

    /**
     * Accepts an existing real directory or creates a missing one. A link or a non-directory at
     * that path fails with STORAGE. The link test after creation catches a link that appears
     * during creation.
     */
    private void ensurePluginsDirectory() throws IOException, MarketplaceException {
        if (Files.exists(pluginsDirectory, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isDirectory(pluginsDirectory, LinkOption.NOFOLLOW_LINKS)
                    || Files.isSymbolicLink(pluginsDirectory)) {
                throw new MarketplaceException(
                        MarketplaceError.STORAGE,
                        "The CMG plugin directory is not a safe regular directory.");
            }
            return;
        }
        Files.createDirectories(pluginsDirectory);
        if (Files.isSymbolicLink(pluginsDirectory)) {
            throw new MarketplaceException(
                    MarketplaceError.STORAGE,
                    "The CMG plugin directory must not be a symbolic link.");
        }
    }

    /**
     * The size is compared only when the metadata gave a positive size, and the hash only when one
     * was provided; only a CurseForge file can lack a hash here, since modrinthHash always returns
     * one or throws.
     */
    private void verifyDownload(MarketplaceTransport.DownloadedArchive download, RemoteFile file)
            throws MarketplaceException {
        if (file.size() > 0L && download.size() != file.size()) {
            throw new MarketplaceException(
                    MarketplaceError.HASH_MISMATCH,
                    "Downloaded file size does not match its metadata.");
        }
        if (file.hash() == null) {
            return;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(file.hash().algorithm());
            try (DigestInputStream input = new DigestInputStream(
                    Files.newInputStream(download.path()), digest)) {
                // Reading the whole stream through DigestInputStream feeds every byte to the
                // digest, and the data itself is discarded.
                input.transferTo(OutputStream.nullOutputStream());
            }
            // HexFormat.of() produces lowercase hex, matching the lowercased hex stored by
            // modrinthHash and curseHash.
            String actual = HexFormat.of().formatHex(digest.digest());
            // A length or content difference returns false and is reported as HASH_MISMATCH. An
            // unknown algorithm name or a read error becomes STORAGE instead.
            if (!MessageDigest.isEqual(
                    actual.getBytes(StandardCharsets.US_ASCII),
                    file.hash().hex().getBytes(StandardCharsets.US_ASCII))) {
                throw new MarketplaceException(
                        MarketplaceError.HASH_MISMATCH,
                        "Downloaded file hash verification failed.");
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new MarketplaceException(
                    MarketplaceError.STORAGE,
                    "Downloaded file could not be verified.",
                    e);
        }
    }

    /**
     * Uses SHA-512 when a 128-digit hex value is present, otherwise SHA-1 with 40 digits. Values
     * are lowercased first, so uppercase hex is accepted.
     */
    private HashSpec modrinthHash(Map<String, Object> hashes) throws MarketplaceException {
        String sha512 = MiniJson.optionalString(hashes.get("sha512"), "").toLowerCase(Locale.ROOT);
        if (sha512.matches("[0-9a-f]{128}")) {
            return new HashSpec("SHA-512", sha512);
        }
        String sha1 = MiniJson.optionalString(hashes.get("sha1"), "").toLowerCase(Locale.ROOT);
        if (sha1.matches("[0-9a-f]{40}")) {
            return new HashSpec("SHA-1", sha1);
        }
        throw new MarketplaceException(
                MarketplaceError.REMOTE_RESPONSE,
                "Modrinth did not provide a valid file hash.");
    }

    /**
     * Returns the first entry with algo code 1 and a 40-digit hex value as SHA-1 at once. Entries
     * with code 2 and a 32-digit hex value are kept as an MD5 fallback, where the last such entry
     * wins. A value that is not a list gives null, which skips hash checking.
     */
    private HashSpec curseHash(Object value) throws MarketplaceException {
        if (!(value instanceof List<?> raw)) {
            return null;
        }
        HashSpec md5 = null;
        for (Object entry : raw) {
            Map<String, Object> hash = MiniJson.object(entry, "hash");
            long algorithm = MiniJson.longValue(hash.get("algo"), "hash.algo");
            String text = MiniJson.string(hash.get("value"), "hash.value").toLowerCase(Locale.ROOT);
            if (algorithm == 1L && text.matches("[0-9a-f]{40}")) {
                return new HashSpec("SHA-1", text);
            }
            if (algorithm == 2L && text.matches("[0-9a-f]{32}")) {
                md5 = new HashSpec("MD5", text);
            }
        }
        return md5;
    }

    private Map<String, String> curseHeaders() {
        return Map.of("x-api-key", settings.curseForgeApiKey());
    }

    /**
     * Strips whitespace before matching. Any source other than MODRINTH is checked against the
     * CurseForge digit pattern, and callers pass only non-null sources.
     */
    private String validateProjectId(MarketplaceSource source, String projectId)
            throws MarketplaceException {
        if (projectId == null) {
            throw new MarketplaceException(MarketplaceError.INVALID_REQUEST, "Project ID is missing.");
        }
        String stripped = projectId.strip();
        Pattern pattern = source == MarketplaceSource.MODRINTH
                ? MODRINTH_PROJECT_ID
                : CURSEFORGE_PROJECT_ID;
        if (!pattern.matcher(stripped).matches()) {
            throw new MarketplaceException(MarketplaceError.INVALID_REQUEST, "Project ID is invalid.");
        }
        return stripped;
    }

    /**
     * Control characters are rejected before stripping, so even a trailing newline fails. A null
     * or empty query becomes "", and the length limit applies to the stripped text.
     */
    private static String normalizeSearchQuery(String query) throws MarketplaceException {
        if (query == null || query.isEmpty()) {
            return "";
        }
        if (query.codePoints().anyMatch(Character::isISOControl)) {
            throw new MarketplaceException(
                    MarketplaceError.INVALID_REQUEST,
                    "Search query contains unsupported control characters.");
        }
        String normalized = query.strip();
        if (normalized.length() > MAX_SEARCH_QUERY_LENGTH) {
            throw new MarketplaceException(MarketplaceError.INVALID_REQUEST, "Search query is too long.");
        }
        return normalized;
    }

    /**
     * CurseForge IDs are used as they are. Modrinth IDs are hex-encoded so that IDs differing only
     * in letter case get different rule IDs; "AbCd1234" becomes mr_4162436431323334.
     */
    private static String ruleId(MarketplaceSource source, String projectId) {
        if (source == MarketplaceSource.CURSEFORGE) {
            return "cf_" + projectId;
        }
        return "mr_" + HexFormat.of().formatHex(projectId.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Lowercases the project ID. This is the rule ID form that legacy mr_/cf_ file names encode,
     * and existingRule still accepts it.
     */
    private static String legacyRuleId(MarketplaceSource source, String projectId) {
        return (source == MarketplaceSource.MODRINTH ? "mr_" : "cf_")
                + projectId.toLowerCase(Locale.ROOT);
    }

    /**
     * Accepts only plain file names without path separators that end in .jar or .zip in any letter
     * case.
     */
    private static boolean archiveName(String filename) {
        String lower = filename.toLowerCase(Locale.ROOT);
        return !filename.contains("/")
                && !filename.contains("\\")
                && (lower.endsWith(".jar") || lower.endsWith(".zip"));
    }

    /**
     * Query parameters are sorted by key, so the order in which callers add them does not matter;
     * {offset=40, limit=20} gives "?limit=20&offset=40". An empty map adds no "?".
     */
    private static URI apiUri(URI base, String path, Map<String, String> query) {
        StringBuilder value = new StringBuilder(base.resolve(path).toASCIIString());
        if (!query.isEmpty()) {
            value.append('?');
            query.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEachOrdered(entry -> {
                        // An '&' is added before every pair except the first, which follows the
                        // '?' directly.
                        if (value.charAt(value.length() - 1) != '?') {
                            value.append('&');
                        }
                        value.append(encode(entry.getKey()))
                                .append('=')
                                .append(encode(entry.getValue()));
                    });
        }
        return URI.create(value.toString());
    }

    /**
     * URLEncoder writes spaces as "+" and a real plus as "%2B", so replacing "+" changes only
     * spaces: "iron chest" becomes "iron%20chest".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Escapes only backslashes and double quotes, which is enough for a version string placed
     * inside a JSON string literal in the request parameters.
     */
    private static String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Requires https, a host, no user info and no fragment. Syntax errors from URI.create take the
     * same path, so every rejected address becomes a REMOTE_RESPONSE failure.
     */
    private static URI trustedUri(String raw) throws MarketplaceException {
        try {
            URI uri = URI.create(raw);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getFragment() != null) {
                throw new IllegalArgumentException("untrusted URL");
            }
            return uri;
        } catch (IllegalArgumentException e) {
            throw new MarketplaceException(
                    MarketplaceError.REMOTE_RESPONSE,
                    "Marketplace returned an invalid download address.",
                    e);
        }
    }

    /**
     * Adds the CurseForge host list to the checks in trustedUri. The host is non-null here because
     * trustedUri already required one.
     */
    private static URI trustedCurseDownloadUri(String raw) throws MarketplaceException {
        URI uri = trustedUri(raw);
        if (!CURSEFORGE_DOWNLOAD_HOSTS.contains(uri.getHost().toLowerCase(Locale.ROOT))) {
            throw new MarketplaceException(
                    MarketplaceError.REMOTE_RESPONSE,
                    "CurseForge returned an untrusted download address.");
        }
        return uri;
    }

    /**
     * Null becomes "". The text is stripped, cut to maximum chars, and stripped again so that a
     * cut never leaves trailing spaces; "ab cd" limited to 3 gives "ab".
     */
    private static String limited(String value, int maximum) {
        String stripped = Objects.requireNonNullElse(value, "").strip();
        if (stripped.length() <= maximum) {
            return stripped;
        }
        return stripped.substring(0, maximum).strip();
    }

    /**
     * Accepts only ISO-8601 instants such as 2000-01-02T03:04:05Z. Anything else, including "",
     * becomes the epoch, which sorts as the oldest value.
     */
    private static Instant parseInstant(String value) {
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException ignored) {
            return Instant.EPOCH;
        }
    }

    private static MarketplaceException remoteResponse(String message, Throwable cause) {
        return new MarketplaceException(MarketplaceError.REMOTE_RESPONSE, message, cause);
    }

    /**
     * Never completes exceptionally for errors raised in the chain: a MarketplaceException keeps
     * its error code and message, and any other error, such as a transport failure or a
     * cancellation, becomes NETWORK with the error's message.
     */
    private <T> CompletableFuture<MarketplaceResult<T>> typed(
            CompletableFuture<T> future,
            String successMessage) {
        return future.handle((value, error) -> {
            if (error == null) {
                return MarketplaceResult.success(value, successMessage);
            }
            Throwable cause = unwrap(error);
            if (cause instanceof MarketplaceException marketplace) {
                return MarketplaceResult.failure(marketplace.error(), marketplace.getMessage());
            }
            return MarketplaceResult.failure(
                    MarketplaceError.NETWORK,
                    "The marketplace request failed: "
                            + Objects.requireNonNullElse(cause.getMessage(), "unknown error"));
        });
    }

    /**
     * Peels nested CompletionException and ExecutionException layers and stops at the first other
     * exception or at a wrapper that has no cause.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Daemon threads keep this pool from holding the JVM open at exit. All threads share one name.
     */
    private static ThreadFactory daemonThreads() {
        return runnable -> {
            Thread thread = new Thread(runnable, "ClientModGate-Marketplace");
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Key for merging concurrent installs. It is a record, so equal fields give equal keys in the
     * installs map.
     */
    private record InstallKey(
            MarketplaceSource source,
            String projectId,
            MarketplaceLoaderFilter loader) {
    }

    /**
     * The algorithm name is passed to MessageDigest.getInstance, and hex holds the lowercase
     * expected digest.
     */
    private record HashSpec(String algorithm, String hex) {
    }

    /**
     * The download target chosen from marketplace metadata. A size of 0 means unknown, and hash
     * may be null only for CurseForge files.
     */
    private record RemoteFile(URI url, long size, String filename, HashSpec hash) {
    }

    /**
     * A decoded rule together with the absolute, normalized path it was read from.
     */
    private record InstalledRule(Path path, CmgPluginDefinition definition) {
    }

    /**
     * Source and lowercased project ID taken from a legacy file name.
     */
    private record LegacyOrigin(MarketplaceSource source, String projectId) {
    }

    /**
     * One CurseForge file listing. url is null until the download-url endpoint supplies an address
     * through withUrl.
     */
    private record CurseFile(
            long id,
            URI url,
            long size,
            String filename,
            HashSpec hash,
            Instant published,
            boolean available) {
        /**
         * Called only once url is set; a null url at this point throws NullPointerException.
         */
        private RemoteFile remoteFile() {
            return new RemoteFile(Objects.requireNonNull(url, "url"), size, filename, hash);
        }

        /**
         * Returns a copy with a new address, since records are immutable.
         */
        private CurseFile withUrl(URI replacement) {
            return new CurseFile(id, replacement, size, filename, hash, published, available);
        }
    }
}
