/*
 * Turns marketplace command arguments into asynchronous browse, install, batch-install, uninstall
 * and local-import operations, and reports each outcome to the command sender as localized,
 * colored chat lines. Each public operation starts an operation future and chains its outcome into
 * a list of CliLine values. Rule activation and removal go through onMain, and reply sends lines
 * through the same MainThread hook. The plugin constructor wires the collaborators to plugin
 * services, while the package-private constructor takes them as given. Failures, unsuccessful
 * results and success are each mapped to a distinct text key, so every path ends in one reply.
 */
package fr.valrirex.clientmodgate.command;

import fr.valrirex.clientmodgate.ClientModGatePlugin;
import fr.valrirex.clientmodgate.audit.AuditType;
import fr.valrirex.clientmodgate.gui.SmallCapsText;
import fr.valrirex.clientmodgate.i18n.LanguageService;
import fr.valrirex.clientmodgate.i18n.TextCatalog;
import fr.valrirex.clientmodgate.marketplace.LocalImportArchive;
import fr.valrirex.clientmodgate.marketplace.LocalImportError;
import fr.valrirex.clientmodgate.marketplace.LocalImportInstallation;
import fr.valrirex.clientmodgate.marketplace.LocalImportResult;
import fr.valrirex.clientmodgate.marketplace.LocalImportService;
import fr.valrirex.clientmodgate.marketplace.MarketplaceError;
import fr.valrirex.clientmodgate.marketplace.MarketplaceInstallResult;
import fr.valrirex.clientmodgate.marketplace.MarketplaceLoaderFilter;
import fr.valrirex.clientmodgate.marketplace.MarketplacePage;
import fr.valrirex.clientmodgate.marketplace.MarketplaceProject;
import fr.valrirex.clientmodgate.marketplace.MarketplaceResult;
import fr.valrirex.clientmodgate.marketplace.MarketplaceService;
import fr.valrirex.clientmodgate.marketplace.MarketplaceSource;
import fr.valrirex.clientmodgate.marketplace.MarketplaceSourceStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Marketplace command controller. Synchronous command entry points only schedule work
 * and return; remote and filesystem work runs in the marketplace/local-import
 * operation futures, and generated-rule activation is marshalled back to the
 * server thread.
 */
public final class MarketplaceCommandService {
    /**
     * Remote marketplace lookups and installs; its install futures feed both single installs and
     * the sequential batch chain.
     */
    private final OnlineOperations online;
    /**
     * Local archive listing and import; availability is checked on every status call, not cached.
     */
    private final LocalOperations local;
    private final RuleActions rules;
    /**
     * Hook for running rule changes and chat output on the server thread; every onMain and reply
     * call goes through it.
     */
    private final MainThread mainThread;
    /**
     * Used for both message templates and fallback texts such as the unknown-error and
     * service-unavailable strings.
     */
    private final LanguageService language;

    public MarketplaceCommandService(ClientModGatePlugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
        this.language = Objects.requireNonNull(plugin.languageService(), "languageService");
        this.online = new PluginOnlineOperations(plugin, language);
        this.local = new PluginLocalOperations(plugin, language);
        this.rules = new PluginRuleActions(plugin, language);
        // Runs the task inline when already on the primary thread, otherwise schedules it for the
        // next tick; if the plugin is disabled off the main thread, the task is not run at all and
        // futures waiting on it do not complete.
        this.mainThread = task -> {
            if (Bukkit.isPrimaryThread()) {
                task.run();
            } else if (plugin.isEnabled()) {
                plugin.getServer().getScheduler().runTask(plugin, task);
            }
        };
    }

    /**
     * Takes each collaborator directly rather than deriving them from the plugin, so any
     * implementations of the nested interfaces can be supplied; all five must be non-null.
     */
    MarketplaceCommandService(
            OnlineOperations online,
            LocalOperations local,
            RuleActions rules,
            MainThread mainThread,
            LanguageService language) {
        this.online = Objects.requireNonNull(online, "online");
        this.local = Objects.requireNonNull(local, "local");
        this.rules = Objects.requireNonNull(rules, "rules");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
        this.language = Objects.requireNonNull(language, "language");
    }

    /**
     * Dispatches on the first argument, matched case-insensitively after trimming. The futures
     * started by the handlers are not awaited, so true only means a subcommand matched, not that
     * it succeeded. False means the first argument matched no alias.
     */
    public boolean execute(CommandSender sender, String[] arguments) {
        Objects.requireNonNull(sender, "sender");
        // A null argument array is treated like no arguments, which shows the status.
        String[] args = arguments == null ? new String[0] : arguments;
        if (args.length == 0) {
            status(sender);
            return true;
        }
        return switch (normalized(args[0])) {
            case "status", "list" -> { status(sender); yield true; }
            case "modrinth", "mr" -> { executeSource(sender, MarketplaceSource.MODRINTH, args); yield true; }
            case "curseforge", "curse", "forge", "cf" ->
                    { executeSource(sender, MarketplaceSource.CURSEFORGE, args); yield true; }
            case "uninstall", "remove", "delete" -> { executeUninstall(sender, args); yield true; }
            case "local", "imports", "files" -> { executeLocal(sender, args); yield true; }
            default -> false;
        };
    }

