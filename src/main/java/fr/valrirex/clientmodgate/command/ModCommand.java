/*
 * Handles the plugin's main command: it parses the first argument into a subcommand, checks a
 * permission for it, and then either opens a GUI view for player senders or prints paged, coloured
 * text for console senders. Read-only views pull data from the plugin's catalog, scan store,
 * strike store, sanction service and audit store. Actions such as policy changes, unbans, reloads
 * and language changes write an audit entry through the plugin. Console scans are followed by
 * re-scheduling a poll task until a new result appears or the attempts run out. Tab completion
 * uses the same permission names, so a sender is only offered subcommands and arguments it could
 * run.
 */
package fr.valrirex.clientmodgate.command;

import fr.valrirex.clientmodgate.ClientModGatePlugin;
import fr.valrirex.clientmodgate.audit.AuditEntry;
import fr.valrirex.clientmodgate.audit.AuditType;
import fr.valrirex.clientmodgate.config.cmg.CmgPluginDefinition;
import fr.valrirex.clientmodgate.config.cmg.CmgPolicyMode;
import fr.valrirex.clientmodgate.gui.ModGuiService;
import fr.valrirex.clientmodgate.gui.SmallCapsText;
import fr.valrirex.clientmodgate.i18n.LanguageService;
import fr.valrirex.clientmodgate.i18n.PluginLanguage;
import fr.valrirex.clientmodgate.i18n.TextCatalog;
import fr.valrirex.clientmodgate.marketplace.MarketplaceSource;
import fr.valrirex.clientmodgate.penalty.BanTimeFormatter;
import fr.valrirex.clientmodgate.penalty.SanctionService;
import fr.valrirex.clientmodgate.penalty.StrikeStore;
import fr.valrirex.clientmodgate.scan.ClientChannelIndex;
import fr.valrirex.clientmodgate.scan.DetectedMod;
import fr.valrirex.clientmodgate.scan.LoaderObservation;
import fr.valrirex.clientmodgate.scan.ObservedChannelNamespace;
import fr.valrirex.clientmodgate.scan.ScanResult;
import fr.valrirex.clientmodgate.scan.ScanStatus;
import fr.valrirex.clientmodgate.scan.ScanStore;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ModCommand implements CommandExecutor, TabCompleter {

    /**
     * Root names offered by tab completion, aliases included. Any name here that
     * permissionForSubcommand does not map is shown to every sender. The dispatch switch in
     * onCommand is separate, so a new subcommand has to be added in both places.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "dashboard", "gui", "status", "plugins", "mods", "policy", "players",
            "player", "history", "h", "sanctions", "bans", "sanction", "scan", "s",
            "check", "download", "marketplace", "dl", "mr", "cf", "audit", "activity",
            "unban",
            "reset", "clear", "reload", "language", "lang", "help");

    /**
     * With a poll every SCAN_POLL_TICKS, 200 attempts wait up to 1000 ticks, which is about 50
     * seconds at the normal 20 ticks per second, before a console scan reports a timeout.
     */
    private static final int SCAN_POLL_ATTEMPTS = 200;
    private static final long SCAN_POLL_TICKS = 5L;
    /**
     * Uses the server's default time zone, so console timestamps follow the host clock and not
     * UTC.
     */
    private static final DateTimeFormatter CONSOLE_TIME = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private final ClientModGatePlugin plugin;
    private final ModGuiService gui;
    private final LanguageService language;
    private final MarketplaceCommandService marketplaceCommands;
    /**
     * Tracks console-started scans for this command instance. awaitConsoleScan asks it whether a
     * request is still active and whether the latest result completes it.
     */
    private final CommandScanTracker commandScans = new CommandScanTracker();

    public ModCommand(ClientModGatePlugin plugin, ModGuiService gui) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.gui = Objects.requireNonNull(gui, "gui");
        this.language = Objects.requireNonNull(plugin.languageService(), "languageService");
        this.marketplaceCommands = new MarketplaceCommandService(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, a non-admin player using the "mod" label gets the self report. Any
        // other player must be an admin to see the dashboard, and otherwise gets the no-permission
        // message from require. The console always gets the text dashboard, which does its own
        // permission check.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                boolean administrator = ModGuiService.allowed(sender, "clientmodgate.admin");
                if (opensSelfReport(label, administrator)) {
                    gui.openSelfReport(player);
                } else if (require(sender, "clientmodgate.admin")) {
                    gui.openDashboard(player);
                }
            } else {
                dashboardText(sender);
            }
            return true;
        }
        // Matching uses Locale.ROOT lower-casing, so "SCAN" and "Scan" both dispatch, and the
        // result does not depend on the server locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "dashboard", "gui" -> dashboard(sender, false);
            case "status" -> dashboard(sender, true);
            case "plugins", "mods" -> plugins(sender, args);
            case "policy" -> policy(sender, args);
            case "players" -> players(sender, args);
            case "player" -> player(sender, args);
            case "history", "h" -> history(sender, args);
            case "sanctions", "bans" -> sanctions(sender, args);
            case "sanction" -> sanctionDetail(sender, args);
            case "scan", "s" -> scan(sender, args);
            case "download", "marketplace", "dl" -> marketplace(sender, args);
            case "mr" -> marketplaceShortcut(sender, args, MarketplaceSource.MODRINTH);
            case "cf" -> marketplaceShortcut(sender, args, MarketplaceSource.CURSEFORGE);
            case "audit", "activity" -> audit(sender, args);
            case "check" -> {
                // "check history 2" is shifted by one so that history() sees ["history", "2"] and
                // reads its page from index 1, just as "/cmg history 2" does.
                if (args.length >= 2 && args[1].equalsIgnoreCase("history")) {
                    history(sender, shift(args, 1));
                } else {
                    scan(sender, args);
                }
            }
            case "unban" -> sanction(sender, args, SanctionAction.UNBAN);
            case "reset" -> sanction(sender, args, SanctionAction.RESET);
            case "clear" -> sanction(sender, args, SanctionAction.CLEAR);
            case "reload" -> reload(sender);
            case "language", "lang" -> language(sender, args);
            case "help" -> help(sender);
            default -> {
                sender.sendMessage(red(text(TextCatalog.Key.COMMAND_UNKNOWN_SUBCOMMAND,
                        Map.of("command", args[0]))));
                help(sender);
            }
        }
        return true;
    }

    /**
     * forceText is true only for "status". It lets a player get the text summary in chat instead
     * of the GUI.
     */
    private void dashboard(CommandSender sender, boolean forceText) {
        if (!require(sender, "clientmodgate.admin")) return;
        if (!forceText && sender instanceof Player player) {
            gui.openDashboard(player);
        } else {
            dashboardText(sender);
        }
    }

    private void dashboardText(CommandSender sender) {
        // Permission is checked here as well because the no-argument console path calls this
        // method directly, without going through dashboard().
        if (!require(sender, "clientmodgate.admin")) return;
        var catalog = plugin.catalog();
        int total = catalog.definitions().size();
        long blocked = catalog.blockedCount();
        long monitored = catalog.monitoredCount();
        int sanctionPlayerCount = knownSanctionPlayers().size();
        sender.sendMessage(red(text(TextCatalog.Key.DASHBOARD_TITLE)));
        sender.sendMessage(gold(text(TextCatalog.Key.COMMAND_DASHBOARD_SUMMARY,
                Map.of("total", total, "blocked", blocked, "monitored", monitored,
                        "allowed", total - blocked - monitored))));
        sender.sendMessage(yellow(text(TextCatalog.Key.COMMAND_DASHBOARD_ONLINE,
                Map.of("count", Bukkit.getOnlinePlayers().size()))));
        sender.sendMessage(yellow(text(TextCatalog.Key.COMMAND_DASHBOARD_HISTORY,
                Map.of("count", plugin.scanStore().knownPlayers().size()))));
        sender.sendMessage(yellow(text(TextCatalog.Key.COMMAND_DASHBOARD_SANCTIONS,
                Map.of("count", sanctionPlayerCount))));
        sender.sendMessage(gray(text(TextCatalog.Key.LANGUAGE_CURRENT,
                Map.of("language", languageName(language.language())))));
    }

    private void plugins(CommandSender sender, String[] args) {
        if (!require(sender, "clientmodgate.plugins")) return;
        // Paged list commands all follow one pattern. A null page means an error was already sent.
        // Players get the GUI with a zero-based page, so "/cmg plugins 2" opens GUI page 1.
        // Console senders get a text page built by CommandPage.
        Integer requested = requestedPage(sender, args, 1);
        if (requested == null) return;
        if (sender instanceof Player player) {
            gui.openPlugins(player, requested - 1);
            return;
        }
        var catalog = plugin.catalog();
        var page = CommandPage.of(catalog.definitions(), requested);
        pageHeader(sender, text(TextCatalog.Key.PLUGINS_TITLE), page);
        for (var definition : page.entries()) {
            var policy = catalog.policy(definition.id());
            // Only "id" is passed as a raw variable, so it is printed exactly as stored and not
            // run through small-caps rendering like the rest of the line.
            sender.sendMessage(rawTemplate(TextCatalog.Key.COMMAND_PLUGIN_LINE, Map.of(
                            "id", definition.id(),
                            "name", definition.displayName(),
                            "policy", policyName(policy),
                            "version", definition.targetMinecraftVersion()), Set.of("id"),
                    policyColor(policy)));
        }
        pageFooter(sender, page, "/cmg plugins " + (page.number() + 1));
    }

    private void policy(CommandSender sender, String[] args) {
        if (!require(sender, "clientmodgate.plugins")) return;
        // Expects "policy <id> <mode>". The mode is checked before the plugin id, so a bad mode is
        // reported even when the id is also unknown.
        if (args.length < 3) {
            sender.sendMessage(yellow(text(TextCatalog.Key.COMMAND_USAGE_POLICY)));
            return;
        }
        var policy = CmgPolicyMode.parse(args[2]).orElse(null);
        if (policy == null) {
            sender.sendMessage(red(text(TextCatalog.Key.COMMAND_POLICY_INVALID)));
            return;
        }
        // Plugin ids are matched case-insensitively against the installed definitions, and the
        // first match wins. The canonical id is then passed on.
        var definition = plugin.catalog().definitions().stream()
                .filter(candidate -> candidate.id().equalsIgnoreCase(args[1]))
                .findFirst().orElse(null);
        if (definition == null) {
            sender.sendMessage(red(text(TextCatalog.Key.PLUGIN_NOT_INSTALLED)));
            return;
        }
        if (!plugin.setPluginPolicy(definition.id(), policy)) {
            sender.sendMessage(red(text(TextCatalog.Key.PLUGIN_TOGGLE_FAILED,
                    Map.of("plugin", definition.displayName()))));
            return;
        }
        // The same success text is stored in the audit entry and sent to the sender, so the two
        // always read alike in the current language.
        String success = text(policyToggleKey(policy), Map.of("plugin", definition.displayName()));
        plugin.recordAudit(AuditType.MOD_RULE_CHANGED, sender, null, definition.displayName(), success);
        sender.sendMessage(colored(success, policyColor(policy)));
    }

    private void players(CommandSender sender, String[] args) {
        if (!require(sender, "clientmodgate.scan")) return;
        Integer requested = requestedPage(sender, args, 1);
        if (requested == null) return;
        if (sender instanceof Player player) {
            gui.openPlayers(player, requested - 1);
            return;
        }
        // Online players are sorted by name, case-insensitively, so console pages stay stable
        // between calls even though the online collection is not ordered.
        var online = Bukkit.getOnlinePlayers().stream()
                .sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        var page = CommandPage.of(online, requested);
        pageHeader(sender, text(TextCatalog.Key.PLAYERS_TITLE), page);
        for (var target : page.entries()) {
            var result = plugin.scanStore().latest(target.getUniqueId()).orElse(null);
            sender.sendMessage(rawTemplate(TextCatalog.Key.COMMAND_PLAYER_LINE, Map.of(
                            "player", target.getName(),
                            "status", result == null ? text(TextCatalog.Key.STATUS_NOT_SCANNED)
                                    : statusName(result.status()),
                            "loader", result == null ? text(TextCatalog.Key.LOADER_UNKNOWN)
                                    : loaderName(result.loader())), Set.of("player"),
                    result == null ? NamedTextColor.GRAY : statusColor(result.status())));
        }
        pageFooter(sender, page, "/cmg players " + (page.number() + 1));
    }

    private void history(CommandSender sender, String[] args) {
        if (!require(sender, "clientmodgate.scan")) return;
        Integer requested = requestedPage(sender, args, 1);
        if (requested == null) return;
        if (sender instanceof Player player) {
            gui.openHistory(player, requested - 1);
            return;
        }
        // History pages follow the order that the scan store returns its known players in, with no
        // sorting applied here.
        var stored = plugin.scanStore().knownPlayers();
        var page = CommandPage.of(stored, requested);
        pageHeader(sender, text(TextCatalog.Key.SCAN_HISTORY_TITLE), page);
        for (var target : page.entries()) {
            sender.sendMessage(rawTemplate(TextCatalog.Key.COMMAND_HISTORY_LINE, Map.of(
                            "player", target.name(),
                            "status", statusName(target.status()),
                            "time", formatTime(target.lastScanAt())), Set.of("player"),
                    statusColor(target.status())));
        }
        pageFooter(sender, page, "/cmg history " + (page.number() + 1));
    }

    private void sanctions(CommandSender sender, String[] args) {
        if (!require(sender, "clientmodgate.sanctions")) return;
        Integer requested = requestedPage(sender, args, 1);
        if (requested == null) return;
        if (sender instanceof Player player) {
            gui.openSanctions(player, requested - 1);
            return;
        }
        // The merged name map is sorted by display name, case-insensitively, before paging. Its
        // insertion order only affects which name a UUID gets, not the order shown.
        var known = knownSanctionPlayers().entrySet().stream()
                .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
                .toList();
        var page = CommandPage.of(known, requested);
        pageHeader(sender, text(TextCatalog.Key.SANCTIONS_TITLE), page);
        for (var target : page.entries()) {
            var details = plugin.strikeStore().details(target.getKey()).orElse(null);
            // The strike total is the sum of the per-mod counts. A player with no stored details
            // shows 0.
            int strikes = details == null ? 0 : details.strikes().stream()
                    .mapToInt(StrikeStore.ModStrike::count).sum();
            var ban = plugin.sanctionService().activeBan(target.getKey());
            sender.sendMessage(rawTemplate(TextCatalog.Key.COMMAND_SANCTION_LINE, Map.of(
                            "player", target.getValue(),
                            "strikes", strikes,
                            "ban", ban.map(this::banValue).orElse(text(TextCatalog.Key.SANCTION_NOT_BANNED))),
                    Set.of("player"), ban.isPresent() ? NamedTextColor.RED : NamedTextColor.YELLOW));
        }
        pageFooter(sender, page, "/cmg sanctions " + (page.number() + 1));
    }

    private void sanctionDetail(CommandSender sender, String[] args) {
        if (!require(sender, "clientmodgate.sanctions")) return;
        if (args.length < 2) {
            sender.sendMessage(yellow(text(TextCatalog.Key.COMMAND_USAGE_SANCTION)));
            return;
        }
        // The target can be an online name, a UUID string, or a stored name; see resolveUuid.
        // Console output uses the best known name from playerName.
        UUID target = resolveUuid(args[1]).orElse(null);
        if (target == null) {
            sender.sendMessage(red(text(TextCatalog.Key.COMMAND_TARGET_NOT_FOUND,
                    Map.of("player", args[1]))));
            return;
        }
        if (sender instanceof Player player) {
            gui.openSanctionDetail(player, target);
            return;
        }
        String name = playerName(target);
        sender.sendMessage(rawTemplate(TextCatalog.Key.COMMAND_SANCTION_DETAIL_HEADER, Map.of(
                "player", name,
                "uuid", target), Set.of("player", "uuid"), NamedTextColor.RED));
        var ban = plugin.sanctionService().activeBan(target);
        // An active ban is shown in red with its remaining time, or "permanent". Otherwise the
        // not-banned text is shown in green.
        sender.sendMessage(colored(ban.map(value -> text(TextCatalog.Key.SANCTION_ACTIVE_BAN,
                        Map.of("value", banValue(value))))
                .orElse(text(TextCatalog.Key.SANCTION_NOT_BANNED)),
                ban.isPresent() ? NamedTextColor.RED : NamedTextColor.GREEN));
        var strikes = plugin.strikeStore().details(target)
                .map(StrikeStore.PlayerSanctions::strikes)
                .orElse(List.of());
        // An empty strike list ends the report with the empty-page line, after the ban line has
        // already been sent.
        if (strikes.isEmpty()) {
            sender.sendMessage(gray(text(TextCatalog.Key.COMMAND_PAGE_EMPTY)));
            return;
        }
        for (var strike : strikes) {
            sender.sendMessage(yellow(text(TextCatalog.Key.COMMAND_SANCTION_STRIKE, Map.of(
                    "name", strike.displayName(),
                    "count", strike.count(),
                    "time", storedTime(strike.lastDetected())))));
        }
    }

    private void audit(CommandSender sender, String[] args) {
        if (!require(sender, "clientmodgate.audit")) return;
        Integer requested = requestedPage(sender, args, 1);
        if (requested == null) return;
        if (sender instanceof Player player) {
            gui.openAudit(player, requested - 1);
            return;
        }
        // A missing audit store is treated as an empty log, so the header still prints with its
        // empty-page notice.
        var entries = plugin.auditStore() == null ? List.<AuditEntry>of() : plugin.auditStore().list();
        var page = CommandPage.of(entries, requested);
        pageHeader(sender, text(TextCatalog.Key.AUDIT_TITLE), page);
        for (var entry : page.entries()) {
            sender.sendMessage(rawTemplate(TextCatalog.Key.COMMAND_AUDIT_LINE, Map.of(
                            "time", formatTime(entry.occurredAt()),
                            "type", entry.type().name(),
                            "actor", entry.actorName(),
                            "target", entry.subjectName().isBlank() ? "-" : entry.subjectName(),
                            "details", entry.detail().isBlank() ? "-" : entry.detail()),
                    Set.of("actor", "target"), NamedTextColor.DARK_RED));
        }
        pageFooter(sender, page, "/cmg audit " + (page.number() + 1));
    }

    private void scan(CommandSender sender, String[] args) {
        if (!require(sender, "clientmodgate.scan")) return;
        if (args.length < 2) {
            sender.sendMessage(yellow(text(TextCatalog.Key.COMMAND_USAGE_SCAN)));
            return;
        }
        // Only exact names of online players are accepted here. UUIDs and stored names do not work
        // for scans, unlike the player and sanction subcommands.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(red(text(TextCatalog.Key.SCAN_TARGET_NOT_FOUND,
                    Map.of("player", args[1]))));
            return;
        }
        if (sender instanceof Player) {
            gui.startScan(sender, target);
        } else {
            startConsoleScan(sender, target);
        }
    }

    /**
     * Player senders get the detail GUI. Console senders get a text report whose page number is
     * read from the third argument, as in "player Steve 2".
     */
    private void player(CommandSender sender, String[] args) {
        if (!require(sender, "clientmodgate.scan")) return;
        if (args.length < 2) {
            sender.sendMessage(yellow(text(TextCatalog.Key.COMMAND_USAGE_PLAYER)));
            return;
        }
        UUID target = resolveUuid(args[1]).orElse(null);
        if (target == null) {
            sender.sendMessage(red(text(TextCatalog.Key.COMMAND_TARGET_NOT_FOUND,
                    Map.of("player", args[1]))));
            return;
        }
        if (sender instanceof Player viewer) {
            gui.openPlayerDetail(viewer, target);
            return;
        }
        Integer requested = requestedPage(sender, args, 2);
        if (requested == null) return;
        sendPlayerReport(sender, target, requested);
    }

    private void startConsoleScan(CommandSender sender, Player target) {
        // Online state is re-checked and bypass players are refused before any scan is requested
        // for a console sender.
        if (!target.isOnline()) {
            sender.sendMessage(red(text(TextCatalog.Key.SCAN_TARGET_OFFLINE,
                    Map.of("player", target.getName()))));
            return;
        }
        if (target.hasPermission("clientmodgate.bypass")) {
            sender.sendMessage(yellow(text(TextCatalog.Key.PLAYER_BYPASS)));
            return;
        }
        // Builds a baseline timestamp from the latest stored result: its completion time, or its
        // start time if it never completed, or EPOCH if there is no result. This is handed to the
        // tracker together with the target.
        Instant previous = plugin.scanStore().latest(target.getUniqueId())
                .map(result -> result.completedAt() == null
                        ? result.startedAt() : result.completedAt())
                .orElse(Instant.EPOCH);
        // If a scan is already active or the player is quarantined, forceCheck is skipped because
        // the || short-circuits. The command then just waits for that scan's result, and no new
        // audit entry is written for it.
        boolean alreadyRunning = plugin.scanStore().active(target.getUniqueId()).isPresent()
                || plugin.probeService().isQuarantined(target.getUniqueId());
        boolean started = alreadyRunning || plugin.probeService().forceCheck(target);
        if (!started) {
            sender.sendMessage(yellow(text(TextCatalog.Key.SCAN_UNAVAILABLE)));
            return;
        }
        if (!alreadyRunning) {
            plugin.recordAudit(AuditType.PLAYER_CHECK_STARTED, sender, target.getUniqueId(),
                    target.getName(), text(TextCatalog.Key.SCAN_STARTED,
                            Map.of("player", target.getName())));
        }
        sender.sendMessage(green(text(TextCatalog.Key.SCAN_STARTED,
                Map.of("player", target.getName()))));
        // Polling starts right away on the calling thread. Later attempts are scheduled on the
        // server scheduler, with the same request object passed along.
        var request = commandScans.begin(target.getUniqueId(), previous);
        awaitConsoleScan(sender, request, SCAN_POLL_ATTEMPTS);
    }

    private void awaitConsoleScan(CommandSender sender,
            CommandScanTracker.Request request, int attemptsRemaining) {
        // A request the tracker no longer reports as active stops polling silently, with no
        // message to the sender.
        if (!commandScans.active(request)) {
            return;
        }
        var latest = plugin.scanStore().latest(request.target()).orElse(null);
        // Completion is decided by the tracker from the latest stored result. The request is
        // finished before the report is sent, so later polls for it stop.
        if (commandScans.completed(request, latest)) {
            commandScans.finish(request);
            sendPlayerReport(sender, request.target(), 1);
            return;
        }
        if (attemptsRemaining <= 0) {
            commandScans.finish(request);
            sender.sendMessage(red(text(TextCatalog.Key.SCAN_TIMED_OUT,
                    Map.of("player", playerName(request.target())))));
            return;
        }
        // Each attempt schedules exactly one follow-up with one fewer attempt left, so at most
        // SCAN_POLL_ATTEMPTS + 1 checks run per request.
        Bukkit.getScheduler().runTaskLater(plugin,
                () -> awaitConsoleScan(sender, request, attemptsRemaining - 1),
                SCAN_POLL_TICKS);
    }

    private void sendPlayerReport(CommandSender sender, UUID target, int requestedPage) {
        ScanResult result = plugin.scanStore().latest(target).orElse(null);
        // The name stored in the scan result is preferred. Without a result, playerName falls back
        // through the other stores. The header is sent before the null check, so it always
        // appears.
        String name = result == null ? playerName(target) : result.playerName();
        sender.sendMessage(rawTemplate(TextCatalog.Key.COMMAND_PLAYER_REPORT_HEADER, Map.of(
                        "player", name,
                        "uuid", target), Set.of("player", "uuid"),
                NamedTextColor.RED));
        if (result == null) {
            sender.sendMessage(gray(text(TextCatalog.Key.STATUS_NOT_SCANNED)));
            return;
        }
        var report = reportEntries(result);
        // Counts only the extra channel-derived entries. Detected mods are reported separately
        // through detectedMods().size().
        long observed = report.stream().filter(entry -> entry.observed() != null).count();
        sender.sendMessage(colored(text(TextCatalog.Key.COMMAND_PLAYER_REPORT_SUMMARY, Map.of(
                "status", statusName(result.status()),
                "detected", result.detectedMods().size(),
                "observed", observed,
                "checked", result.checkedSignatures())), statusColor(result.status())));
        sender.sendMessage(yellow(text(TextCatalog.Key.COMMAND_PLAYER_REPORT_LOADER, Map.of(
                "loader", loaderName(result.loader())))));
        if (!result.loader().rawBrand().isBlank()) {
            sender.sendMessage(rawTemplate(TextCatalog.Key.COMMAND_PLAYER_REPORT_BRAND, Map.of(
                            "brand", result.loader().rawBrand()), Set.of("brand"),
                    NamedTextColor.GRAY));
        }
        if (result.status() == ScanStatus.FAILED && !result.failureReason().isBlank()) {
            sender.sendMessage(red(text(TextCatalog.Key.COMMAND_PLAYER_REPORT_FAILURE, Map.of(
                    "reason", language.text(result.failureReason())))));
        }
        var page = CommandPage.of(report, requestedPage);
        pageHeader(sender, text(TextCatalog.Key.DASHBOARD_PLAYERS_NAME), page);
        for (var entry : page.entries()) {
            // Each report entry holds exactly one of the two values, which the record constructor
            // enforces, so a null mod means the entry is an observed namespace.
            if (entry.mod() != null) {
                var mod = entry.mod();
                sender.sendMessage(rawTemplate(TextCatalog.Key.COMMAND_PLAYER_REPORT_CMG, Map.of(
                                "name", mod.displayName(),
                                "id", mod.id(),
                                "policy", policyName(mod.policy()),
                                "confidence", mod.confidence()), Set.of("id"),
                        policyColor(mod.policy())));
            } else {
                var namespace = entry.observed();
                sender.sendMessage(rawTemplate(TextCatalog.Key.COMMAND_PLAYER_REPORT_OBSERVED, Map.of(
                                "name", namespace.displayName(),
                                "id", namespace.rawId(),
                                "role", observedRole(namespace.role())), Set.of("id"),
                        observedColor(namespace.role())));
            }
        }
        // The next-page hint uses the UUID instead of the name, so that following it resolves
        // through UUID.fromString even after the player goes offline.
        pageFooter(sender, page, "/cmg player " + target + " " + (page.number() + 1));
    }

    /**
     * Builds the console report list: detected mods first, then client-component namespaces, then
     * loader signals. Observed namespaces are dropped when their raw id or display name matches,
     * after normalisation, the id or display name of any detected mod. For example, a mod with id
     * "sodium-extra" hides an observed namespace "sodium_extra", because both normalise to
     * "sodiumextra". The list returned is unmodifiable.
     */
    static List<CommandReportEntry> reportEntries(ScanResult result) {
        Objects.requireNonNull(result, "result");
        List<CommandReportEntry> entries = new ArrayList<>();
        Set<String> represented = new HashSet<>();
        for (DetectedMod mod : result.detectedMods()) {
            entries.add(CommandReportEntry.cmg(mod));
            represented.add(comparableIdentifier(mod.id()));
            represented.add(comparableIdentifier(mod.displayName()));
        }
        ClientChannelIndex index = ClientChannelIndex.from(result.loader());
        List<ObservedChannelNamespace> observedNamespaces = new ArrayList<>(index.clientComponents());
        observedNamespaces.addAll(index.loaderSignals());
        for (ObservedChannelNamespace observed : observedNamespaces) {
            if (!represented.contains(comparableIdentifier(observed.rawId()))
                    && !represented.contains(comparableIdentifier(observed.displayName()))) {
                entries.add(CommandReportEntry.observed(observed));
            }
        }
        return List.copyOf(entries);
    }

    private enum SanctionAction { UNBAN, RESET, CLEAR }

    /**
     * Shared handler for unban, reset and clear. The target name is resolved before the try block,
     * so the failure message can name the player too.
     */
    private void sanction(CommandSender sender, String[] args, SanctionAction action) {
        if (!require(sender, "clientmodgate.sanctions")) return;
        if (args.length < 2) {
            TextCatalog.Key usage = switch (action) {
                case UNBAN -> TextCatalog.Key.COMMAND_USAGE_UNBAN;
                case RESET -> TextCatalog.Key.COMMAND_USAGE_RESET;
                case CLEAR -> TextCatalog.Key.COMMAND_USAGE_CLEAR;
            };
            sender.sendMessage(yellow(text(usage)));
            return;
        }
        UUID target = resolveUuid(args[1]).orElse(null);
        if (target == null) {
            sender.sendMessage(red(text(TextCatalog.Key.COMMAND_TARGET_NOT_FOUND,
                    Map.of("player", args[1]))));
            return;
        }
        String name = playerName(target);
        try {
            switch (action) {
                case UNBAN -> {
                    // An audit entry is written only when a ban was actually removed. Otherwise
                    // the sender is told in yellow that the player was not banned.
                    boolean removed = plugin.sanctionService().unban(target);
                    if (removed) {
                        plugin.recordAudit(AuditType.SANCTION_CLEARED, sender, target, name,
                                text(TextCatalog.Key.SANCTION_UNBAN_SUCCESS, Map.of("player", name)));
                    }
                    sender.sendMessage(colored(text(removed
                                    ? TextCatalog.Key.SANCTION_UNBAN_SUCCESS
                                    : TextCatalog.Key.SANCTION_NOT_BANNED_RESULT,
                            Map.of("player", name)), removed ? NamedTextColor.GREEN
                            : NamedTextColor.YELLOW));
                }
                case RESET -> {
                    // Reset and clear are audited every time they return normally, whether or not
                    // the player had any strikes or bans.
                    plugin.sanctionService().resetStrikes(target);
                    plugin.recordAudit(AuditType.SANCTION_CLEARED, sender, target, name,
                            text(TextCatalog.Key.SANCTION_RESET_SUCCESS, Map.of("player", name)));
                    sender.sendMessage(green(text(TextCatalog.Key.SANCTION_RESET_SUCCESS,
                            Map.of("player", name))));
                }
                case CLEAR -> {
                    plugin.sanctionService().clearAll(target);
                    plugin.recordAudit(AuditType.SANCTION_CLEARED, sender, target, name,
                            text(TextCatalog.Key.SANCTION_CLEAR_SUCCESS, Map.of("player", name)));
                    sender.sendMessage(green(text(TextCatalog.Key.SANCTION_CLEAR_SUCCESS,
                            Map.of("player", name))));
                }
            }
        } catch (RuntimeException exception) {
            TextCatalog.Key failed = switch (action) {
                case UNBAN -> TextCatalog.Key.SANCTION_UNBAN_FAILED;
                case RESET -> TextCatalog.Key.SANCTION_RESET_FAILED;
                case CLEAR -> TextCatalog.Key.SANCTION_CLEAR_FAILED;
            };
            sender.sendMessage(red(text(failed, Map.of("player", name))));
        }
    }

    private void reload(CommandSender sender) {
        if (!require(sender, "clientmodgate.reload")) return;
        // The language service is switched to the configured language only after a successful
        // reload, so a failed reload keeps the current language.
        boolean reloaded = plugin.reloadGateConfig();
        if (reloaded) {
            language.setLanguage(plugin.probeService().config().language());
            plugin.recordAudit(AuditType.SETTINGS_RELOADED, sender, null, "ClientModGate",
                    text(TextCatalog.Key.RELOAD_SUCCESS));
        }
        sender.sendMessage(colored(text(reloaded
                        ? TextCatalog.Key.RELOAD_SUCCESS
                        : TextCatalog.Key.RELOAD_FAILED),
                reloaded ? NamedTextColor.GREEN : NamedTextColor.RED));
    }

    private void language(CommandSender sender, String[] args) {
        if (!require(sender, "clientmodgate.language")) return;
        if (args.length < 2) {
            // With no argument, players get the language picker GUI. The console gets the current
            // language and the usage line.
            if (sender instanceof Player player) {
                gui.openLanguage(player);
            } else {
                sender.sendMessage(yellow(text(TextCatalog.Key.LANGUAGE_CURRENT,
                        Map.of("language", languageName(language.language())))));
                sender.sendMessage(yellow(text(TextCatalog.Key.COMMAND_USAGE_LANGUAGE)));
            }
            return;
        }
        var selected = PluginLanguage.find(args[1]).orElse(null);
        if (selected == null) {
            sender.sendMessage(red(text(TextCatalog.Key.LANGUAGE_INVALID)));
            return;
        }
        // Choosing the language already in use is refused without writing anything or an audit
        // entry.
        if (language.language() == selected) {
            sender.sendMessage(yellow(text(TextCatalog.Key.LANGUAGE_ALREADY_SELECTED,
                    Map.of("language", languageName(selected)))));
            return;
        }
        // The plugin-level change is made first. The in-memory language service is switched only
        // when that succeeds, so a failure leaves both unchanged.
        boolean updated = plugin.setLanguage(selected);
        if (!updated) {
            sender.sendMessage(red(text(TextCatalog.Key.LANGUAGE_CHANGE_FAILED)));
            return;
        }
        language.setLanguage(selected);
        plugin.recordAudit(AuditType.LANGUAGE_CHANGED, sender, null, selected.code(),
                text(TextCatalog.Key.LANGUAGE_SELECTED, Map.of("language", languageName(selected))));
        sender.sendMessage(green(text(TextCatalog.Key.LANGUAGE_SELECTED,
                Map.of("language", languageName(selected)))));
    }

    /**
     * Each usage line is shown only when the sender holds its permission. The header lines and the
     * shortcuts line are always shown.
     */
    private void help(CommandSender sender) {
        sender.sendMessage(colored(text(TextCatalog.Key.COMMAND_HEADER), NamedTextColor.RED));
        sender.sendMessage(colored(text(TextCatalog.Key.COMMAND_USAGE_HEADER), NamedTextColor.WHITE));
        usage(sender, TextCatalog.Key.COMMAND_USAGE_SELF, "clientmodgate.self");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_ROOT, "clientmodgate.admin");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_STATUS, "clientmodgate.admin");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_PLUGINS, "clientmodgate.plugins");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_POLICY, "clientmodgate.plugins");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_PLAYERS, "clientmodgate.scan");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_PLAYER, "clientmodgate.scan");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_SCAN, "clientmodgate.scan");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_CHECK, "clientmodgate.scan");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_HISTORY, "clientmodgate.scan");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_SANCTIONS, "clientmodgate.sanctions");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_SANCTION, "clientmodgate.sanctions");
        marketplaceHelpKeys().forEach(key ->
                usage(sender, key, "clientmodgate.marketplace"));
        usage(sender, TextCatalog.Key.COMMAND_USAGE_AUDIT, "clientmodgate.audit");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_UNBAN, "clientmodgate.sanctions");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_RESET, "clientmodgate.sanctions");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_CLEAR, "clientmodgate.sanctions");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_RELOAD, "clientmodgate.reload");
        usage(sender, TextCatalog.Key.COMMAND_USAGE_LANGUAGE, "clientmodgate.language");
        sender.sendMessage(colored(text(TextCatalog.Key.COMMAND_USAGE_SHORTCUTS), NamedTextColor.RED));
    }

    private void usage(CommandSender sender, TextCatalog.Key key, String permission) {
        if (ModGuiService.allowed(sender, permission)) {
            sender.sendMessage(yellow(text(key)));
        }
    }

    /**
     * Returns 1 when no page argument exists at the given index. A value that is not a positive
     * integer, such as "0", "-3" or "abc", sends the invalid-page message and returns null, which
     * callers treat as an abort.
     */
    private Integer requestedPage(CommandSender sender, String[] args, int index) {
        if (args.length <= index) return 1;
        try {
            int page = Integer.parseInt(args[index]);
            if (page > 0) return page;
        } catch (NumberFormatException ignored) {
            // Non-numeric input is reported below like a non-positive page.
        }
        sender.sendMessage(red(text(TextCatalog.Key.COMMAND_PAGE_INVALID)));
        return null;
    }

    private void pageHeader(CommandSender sender, String title, CommandPage<?> page) {
        sender.sendMessage(red(text(TextCatalog.Key.COMMAND_PAGE_HEADER, Map.of(
                "title", title,
                "page", page.number(),
                "pages", page.pageCount(),
                "total", page.total()))));
        if (page.entries().isEmpty()) {
            sender.sendMessage(gray(text(TextCatalog.Key.COMMAND_PAGE_EMPTY)));
        }
    }

    private void pageFooter(CommandSender sender, CommandPage<?> page, String nextCommand) {
        // The hint is shown only when a later page exists. Callers build the next command from
        // page.number() + 1.
        if (page.hasNext()) {
            sender.sendMessage(rawTemplate(TextCatalog.Key.COMMAND_PAGE_HINT,
                    Map.of("command", nextCommand), Set.of("command"),
                    NamedTextColor.YELLOW));
        }
    }

    /**
     * Merges player names from three sources, keyed by UUID. Strike-store names always win, while
     * scan-store and ban names only fill UUIDs not yet present. If the same UUID appears as
     * "Steve" in strikes and "steve2" in scans, "Steve" is kept.
     */
    private Map<UUID, String> knownSanctionPlayers() {
        Map<UUID, String> players = new LinkedHashMap<>();
        plugin.strikeStore().knownPlayers()
                .forEach(player -> players.put(player.uuid(), player.name()));
        plugin.scanStore().knownPlayers()
                .forEach(player -> players.putIfAbsent(player.uuid(), player.name()));
        plugin.sanctionService().knownBans()
                .forEach(player -> players.putIfAbsent(player.uuid(), player.name()));
        return players;
    }

    private String banValue(SanctionService.BanInfo ban) {
        if (ban.permanent()) {
            return text(TextCatalog.Key.SANCTION_PERMANENT);
        }
        // The remaining time is measured from now to the expiry, so repeated calls show a
        // shrinking value. Formatting depends on the current language.
        Duration remaining = Duration.between(Instant.now(), ban.expiration());
        return BanTimeFormatter.remaining(remaining, language.language());
    }

    private String policyName(CmgPolicyMode policy) {
        return text(switch (policy) {
            case ALLOW -> TextCatalog.Key.PLUGIN_STATUS_ALLOWED;
            case MONITOR -> TextCatalog.Key.PLUGIN_STATUS_MONITORED;
            case BLOCK -> TextCatalog.Key.PLUGIN_STATUS_BLOCKED;
        });
    }
    private static TextCatalog.Key policyToggleKey(CmgPolicyMode policy) {
        return switch (policy) {
            case ALLOW -> TextCatalog.Key.PLUGIN_TOGGLE_ALLOWED;
            case MONITOR -> TextCatalog.Key.PLUGIN_TOGGLE_MONITORED;
            case BLOCK -> TextCatalog.Key.PLUGIN_TOGGLE_BLOCKED;
        };
    }

    private static NamedTextColor policyColor(CmgPolicyMode policy) {
        return switch (policy) {
            case ALLOW -> NamedTextColor.GREEN;
            case MONITOR -> NamedTextColor.GOLD;
            case BLOCK -> NamedTextColor.RED;
        };
    }

    private String statusName(ScanStatus status) {
        return text(switch (status) {
            case IN_PROGRESS -> TextCatalog.Key.STATUS_CHECKING;
            case CLEAN -> TextCatalog.Key.STATUS_PASSED;
            case DETECTED -> TextCatalog.Key.STATUS_DETECTED;
            case BLOCKED -> TextCatalog.Key.STATUS_KICKED;
            case BYPASSED -> TextCatalog.Key.STATUS_BYPASSED;
            case FAILED -> TextCatalog.Key.STATUS_FAILED;
        });
    }

    private static NamedTextColor statusColor(ScanStatus status) {
        return switch (status) {
            case IN_PROGRESS -> NamedTextColor.YELLOW;
            case CLEAN -> NamedTextColor.GREEN;
            case DETECTED -> NamedTextColor.GOLD;
            case BLOCKED, FAILED -> NamedTextColor.RED;
            case BYPASSED -> NamedTextColor.LIGHT_PURPLE;
        };
    }

    /**
     * Vanilla, Fabric, NeoForge and unknown loaders use catalog text. Quilt and Forge use the
     * enum's own display name. An unknown loader with a non-blank brand is shown as a custom
     * loader with that brand.
     */
    private String loaderName(LoaderObservation observation) {
        return switch (observation.type()) {
            case VANILLA -> text(TextCatalog.Key.LOADER_VANILLA);
            case FABRIC -> text(TextCatalog.Key.LOADER_FABRIC);
            case QUILT, FORGE -> observation.type().displayName();
            case NEOFORGE -> text(TextCatalog.Key.LOADER_NEOFORGE);
            case UNKNOWN -> observation.rawBrand().isBlank()
                    ? text(TextCatalog.Key.LOADER_UNKNOWN)
                    : text(TextCatalog.Key.LOADER_CUSTOM, Map.of("brand", observation.rawBrand()));
        };
    }

    private String observedRole(ObservedChannelNamespace.Role role) {
        return text(switch (role) {
            case CLIENT_COMPONENT -> TextCatalog.Key.COMMAND_OBSERVED_ROLE_CLIENT;
            case LOADER -> TextCatalog.Key.COMMAND_OBSERVED_ROLE_LOADER;
            case PROTOCOL -> TextCatalog.Key.COMMAND_OBSERVED_ROLE_PROTOCOL;
        });
    }

    private static NamedTextColor observedColor(ObservedChannelNamespace.Role role) {
        return switch (role) {
            case CLIENT_COMPONENT -> NamedTextColor.GREEN;
            case LOADER -> NamedTextColor.GOLD;
            case PROTOCOL -> NamedTextColor.GRAY;
        };
    }

    /**
     * Normalises for loose matching: lower-cases with Locale.ROOT, then drops every character
     * outside a-z and 0-9. For example, "Fabric-API" becomes "fabricapi". Letters outside ASCII
     * are removed entirely.
     */
    private static String comparableIdentifier(String value) {
        return value.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]", "");
    }

    private static String formatTime(Instant instant) {
        return instant == null ? "-" : CONSOLE_TIME.format(instant);
    }

    /**
     * Instant.parse throws on null as well as on malformed text, and both are caught here. Null or
     * blank values become the "never" text, and any other unparsable value is shown as stored.
     */
    private String storedTime(String value) {
        try {
            return formatTime(Instant.parse(value));
        } catch (RuntimeException ignored) {
            return value == null || value.isBlank() ? text(TextCatalog.Key.COMMON_NEVER) : value;
        }
    }

    /**
     * Builds a message in which raw variables are kept out of the text lookup. The loop then looks
     * for their literal "{name}" markers in the returned template and splices the values in
     * without small-caps rendering, while the literal parts around them are rendered in small
     * caps. For example, for "Player {player} ok" it appends "Player ", then the raw value, then
     * moves the offset to 7 + 6 + 2 = 15 and appends " ok".
     */
    private Component rawTemplate(TextCatalog.Key key, Map<String, ?> variables,
            Set<String> rawVariables, NamedTextColor color) {
        Map<String, Object> ordinary = new LinkedHashMap<>();
        variables.forEach((name, value) -> {
            if (!rawVariables.contains(name)) {
                ordinary.put(name, value);
            }
        });
        String template = text(key, ordinary);
        Component result = Component.empty();
        int offset = 0;
        while (offset < template.length()) {
            int next = template.length();
            String selected = null;
            // Picks the earliest marker among all raw names, so several raw variables are
            // substituted in the order they appear in the text, whatever order the set iterates
            // in.
            for (String name : rawVariables) {
                int candidate = template.indexOf("{" + name + "}", offset);
                if (candidate >= 0 && candidate < next) {
                    next = candidate;
                    selected = name;
                }
            }
            // When no marker remains, the rest of the template is appended as one segment and the
            // loop ends. A raw variable whose marker never appears is therefore simply not shown.
            if (selected == null) {
                result = result.append(SmallCapsText.render(Component.text(
                        template.substring(offset), color)));
                break;
            }
            if (next > offset) {
                result = result.append(SmallCapsText.render(Component.text(
                        template.substring(offset, next), color)));
            }
            result = result.append(Component.text(
                    Objects.toString(variables.get(selected), ""), color));
            // Skips past the marker: its start, plus the name length, plus 2 for the braces.
            offset = next + selected.length() + 2;
        }
        return result;
    }

    /**
     * Drops the leading arguments. A non-positive amount returns the same array, and an amount
     * that reaches the length returns an empty array.
     */
    private static String[] shift(String[] args, int amount) {
        if (amount <= 0) return args;
        if (amount >= args.length) return new String[0];
        return Arrays.copyOfRange(args, amount, args.length);
    }

    /**
     * Turns a shortcut such as ["mr", "search", "sodium"] into ["modrinth", "search", "sodium"].
     * The alias slot is replaced by the source name and the rest is copied. The result always has
     * at least one element, so the source name is always forwarded.
     */
    private static String[] marketplaceArguments(MarketplaceSource source,
            String[] commandArguments) {
        String[] forwarded = new String[Math.max(1, commandArguments.length)];
        forwarded[0] = source == MarketplaceSource.MODRINTH ? "modrinth" : "curseforge";
        if (commandArguments.length > 1) {
            System.arraycopy(commandArguments, 1, forwarded, 1, commandArguments.length - 1);
        }
        return forwarded;
    }

    private void marketplace(CommandSender sender, String[] args) {
        if (!require(sender, "clientmodgate.marketplace")) return;
        // A player with no further arguments gets the marketplace GUI. The console with no
        // arguments passes an empty array on to the marketplace service.
        if (args.length < 2 && sender instanceof Player player) {
            gui.openMarketplace(player);
            return;
        }
        // A false result from the marketplace service is reported as an invalid source. The
        // shortcut path below ignores that result, because it always supplies a valid source name.
        if (!marketplaceCommands.execute(sender, shift(args, 1))) {
            sender.sendMessage(red(text(TextCatalog.Key.COMMAND_MARKETPLACE_SOURCE_INVALID)));
        }
    }

    private void marketplaceShortcut(CommandSender sender, String[] args, MarketplaceSource source) {
        if (!require(sender, "clientmodgate.marketplace")) return;
        marketplaceCommands.execute(sender, marketplaceArguments(source, args));
    }

    private boolean require(CommandSender sender, String permission) {
        if (ModGuiService.allowed(sender, permission)) return true;
        sender.sendMessage(red(text(TextCatalog.Key.COMMAND_NO_PERMISSION)));
        return false;
    }

    /**
     * Tries, in order, an exact online name, a UUID string, the strike store's lookup, a
     * case-insensitive scan-store name, and a case-insensitive ban name. The first match wins, so
     * an online player takes priority over an older stored player with the same name.
     */
    private Optional<UUID> resolveUuid(String input) {
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) return Optional.of(online.getUniqueId());
        try {
            return Optional.of(UUID.fromString(input));
        } catch (IllegalArgumentException ignored) {
            // Fall through to stored names.
        }
        return plugin.strikeStore().findPlayer(input)
                .map(StrikeStore.StoredPlayer::uuid)
                .or(() -> plugin.scanStore().knownPlayers().stream()
                        .filter(player -> player.name().equalsIgnoreCase(input))
                        .map(ScanStore.StoredPlayer::uuid).findFirst())
                .or(() -> plugin.sanctionService().knownBans().stream()
                        .filter(player -> player.name().equalsIgnoreCase(input))
                        .map(SanctionService.StoredBan::uuid).findFirst());
    }

    /**
     * The name is looked up in the latest scan result, then in strike details, then in stored
     * bans, then in the server's offline-player record. If none of them has a name, the UUID
     * string itself is used, so the result is never null.
     */
    private String playerName(UUID uuid) {
        return plugin.scanStore().latest(uuid)
                .map(ScanResult::playerName)
                .or(() -> plugin.strikeStore().details(uuid)
                        .map(StrikeStore.PlayerSanctions::name))
                .or(() -> plugin.sanctionService().knownBans().stream()
                        .filter(player -> player.uuid().equals(uuid))
                        .map(SanctionService.StoredBan::name).findFirst())
                .orElseGet(() -> {
                    String name = Bukkit.getOfflinePlayer(uuid).getName();
                    return name == null ? uuid.toString() : name;
                });
    }

    private String languageName(PluginLanguage selected) {
        // Only FR maps to the French name. Every other language is shown with the English name.
        return text(selected == PluginLanguage.FR
                ? TextCatalog.Key.LANGUAGE_FRENCH : TextCatalog.Key.LANGUAGE_ENGLISH);
    }

    private String text(TextCatalog.Key key) { return language.text(key); }
    private String text(TextCatalog.Key key, Map<String, ?> variables) {
        return language.text(key, variables);
    }

    private static Component colored(String value, NamedTextColor color) {
        return SmallCapsText.render(Component.text(value, color));
    }

    private static Component green(String value) { return colored(value, NamedTextColor.GREEN); }
    private static Component gold(String value) { return colored(value, NamedTextColor.GOLD); }
    private static Component gray(String value) { return colored(value, NamedTextColor.GRAY); }
    private static Component yellow(String value) { return colored(value, NamedTextColor.YELLOW); }
    private static Component red(String value) { return colored(value, NamedTextColor.RED); }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First-word completions drop subcommands the sender lacks permission for. Names with no
        // mapped permission, such as help, are always offered.
        if (args.length == 1) {
            return filter(SUBCOMMANDS.stream()
                            .filter(value -> {
                                String permission = permissionForSubcommand(value);
                                return permission == null || ModGuiService.allowed(sender, permission);
                            })
                            .toList(),
                    args[0]);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("scan") || args[0].equalsIgnoreCase("s")
                || args[0].equalsIgnoreCase("check"))) {
            if (!ModGuiService.allowed(sender, "clientmodgate.scan")) {
                return List.of();
            }
            // Scan targets are online player names only, matching what scan() accepts. "check"
            // also offers the literal "history" so that "check history" can be completed.
            List<String> targets = new ArrayList<>(Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .toList());
            if (args[0].equalsIgnoreCase("check")) {
                targets.add("history");
            }
            return filter(targets, args[1]);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("player")
                || args[0].equalsIgnoreCase("sanction") || args[0].equalsIgnoreCase("unban")
                || args[0].equalsIgnoreCase("reset") || args[0].equalsIgnoreCase("clear"))) {
            boolean playerReport = args[0].equalsIgnoreCase("player");
            // The player report needs the scan permission. The sanction actions need the sanctions
            // permission and also offer names known only from strikes or bans.
            String permission = playerReport ? "clientmodgate.scan" : "clientmodgate.sanctions";
            if (!ModGuiService.allowed(sender, permission)) {
                return List.of();
            }
            List<String> online = Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .toList();
            List<String> scanned = plugin.scanStore().knownPlayers().stream()
                    .map(ScanStore.StoredPlayer::name)
                    .toList();
            List<String> sanctioned = Stream.concat(
                            plugin.strikeStore().knownPlayers().stream()
                                    .map(StrikeStore.StoredPlayer::name),
                            plugin.sanctionService().knownBans().stream()
                                    .map(SanctionService.StoredBan::name))
                    .toList();
            return filter(targetCompletions(playerReport, online, scanned, sanctioned), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("policy")) {
            if (!ModGuiService.allowed(sender, "clientmodgate.plugins")) {
                return List.of();
            }
            return filter(plugin.catalog().definitions().stream()
                    .map(CmgPluginDefinition::id).toList(), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("policy")) {
            if (!ModGuiService.allowed(sender, "clientmodgate.plugins")) {
                return List.of();
            }
            return filter(List.of("allow", "monitor", "block"), args[2]);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("language") || args[0].equalsIgnoreCase("lang"))) {
            if (!ModGuiService.allowed(sender, "clientmodgate.language")) {
                return List.of();
            }
            return filter(List.of("en", "fr"), args[1]);
        }
        if (args.length >= 2 && (args[0].equalsIgnoreCase("download")
                || args[0].equalsIgnoreCase("dl") || args[0].equalsIgnoreCase("marketplace"))) {
            if (!ModGuiService.allowed(sender, "clientmodgate.marketplace")) {
                return List.of();
            }
            // Marketplace completion is delegated with the subcommand word removed, so the service
            // sees the same argument layout that execute receives.
            return marketplaceCommands.complete(sender, shift(args, 1));
        }
        if (args.length >= 2 && (args[0].equalsIgnoreCase("mr") || args[0].equalsIgnoreCase("cf"))) {
            if (!ModGuiService.allowed(sender, "clientmodgate.marketplace")) {
                return List.of();
            }
            MarketplaceSource source = args[0].equalsIgnoreCase("mr")
                    ? MarketplaceSource.MODRINTH : MarketplaceSource.CURSEFORGE;
            // Shortcut completion rewrites the alias to the source name first, so "mr" and
            // "download modrinth" complete the same way.
            return marketplaceCommands.complete(sender, marketplaceArguments(source, args));
        }
        return List.of();
    }

    /**
     * Removes duplicates case-insensitively while keeping the first spelling, keeps values whose
     * lower-cased form starts with the lower-cased prefix, and sorts case-insensitively. For
     * example, ["Steve", "steve", "Alex"] with prefix "s" gives ["Steve"]. An empty prefix keeps
     * everything.
     */
    static List<String> filter(List<String> values, String prefix) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        Map<String, String> distinct = new LinkedHashMap<>();
        values.forEach(value -> distinct.putIfAbsent(value.toLowerCase(Locale.ROOT), value));
        return distinct.values().stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalized))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    static List<String> rootCompletions(String prefix) {
        return filter(SUBCOMMANDS, prefix);
    }

    static List<TextCatalog.Key> marketplaceHelpKeys() {
        return List.of(
                TextCatalog.Key.COMMAND_USAGE_MARKETPLACE,
                TextCatalog.Key.COMMAND_MARKETPLACE_CLI_USAGE);
    }

    /**
     * Merges names in the order online, then scanned, then (for sanction actions only) sanctioned,
     * and removes exact duplicates. Case-insensitive duplicates are removed later by filter.
     */
    static List<String> targetCompletions(boolean playerReport, Collection<String> online,
            Collection<String> scanned, Collection<String> sanctioned) {
        var names = new LinkedHashSet<String>(online);
        names.addAll(scanned);
        if (!playerReport) {
            names.addAll(sanctioned);
        }
        return new ArrayList<>(names);
    }

    /**
     * Strips any namespace prefix before comparing, so "clientmodgate:mod" counts as "mod". A null
     * label becomes an empty string and never matches. Administrators never get the self report,
     * even when they use the "mod" label.
     */
    static boolean opensSelfReport(String label, boolean administrator) {
        String normalized = Objects.requireNonNullElse(label, "");
        int namespace = normalized.lastIndexOf(':');
        if (namespace >= 0) normalized = normalized.substring(namespace + 1);
        return !administrator && normalized.equalsIgnoreCase("mod");
    }

    /**
     * Maps each root name to the permission its handler checks. help and any unlisted name return
     * null, which tab completion treats as open to everyone.
     */
    private static String permissionForSubcommand(String subcommand) {
        return switch (subcommand) {
            case "dashboard", "gui", "status" -> "clientmodgate.admin";
            case "plugins", "mods", "policy" -> "clientmodgate.plugins";
            case "players", "player", "history", "h", "scan", "s", "check" ->
                    "clientmodgate.scan";
            case "sanctions", "bans", "sanction", "unban", "reset", "clear" ->
                    "clientmodgate.sanctions";
            case "download", "marketplace", "dl", "mr", "cf" ->
                    "clientmodgate.marketplace";
            case "audit", "activity" -> "clientmodgate.audit";
            case "reload" -> "clientmodgate.reload";
            case "language", "lang" -> "clientmodgate.language";
            case "help" -> null;
            default -> null;
        };
    }

    /**
     * One line of the console player report: either a detected mod or an observed channel
     * namespace, never both and never neither.
     */
    record CommandReportEntry(DetectedMod mod, ObservedChannelNamespace observed) {
        CommandReportEntry {
            // The equality test fails when both values are null or both are set, so exactly one
            // non-null value is required.
            if ((mod == null) == (observed == null)) {
                throw new IllegalArgumentException("Exactly one report value is required");
            }
        }

        static CommandReportEntry cmg(DetectedMod mod) {
            return new CommandReportEntry(Objects.requireNonNull(mod, "mod"), null);
        }

        static CommandReportEntry observed(ObservedChannelNamespace observed) {
            return new CommandReportEntry(null, Objects.requireNonNull(observed, "observed"));
        }
    }
}