    public List<String> complete(CommandSender sender, String[] arguments) {
        Objects.requireNonNull(sender, "sender");
        String[] args = arguments == null ? new String[0] : arguments;
        // Only the long root names are offered here, though execute also accepts aliases such as
        // mr or cf.
        if (args.length <= 1) {
            return filter(List.of("status", "list", "modrinth", "curseforge", "uninstall", "local"),
                    args.length == 0 ? "" : args[0]);
        }
        String root = normalized(args[0]);
        if (root.equals("local") || root.equals("imports") || root.equals("files")) {
            if (args.length == 2) {
                return filter(List.of("list", "import"), args[1]);
            }
            return List.of();
        }
        if (root.equals("uninstall") || root.equals("remove") || root.equals("delete")) {
            return args.length == 2 ? filter(List.of("modrinth", "curseforge"), args[1]) : List.of();
        }
        // Any source alias counts as a source root, so "cf" at position one still gets source
        // actions completed.
        if (source(root) != null) {
            if (args.length == 2) {
                return filter(List.of("search", "list", "install", "install-all"), args[1]);
            }
            String action = normalized(args[1]);
            // For browse-style actions every later position offers a page number or a loader
            // token, because parseBrowse accepts both before the free-text query.
            if ((action.equals("search") || action.equals("list") || action.equals("install-all"))
                    && args.length >= 3) {
                return filter(List.of("1", "any", "fabric", "neoforge"), args[args.length - 1]);
            }
            // Only the fourth position of install is the loader; the third is a free-form project
            // id, so nothing is suggested for it.
            if (action.equals("install") && args.length == 4) {
                return filter(List.of("any", "fabric", "neoforge"), args[3]);
            }
        }
        return List.of();
    }

    /**
     * Builds a header with the target version, one line per marketplace source and one line for
     * local imports, then replies; no remote request is made here.
     */
    public CompletableFuture<Void> status(CommandSender sender) {
        List<CliLine> lines = new ArrayList<>();
        lines.add(line(TextCatalog.Key.COMMAND_MARKETPLACE_CLI_STATUS_HEADER, NamedTextColor.GOLD,
                "version", safe(online.targetVersion(), 32)));
        for (MarketplaceSourceStatus status : online.sources()) {
            lines.add(status.enabled()
                    ? line(TextCatalog.Key.COMMAND_MARKETPLACE_CLI_STATUS_SOURCE_ENABLED, NamedTextColor.GREEN,
                            "source", status.source().displayName())
                    : line(TextCatalog.Key.COMMAND_MARKETPLACE_CLI_STATUS_SOURCE_UNAVAILABLE,
                            NamedTextColor.RED, "source", status.source().displayName(),
                            "reason", safe(status.unavailableReason(), 160)));
        }
        // A null local import service is the only thing that makes local imports show as
        // unavailable.
        lines.add(line(local.available()
                        ? TextCatalog.Key.COMMAND_MARKETPLACE_CLI_STATUS_LOCAL_ENABLED
                        : TextCatalog.Key.COMMAND_MARKETPLACE_CLI_STATUS_LOCAL_UNAVAILABLE,
                local.available() ? NamedTextColor.GREEN : NamedTextColor.RED));
        return reply(sender, lines);
    }

    /**
     * The page argument is zero-based; the header shows it plus one, so page 0 appears as page 1.
     */
    public CompletableFuture<Void> browse(
            CommandSender sender,
            MarketplaceSource source,
            int page,
            String query,
            MarketplaceLoaderFilter loader) {
        return online.browse(source, page, query, loader)
                .handle((result, throwable) -> {
                    if (throwable != null || result == null) {
                        return List.of(line(TextCatalog.Key.COMMAND_MARKETPLACE_CLI_REQUEST_FAILED,
                                NamedTextColor.RED, "reason", failureMessage(throwable)));
                    }
                    if (!result.successful()) {
                        return List.of(line(TextCatalog.Key.COMMAND_MARKETPLACE_CLI_REQUEST_FAILED,
                                NamedTextColor.RED, "reason", safe(result.message(), 200)));
                    }
                    // A successful result is expected to carry a page; orElseThrow would otherwise
                    // fail inside handle and skip the reply.
                    MarketplacePage loaded = result.value().orElseThrow();
                    List<CliLine> lines = new ArrayList<>();
                    lines.add(line(TextCatalog.Key.COMMAND_MARKETPLACE_CLI_BROWSE_HEADER,
                            NamedTextColor.GOLD, "source", source.displayName(),
                            "page", loaded.page() + 1, "loader", loaded.loader().id(),
                            "query", safe(loaded.query(), 100)));
                    // The empty notice is added before the loop, so an empty page shows the
                    // header, the notice and then the last-page footer.
                    if (loaded.projects().isEmpty()) {
                        lines.add(line(TextCatalog.Key.COMMAND_MARKETPLACE_CLI_BROWSE_EMPTY,
                                NamedTextColor.YELLOW));
                    }
                    for (MarketplaceProject project : loaded.projects()) {
                        lines.add(line(project.installed()
                                        ? TextCatalog.Key.COMMAND_MARKETPLACE_CLI_BROWSE_PROJECT_INSTALLED
                                        : TextCatalog.Key.COMMAND_MARKETPLACE_CLI_BROWSE_PROJECT,
                                project.installed() ? NamedTextColor.GREEN : NamedTextColor.YELLOW,
                                "id", safe(project.id(), 24), "name", safe(project.name(), 128),
                                "downloads", project.downloads()));
                    }
                    // The footer tells the user whether another page exists, based on the page's
                    // hasNext flag.
                    lines.add(line(loaded.hasNext()
                                    ? TextCatalog.Key.COMMAND_MARKETPLACE_CLI_BROWSE_NEXT
                                    : TextCatalog.Key.COMMAND_MARKETPLACE_CLI_BROWSE_LAST,
                            NamedTextColor.GRAY));
                    return List.copyOf(lines);
                })
                .thenCompose(lines -> reply(sender, lines));
    }

    public CompletableFuture<Void> install(
            CommandSender sender, MarketplaceSource source, String projectId,
            MarketplaceLoaderFilter loader) {
        return online.install(source, projectId, loader)
                .handle((result, throwable) -> new AsyncResult<>(result, throwable))
                .thenCompose(async -> {
                    if (async.throwable != null || async.result == null) {
                        return reply(sender, List.of(line(
                                TextCatalog.Key.COMMAND_MARKETPLACE_CLI_INSTALL_FAILED, NamedTextColor.RED,
                                "reason", failureMessage(async.throwable))));
                    }
                    if (!async.result.successful()) {
                        return reply(sender, List.of(line(
                                TextCatalog.Key.COMMAND_MARKETPLACE_CLI_INSTALL_FAILED, NamedTextColor.RED,
                                "reason", safe(async.result.message(), 200))));
                    }
                    MarketplaceInstallResult installed = async.result.value().orElseThrow();
                    // A successful install that did not create a new rule means the project was
                    // already present; nothing is activated and a notice is shown instead.
                    if (!installed.installedNow()) {
                        return reply(sender, List.of(line(
                                TextCatalog.Key.COMMAND_MARKETPLACE_CLI_INSTALL_ALREADY,
                                NamedTextColor.YELLOW, "project", safe(installed.displayName(), 128))));
                    }
                    // Rule activation runs on the server thread; its boolean decides between the
                    // success and rollback messages.
                    return onMain(() -> rules.activate(sender, installed))
                            .thenCompose(activated -> reply(sender, List.of(line(activated
                                            ? TextCatalog.Key.COMMAND_MARKETPLACE_CLI_INSTALL_SUCCESS
                                            : TextCatalog.Key.COMMAND_MARKETPLACE_CLI_INSTALL_ROLLBACK,
                                    activated ? NamedTextColor.GREEN : NamedTextColor.RED,
                                    "project", safe(installed.displayName(), 128)))));
                });
    }

    public CompletableFuture<Void> uninstall(
            CommandSender sender, MarketplaceSource source, String projectId) {
        // The installed-rule lookup runs synchronously on the calling thread, before any future is
        // created.
        Optional<MarketplaceInstallResult> installed = online.installed(source, projectId);
        if (installed.isEmpty()) {
            return reply(sender, List.of(line(
                    TextCatalog.Key.COMMAND_MARKETPLACE_CLI_UNINSTALL_MISSING,
                    NamedTextColor.YELLOW, "id", safe(projectId, 24))));
        }
        MarketplaceInstallResult rule = installed.get();
        // Removal itself is delegated to the rule actions on the server thread; false selects the
        // failure message.
        return onMain(() -> rules.remove(sender, rule))
                .thenCompose(removed -> reply(sender, List.of(line(removed
                                ? TextCatalog.Key.COMMAND_MARKETPLACE_CLI_UNINSTALL_SUCCESS
                                : TextCatalog.Key.COMMAND_MARKETPLACE_CLI_UNINSTALL_FAILED,
                        removed ? NamedTextColor.GREEN : NamedTextColor.RED,
                        "project", safe(rule.displayName(), 128)))));
    }

    /**
     * Installs every not-yet-installed project on one browse page, in page order, then replies
     * with installed and skipped counts. For example, a page of five projects with two already
     * installed yields three attempts.
     */
    public CompletableFuture<Void> installAll(
            CommandSender sender, MarketplaceSource source, int page, String query,
            MarketplaceLoaderFilter loader) {
        return online.browse(source, page, query, loader)
                .handle((result, throwable) -> new AsyncResult<>(result, throwable))
                .thenCompose(async -> {
                    if (async.throwable != null || async.result == null) {
                        return reply(sender, List.of(line(
                                TextCatalog.Key.COMMAND_MARKETPLACE_CLI_BATCH_FAILED,
                                NamedTextColor.RED, "reason", failureMessage(async.throwable))));
                    }
                    if (!async.result.successful()) {
                        return reply(sender, List.of(line(
                                TextCatalog.Key.COMMAND_MARKETPLACE_CLI_BATCH_FAILED,
                                NamedTextColor.RED, "reason", safe(async.result.message(), 200))));
                    }
                    // Already-installed projects are dropped here and do not count toward the
                    // skipped total.
                    List<MarketplaceProject> projects = async.result.value().orElseThrow().projects()
                            .stream().filter(project -> !project.installed()).toList();
                    if (projects.isEmpty()) {
                        return reply(sender, List.of(line(
                                TextCatalog.Key.COMMAND_MARKETPLACE_CLI_BATCH_EMPTY, NamedTextColor.YELLOW)));
                    }
                    BatchState batch = new BatchState(projects);
                    // installNext completes only after every attempt has finished or the batch was
                    // aborted, so the summary reflects the final counters.
                    return installNext(sender, source, loader, batch)
                            .thenCompose(ignored -> reply(sender, List.of(line(batch.aborted
                                            ? TextCatalog.Key.COMMAND_MARKETPLACE_CLI_BATCH_RESULT_ABORTED
                                            : TextCatalog.Key.COMMAND_MARKETPLACE_CLI_BATCH_RESULT,
                                    batch.aborted ? NamedTextColor.YELLOW : NamedTextColor.GREEN,
                                    "installed", batch.installed, "skipped", batch.skipped))));
                });
    }

    /**
     * Collects the archive list off the server thread, then renders a count header, one line per
     * archive and an empty notice when there are none.
     */
    public CompletableFuture<Void> listLocal(CommandSender sender) {
        return local.list().handle((archives, throwable) -> {
            if (throwable != null || archives == null) {
                return List.of(line(TextCatalog.Key.COMMAND_MARKETPLACE_CLI_LOCAL_LIST_FAILED,
                        NamedTextColor.RED, "reason", failureMessage(throwable)));
            }
            List<CliLine> lines = new ArrayList<>();
            lines.add(line(TextCatalog.Key.COMMAND_MARKETPLACE_CLI_LOCAL_HEADER,
                    NamedTextColor.GOLD, "count", archives.size()));
            for (LocalImportArchive archive : archives) {
                // Archives over the size limit are still listed, in red with a distinct text, so
                // users see why they cannot be imported.
                lines.add(line(archive.withinSizeLimit()
                                ? TextCatalog.Key.COMMAND_MARKETPLACE_CLI_LOCAL_LINE
                                : TextCatalog.Key.COMMAND_MARKETPLACE_CLI_LOCAL_LINE_TOO_LARGE,
                        archive.withinSizeLimit() ? NamedTextColor.YELLOW : NamedTextColor.RED,
                        "file", safe(archive.fileName(), 255), "bytes", archive.size()));
            }
            if (archives.isEmpty()) {
                lines.add(line(TextCatalog.Key.COMMAND_MARKETPLACE_CLI_LOCAL_EMPTY, NamedTextColor.YELLOW));
            }
            return List.copyOf(lines);
        }).thenCompose(lines -> reply(sender, lines));
    }

    /**
     * The file name is passed through unchanged; validation happens inside the local import
     * operation.
     */
    public CompletableFuture<Void> importLocal(CommandSender sender, String fileName) {
        return local.importArchive(fileName)
                .handle((result, throwable) -> new AsyncResult<>(result, throwable))
                .thenCompose(async -> {
                    if (async.throwable != null || async.result == null) {
                        return reply(sender, List.of(line(
                                TextCatalog.Key.COMMAND_MARKETPLACE_CLI_LOCAL_IMPORT_FAILED,
                                NamedTextColor.RED, "reason", failureMessage(async.throwable))));
                    }
                    if (!async.result.successful()) {
                        return reply(sender, List.of(line(
                                TextCatalog.Key.COMMAND_MARKETPLACE_CLI_LOCAL_IMPORT_FAILED,
                                NamedTextColor.RED, "reason", safe(async.result.message(), 200))));
                    }
                    // A successful import is expected to carry its installation; its rule is then
                    // activated on the server thread like a marketplace install.
                    LocalImportInstallation installed = async.result.installation().orElseThrow();
                    return onMain(() -> rules.activateLocal(sender, installed))
                            .thenCompose(activated -> reply(sender, List.of(line(activated
                                            ? TextCatalog.Key.COMMAND_MARKETPLACE_CLI_LOCAL_IMPORT_SUCCESS
                                            : TextCatalog.Key.COMMAND_MARKETPLACE_CLI_LOCAL_IMPORT_ROLLBACK,
                                    activated ? NamedTextColor.GREEN : NamedTextColor.RED,
                                    "project", safe(installed.displayName(), 128)))));
                });
    }

    /**
     * Installs projects one at a time by chaining each attempt onto the previous one's completion,
     * so only one step touches the BatchState at a time and no locking is needed. For example,
     * with three projects where the second fails with RATE_LIMITED, the result is installed 1,
     * skipped 1, aborted, and the third is never tried.
     */
    private CompletableFuture<Void> installNext(
            CommandSender sender, MarketplaceSource source, MarketplaceLoaderFilter loader,
            BatchState state) {
        // Stops when a previous step set aborted or when every project has been attempted; this is
        // the only exit from the recursion.
        if (state.aborted || state.index >= state.projects.size()) {
            return CompletableFuture.completedFuture(null);
        }
        // The index advances before the install starts, so a project is never attempted twice even
        // if its attempt fails.
        MarketplaceProject project = state.projects.get(state.index++);
        return online.install(source, project.id(), loader)
                .handle((result, throwable) -> new AsyncResult<>(result, throwable))
                .thenCompose(async -> {
                    // An exception or missing result aborts the whole batch because the cause
                    // cannot be judged per project.
                    if (async.throwable != null || async.result == null) {
                        state.skipped++;
                        state.aborted = true;
                        return CompletableFuture.completedFuture(null);
                    }
                    if (!async.result.successful()) {
                        state.skipped++;
                        // Unsuccessful results are classified by batchCanContinue: per-project
                        // problems only skip, service-wide problems abort.
                        state.aborted = !batchCanContinue(async.result);
                        return CompletableFuture.completedFuture(null);
                    }
                    MarketplaceInstallResult installed = async.result.value().orElseThrow();
                    // Projects that turn out to be already installed count as skipped without
                    // activation, and the batch goes on.
                    if (!installed.installedNow()) {
                        state.skipped++;
                        return CompletableFuture.completedFuture(null);
                    }
                    return onMain(() -> rules.activate(sender, installed))
                            .thenAccept(activated -> {
                                if (activated) {
                                    state.installed++;
                                } else {
                                    state.skipped++;
                                    // A failed activation aborts the batch; the rollback of the
                                    // generated rule is done inside the rule actions.
                                    state.aborted = true;
                                }
                            });
                })
                .thenCompose(ignored -> installNext(sender, source, loader, state));
    }

    private void executeSource(CommandSender sender, MarketplaceSource source, String[] args) {
        // With just the source name, the first page is browsed with no query and the any-loader
        // filter.
        if (args.length < 2) {
            browse(sender, source, 0, "", MarketplaceLoaderFilter.ANY);
            return;
        }
        switch (normalized(args[1])) {
            case "search", "list" -> {
                BrowseArguments parsed = parseBrowse(args, 2);
                if (parsed.error != null) {
                    reply(sender, List.of(line(parsed.error, NamedTextColor.RED)));
                    return;
                }
                browse(sender, source, parsed.page, parsed.query, parsed.loader);
            }
            case "install" -> {
                // install takes exactly a project id and an optional loader; any other count shows
                // usage.
                if (args.length < 3 || args.length > 4) {
                    reply(sender, List.of(line(TextCatalog.Key.COMMAND_MARKETPLACE_CLI_USAGE, NamedTextColor.YELLOW)));
                    return;
                }
                // The loader is checked against the known tokens before parsing, so only any,
                // fabric or neoforge ever reach MarketplaceLoaderFilter.parse.
                if (args.length == 4 && !loaderToken(args[3])) {
                    reply(sender, List.of(line(
                            TextCatalog.Key.COMMAND_MARKETPLACE_CLI_LOADER_INVALID, NamedTextColor.RED)));
                    return;
                }
                install(sender, source, args[2],
                        args.length == 4 ? MarketplaceLoaderFilter.parse(args[3])
                                : MarketplaceLoaderFilter.ANY);
            }
            case "install-all", "all" -> {
                BrowseArguments parsed = parseBrowse(args, 2);
                if (parsed.error != null) {
                    reply(sender, List.of(line(parsed.error, NamedTextColor.RED)));
                    return;
                }
                installAll(sender, source, parsed.page, parsed.query, parsed.loader);
            }
            default -> reply(sender, List.of(line(
                    TextCatalog.Key.COMMAND_MARKETPLACE_CLI_USAGE, NamedTextColor.YELLOW)));
        }
    }

    private void executeUninstall(CommandSender sender, String[] args) {
        // Requires exactly a source alias and a project id; an unknown source alias shows usage.
        if (args.length != 3 || source(args[1]) == null) {
            reply(sender, List.of(line(TextCatalog.Key.COMMAND_MARKETPLACE_CLI_USAGE, NamedTextColor.YELLOW)));
            return;
        }
        uninstall(sender, source(args[1]), args[2]);
    }

    private void executeLocal(CommandSender sender, String[] args) {
        // A bare local command or "list" lists archives; anything other than list or import with a
        // name shows usage.
        if (args.length == 1 || normalized(args[1]).equals("list")) {
            listLocal(sender);
        } else if (normalized(args[1]).equals("import") && args.length >= 3) {
            // The remaining arguments are joined with single spaces so file names containing
            // spaces survive the argument split, e.g. "local import my pack.zip" imports "my
            // pack.zip".
            importLocal(sender, String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        } else {
            reply(sender, List.of(line(TextCatalog.Key.COMMAND_MARKETPLACE_CLI_USAGE, NamedTextColor.YELLOW)));
        }
    }

    /**
     * Parses an optional page, then an optional loader, then the rest as the query, in that fixed
     * order. For ["mr","search","2","fabric","sodium","extra"] at offset 2 this gives page 1, the
     * fabric filter and query "sodium extra"; for ["mr","search","fabric","2"] the page stays 0
     * and "2" becomes the query.
     */
    private BrowseArguments parseBrowse(String[] args, int offset) {
        int page = 0;
        MarketplaceLoaderFilter loader = MarketplaceLoaderFilter.ANY;
        int cursor = offset;
        // integer only checks the character shape, so a token is consumed as a page only if it
        // looks numeric.
        if (cursor < args.length && integer(args[cursor])) {
            try {
                int displayedPage = Integer.parseInt(args[cursor]);
                // Pages are one-based for users; zero or negative values such as "-3" are rejected
                // rather than clamped.
                if (displayedPage < 1) {
                    return new BrowseArguments(
                            0, loader, "", TextCatalog.Key.COMMAND_PAGE_INVALID);
                }
                page = displayedPage - 1;
                cursor++;
            } catch (NumberFormatException ignored) {
                return new BrowseArguments(
                        0, loader, "", TextCatalog.Key.COMMAND_PAGE_INVALID);
            }
        }
        if (cursor < args.length && loaderToken(args[cursor])) {
            loader = MarketplaceLoaderFilter.parse(args[cursor]);
            cursor++;
        }
        // With nothing left after page and loader the query is empty, which browses without a
        // search term.
        String query = cursor >= args.length ? "" : String.join(" ", Arrays.copyOfRange(args, cursor, args.length));
        return new BrowseArguments(page, loader, query, null);
    }

    /**
     * Runs the supplier through the MainThread hook and exposes its value, or any throwable it
     * raises, as a future.
     */
    private <T> CompletableFuture<T> onMain(Supplier<T> action) {
        CompletableFuture<T> future = new CompletableFuture<>();
        mainThread.execute(() -> {
            try {
                future.complete(action.get());
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    /**
     * Sends the lines through the MainThread hook. Each line is prefixed with the localized
     * marketplace prefix in dark red and its template is rendered in the line's color. The
     * returned future completes once all lines are sent, or exceptionally if rendering or sending
     * throws.
     */
    private CompletableFuture<Void> reply(CommandSender sender, List<CliLine> lines) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        mainThread.execute(() -> {
            try {
                for (CliLine line : lines) {
                    // The template is converted by SmallCapsText before placeholders are filled,
                    // so substituted values keep their own characters.
                    String template = SmallCapsText.render(language.text(line.key));
                    for (Map.Entry<String, ?> variable : line.variables.entrySet()) {
                        // Each {name} occurrence is replaced literally; values are stringified,
                        // null becomes empty, and each value is cut to 512 characters with control
                        // characters turned into spaces.
                        template = template.replace(
                                "{" + variable.getKey() + "}",
                                safe(Objects.toString(variable.getValue(), ""), 512));
                    }
                    sender.sendMessage(Component.text(
                                    SmallCapsText.render(language.text(
                                            TextCatalog.Key.COMMAND_MARKETPLACE_CLI_PREFIX)),
                                    NamedTextColor.DARK_RED)
                            .append(Component.text(template, line.color)));
                }
                future.complete(null);
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    /**
     * Maps source aliases to a source after normalization; any other value yields null, which
     * callers treat as an unknown source.
     */
    private static MarketplaceSource source(String value) {
        return switch (normalized(value)) {
            case "modrinth", "mr" -> MarketplaceSource.MODRINTH;
            case "curseforge", "curse", "forge", "cf" -> MarketplaceSource.CURSEFORGE;
            default -> null;
        };
    }

    /**
     * Decides whether a failed install in a batch lets the next project be tried. Errors tied to
     * one project or file continue; errors about the service, request, credentials, rate limits,
     * network, remote responses or storage abort. The switch expression has no default, so every
     * MarketplaceError constant must be listed here or the code will not compile. Results that are
     * not a Failure continue whenever they are non-null.
     */
    private static boolean batchCanContinue(MarketplaceResult<?> result) {
        if (result instanceof MarketplaceResult.Failure<?> failure) {
            return switch (failure.error()) {
                case NO_COMPATIBLE_FILE, NO_RELIABLE_FINGERPRINT, DOWNLOAD_TOO_LARGE,
                        DISTRIBUTION_RESTRICTED, NOT_FOUND, HASH_MISMATCH,
                        INVALID_ARCHIVE, ALREADY_INSTALLED, FILE_CONFLICT -> true;
                case DISABLED, INVALID_REQUEST, AUTHENTICATION, RATE_LIMITED,
                        NETWORK, REMOTE_RESPONSE, STORAGE -> false;
            };
        }
        return result != null;
    }

    /**
     * Only these three exact tokens, case-insensitive after trimming, count as loaders; anything
     * else falls through to the query.
     */
    private static boolean loaderToken(String value) {
        String normalized = normalized(value);
        return normalized.equals("any") || normalized.equals("fabric") || normalized.equals("neoforge");
    }

    /**
     * Accepts an optional leading sign followed by at least one digit; a lone "+" or "-", blanks
     * and null are rejected. Range is not checked here, so overflow is left to Integer.parseInt.
     */
    private static boolean integer(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        int start = value.charAt(0) == '-' || value.charAt(0) == '+' ? 1 : 0;
        if (start == value.length()) return false;
        for (int index = start; index < value.length(); index++) {
            if (!Character.isDigit(value.charAt(index))) return false;
        }
        return true;
    }

    /**
     * Null becomes the empty string, so callers can switch on the result without null checks;
     * lowercasing uses the root locale so matching does not vary with the server's locale.
     */
    private static String normalized(String value) {
        return Objects.requireNonNullElse(value, "").strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps candidates whose lowercase form starts with the normalized prefix, drops duplicates
     * and sorts case-insensitively; an empty or null prefix keeps every candidate.
     */
    private static List<String> filter(List<String> values, String prefix) {
        String normalized = normalized(prefix);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalized))
                .distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /**
     * Copies at most maximum characters, replacing each control character with a space, then
     * strips surrounding whitespace, so the result can be shorter than maximum. For example "a\nb"
     * becomes "a b", and null becomes the empty string.
     */
    private static String safe(String value, int maximum) {
        StringBuilder result = new StringBuilder();
        String input = Objects.requireNonNullElse(value, "");
        for (int index = 0; index < input.length() && result.length() < maximum; index++) {
            char character = input.charAt(index);
            result.append(Character.isISOControl(character) ? ' ' : character);
        }
        return result.toString().strip();
    }

    private String failureMessage(Throwable throwable) {
        Throwable current = throwable;
        // Futures wrap failures in CompletionException; unwrapping down to the innermost cause
        // shows the real message, such as an IOException raised while listing archives.
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        // A missing or blank message falls back to the localized unknown-error text; other
        // messages are cleaned and cut to 200 characters.
        return current == null || current.getMessage() == null || current.getMessage().isBlank()
                ? language.text(TextCatalog.Key.COMMAND_MARKETPLACE_CLI_UNKNOWN_ERROR)
                : safe(current.getMessage(), 200);
    }

    /**
     * Builds a CliLine from alternating name and value arguments, e.g. "source", name, "page", 2.
     * An odd count throws. Map.copyOf rejects null keys and values, so every value passed must be
     * non-null; string values here go through safe, which never returns null.
     */
    private static CliLine line(
            TextCatalog.Key key, NamedTextColor color, Object... variables) {
        if (variables.length % 2 != 0) throw new IllegalArgumentException(
                "variables must be name/value pairs");
        Map<String, Object> values = new LinkedHashMap<>();
        for (int index = 0; index < variables.length; index += 2) {
            values.put(Objects.toString(variables[index]), variables[index + 1]);
        }
        return new CliLine(key, Map.copyOf(values), color);
    }

    /**
     * Marketplace access used by the command paths; browse and install report problems as
     * unsuccessful results, while installed and the status getters answer synchronously.
     */
    interface OnlineOperations {
        List<MarketplaceSourceStatus> sources();
        String targetVersion();
        CompletableFuture<MarketplaceResult<MarketplacePage>> browse(
                MarketplaceSource source, int page, String query, MarketplaceLoaderFilter loader);
        CompletableFuture<MarketplaceResult<MarketplaceInstallResult>> install(
                MarketplaceSource source, String projectId, MarketplaceLoaderFilter loader);
        Optional<MarketplaceInstallResult> installed(MarketplaceSource source, String projectId);
    }

    /**
     * Local archive access; list may fail exceptionally, whereas importArchive reports problems as
     * unsuccessful results.
     */
    interface LocalOperations {
        boolean available();
        CompletableFuture<List<LocalImportArchive>> list();
        CompletableFuture<LocalImportResult> importArchive(String fileName);
    }

    /**
     * Rule changes that must run on the server thread; each returns whether the change took
     * effect.
     */
    interface RuleActions {
        boolean activate(CommandSender sender, MarketplaceInstallResult installed);
        boolean activateLocal(CommandSender sender, LocalImportInstallation installed);
        boolean remove(CommandSender sender, MarketplaceInstallResult installed);
    }

    @FunctionalInterface
    interface MainThread {
        void execute(Runnable task);
    }

    private static final class PluginOnlineOperations implements OnlineOperations {
        private final ClientModGatePlugin plugin;
        private final LanguageService language;

        private PluginOnlineOperations(ClientModGatePlugin plugin, LanguageService language) {
            this.plugin = plugin;
            this.language = language;
        }

        /**
         * The service is looked up on every call, so a service that is absent or becomes available
         * later is reflected without recreating this object.
         */
        private MarketplaceService service() {
            return plugin.marketplaceService();
        }

        @Override
        public List<MarketplaceSourceStatus> sources() {
            MarketplaceService service = service();
            // Without a service both sources are reported unavailable with the same localized
            // reason, keeping the status output to one line per source.
            return service == null
                    ? List.of(
                            new MarketplaceSourceStatus(
                                    MarketplaceSource.MODRINTH, false,
                                    language.text(TextCatalog.Key
                                            .COMMAND_MARKETPLACE_CLI_SERVICE_UNAVAILABLE)),
                            new MarketplaceSourceStatus(
                                    MarketplaceSource.CURSEFORGE, false,
                                    language.text(TextCatalog.Key
                                            .COMMAND_MARKETPLACE_CLI_SERVICE_UNAVAILABLE)))
                    : service.sources();
        }

        @Override
        public String targetVersion() {
            return service() == null ? language.text(TextCatalog.Key.COMMON_UNKNOWN)
                    : service().settings().targetMinecraftVersion();
        }

        @Override
        public CompletableFuture<MarketplaceResult<MarketplacePage>> browse(
                MarketplaceSource source, int page, String query, MarketplaceLoaderFilter loader) {
            MarketplaceService service = service();
            // A missing service yields an already-completed DISABLED failure instead of an
            // exception, so callers show it as an ordinary request failure and a batch aborts.
            return service == null
                    ? CompletableFuture.completedFuture(MarketplaceResult.failure(
                            MarketplaceError.DISABLED,
                            language.text(
                                    TextCatalog.Key.COMMAND_MARKETPLACE_CLI_SERVICE_UNAVAILABLE)))
                    : service.browse(source, page, query, loader);
        }

        @Override
        public CompletableFuture<MarketplaceResult<MarketplaceInstallResult>> install(
                MarketplaceSource source, String projectId, MarketplaceLoaderFilter loader) {
            MarketplaceService service = service();
            return service == null
                    ? CompletableFuture.completedFuture(MarketplaceResult.failure(
                            MarketplaceError.DISABLED,
                            language.text(
                                    TextCatalog.Key.COMMAND_MARKETPLACE_CLI_SERVICE_UNAVAILABLE)))
                    : service.install(source, projectId, loader);
        }

        @Override
        public Optional<MarketplaceInstallResult> installed(
                MarketplaceSource source, String projectId) {
            MarketplaceService service = service();
            // Without a service no rule is found, so uninstall reports the project as missing.
            return service == null ? Optional.empty() : service.installedRule(source, projectId);
        }
    }

    private static final class PluginLocalOperations implements LocalOperations {
        private final ClientModGatePlugin plugin;
        private final LanguageService language;

        private PluginLocalOperations(ClientModGatePlugin plugin, LanguageService language) {
            this.plugin = plugin;
            this.language = language;
        }

        private LocalImportService service() {
            return plugin.localImportService();
        }

        @Override
        public boolean available() {
            // The local import service counts as available whenever the plugin currently returns
            // one.
            return service() != null;
        }

        @Override
        public CompletableFuture<List<LocalImportArchive>> list() {
            LocalImportService service = service();
            if (service == null) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        language.text(
                                TextCatalog.Key.COMMAND_MARKETPLACE_CLI_SERVICE_UNAVAILABLE)));
            }
            // listArchives can throw a checked IOException, so it runs on the common fork-join
            // pool and the exception is wrapped in CompletionException, which failureMessage later
            // unwraps.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return service.listArchives();
                } catch (IOException exception) {
                    throw new CompletionException(exception);
                }
            });
        }

        @Override
        public CompletableFuture<LocalImportResult> importArchive(String fileName) {
            LocalImportService service = service();
            // A missing service is reported as a CLOSED failure result, so importLocal shows it
            // through its failure branch.
            return service == null
                    ? CompletableFuture.completedFuture(LocalImportResult.failure(
                            LocalImportError.CLOSED,
                            language.text(
                                    TextCatalog.Key.COMMAND_MARKETPLACE_CLI_SERVICE_UNAVAILABLE)))
                    : service.importArchive(fileName);
        }
    }

    private static final class PluginRuleActions implements RuleActions {
        private final ClientModGatePlugin plugin;
        private final LanguageService language;

        private PluginRuleActions(ClientModGatePlugin plugin, LanguageService language) {
            this.plugin = plugin;
            this.language = language;
        }

        @Override
        public boolean activate(CommandSender sender, MarketplaceInstallResult installed) {
            // Blocking is confirmed by reading the catalog back after setPluginBlocked succeeds;
            // the && short-circuits, so the catalog is only read when the set call reports
            // success.
            boolean activated = plugin.setPluginBlocked(installed.ruleId(), true)
                    && plugin.catalog().blockedPlugins()
                            .getOrDefault(installed.ruleId(), false);
            if (!activated) {
                // Only a rule created by this install is rolled back; a rule that already existed
                // is left untouched.
                if (installed.installedNow()) {
                    plugin.rollbackGeneratedRule(installed.ruleId(), installed.ruleFile());
                }
                return false;
            }
            // A newly created rule is audited as added, an existing one as changed; the audit is
            // written only after activation is confirmed.
            plugin.recordAudit(installed.installedNow()
                            ? AuditType.MOD_RULE_ADDED : AuditType.MOD_RULE_CHANGED,
                    sender, null, installed.displayName(),
                    language.text(
                            TextCatalog.Key.COMMAND_MARKETPLACE_CLI_AUDIT_ACTIVATED));
            return true;
        }

        @Override
        public boolean activateLocal(CommandSender sender, LocalImportInstallation installed) {
            // Same activation and verification as activate, but for a local import installation,
            // with its own audit text.
            boolean activated = plugin.setPluginBlocked(installed.ruleId(), true)
                    && plugin.catalog().blockedPlugins()
                            .getOrDefault(installed.ruleId(), false);
            if (!activated) {
                if (installed.installedNow()) {
                    plugin.rollbackGeneratedRule(installed.ruleId(), installed.ruleFile());
                }
                return false;
            }
            plugin.recordAudit(installed.installedNow()
                            ? AuditType.MOD_RULE_ADDED : AuditType.MOD_RULE_CHANGED,
                    sender, null, installed.displayName(),
                    language.text(
                            TextCatalog.Key.COMMAND_MARKETPLACE_CLI_AUDIT_LOCAL_ACTIVATED));
            return true;
        }

        @Override
        public boolean remove(CommandSender sender, MarketplaceInstallResult installed) {
            // The audit entry is written only when the generated rule was actually removed.
            boolean removed = plugin.removeGeneratedMarketplaceRule(
                    installed.ruleId(), installed.ruleFile());
            if (removed) {
                plugin.recordAudit(AuditType.MOD_RULE_CHANGED, sender, null,
                        installed.displayName(),
                        language.text(
                                TextCatalog.Key.COMMAND_MARKETPLACE_CLI_AUDIT_UNINSTALLED));
            }
            return removed;
        }
    }

    /**
     * Result of parseBrowse; a non-null error means parsing stopped and the other fields are
     * defaults that must not be used.
     */
    private record BrowseArguments(
            int page,
            MarketplaceLoaderFilter loader,
            String query,
            TextCatalog.Key error) {
    }

    /**
     * Mutable progress of one batch install, shared by the chained steps of installNext; skipped
     * counts failures, already-installed projects and failed activations alike.
     */
    private static final class BatchState {
        private final List<MarketplaceProject> projects;
        private int index;
        private int installed;
        private int skipped;
        private boolean aborted;

        private BatchState(List<MarketplaceProject> projects) {
            // The project list is copied so the batch works on a fixed snapshot whose size bounds
            // the index.
            this.projects = List.copyOf(projects);
        }
    }

    /**
     * Holds either a result or the throwable from handle, letting the next stage branch on both
     * and return a new future.
     */
    private record AsyncResult<T>(T result, Throwable throwable) {
    }

    /**
     * One chat line to send: the text key, the placeholder values substituted by reply, and the
     * color used for the text.
     */
    private record CliLine(
            TextCatalog.Key key,
            Map<String, ?> variables,
            NamedTextColor color) {
    }
}
