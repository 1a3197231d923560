/*
 * Builds and drives the plugin's chest-menu administration screens. Each open method checks a
 * permission, builds a 54-slot inventory through screen(), fills its items, records a GuiAction in
 * the GuiHolder for every clickable slot, and opens it. onClick reads the holder's action for the
 * clicked slot and dispatches it to the open, install, policy, language, reload and sanction
 * methods. Per-viewer maps keyed by UUID carry one-shot notices from an action to the screen that
 * follows it, and track which asynchronous marketplace request is still current. Archive listing,
 * marketplace browsing and installs, and scan polling run off-thread or on scheduled ticks; their
 * results come back through runGuiCallback before any screen is redrawn.
 */
package fr.valrirex.clientmodgate.gui;

import fr.valrirex.clientmodgate.ClientModGatePlugin;
import fr.valrirex.clientmodgate.audit.AuditEntry;
import fr.valrirex.clientmodgate.audit.AuditStore;
import fr.valrirex.clientmodgate.audit.AuditType;
import fr.valrirex.clientmodgate.config.cmg.CmgPluginDefinition;
import fr.valrirex.clientmodgate.config.cmg.CmgPluginRegistry;
import fr.valrirex.clientmodgate.config.cmg.CmgPolicyMode;
import fr.valrirex.clientmodgate.i18n.LanguageService;
import fr.valrirex.clientmodgate.i18n.PluginLanguage;
import fr.valrirex.clientmodgate.i18n.TextCatalog;
import fr.valrirex.clientmodgate.marketplace.LocalImportArchive;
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
import fr.valrirex.clientmodgate.penalty.BanTimeFormatter;
import fr.valrirex.clientmodgate.penalty.SanctionService;
import fr.valrirex.clientmodgate.penalty.StrikeStore;
import fr.valrirex.clientmodgate.scan.ClientChannelIndex;
import fr.valrirex.clientmodgate.scan.DetectedMod;
import fr.valrirex.clientmodgate.scan.LoaderObservation;
import fr.valrirex.clientmodgate.scan.LoaderType;
import fr.valrirex.clientmodgate.scan.ObservedChannelNamespace;
import fr.valrirex.clientmodgate.scan.ScanResult;
import fr.valrirex.clientmodgate.scan.ScanStatus;
import fr.valrirex.clientmodgate.scan.ScanStore;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;

public final class ModGuiService implements Listener {
    /**
     * allowed() accepts this permission in place of any specific one, so a holder of
     * ADMIN_PERMISSION can reach every screen. The dashboard itself requires it directly.
     */
    public static final String ADMIN_PERMISSION = "clientmodgate.admin";
    /**
     * GUI_PERMISSION is the same string as ADMIN_PERMISSION, so checking either has the same
     * effect.
     */
    public static final String GUI_PERMISSION = ADMIN_PERMISSION;
    public static final String SELF_PERMISSION = "clientmodgate.self";
    public static final String SCAN_PERMISSION = "clientmodgate.scan";
    public static final String POLICY_PERMISSION = "clientmodgate.plugins";
    public static final String SANCTIONS_PERMISSION = "clientmodgate.sanctions";
    public static final String LANGUAGE_PERMISSION = "clientmodgate.language";
    public static final String RELOAD_PERMISSION = "clientmodgate.reload";
    public static final String MARKETPLACE_PERMISSION = "clientmodgate.marketplace";
    public static final String AUDIT_PERMISSION = "clientmodgate.audit";

    /**
     * The inner seven columns of the four middle rows of a 54-slot chest, 28 cells in all. List
     * screens put entry i of a page into CONTENT_SLOTS[i]. decorate() clears exactly these cells,
     * while the top row, the side columns and the bottom row hold headers, borders and navigation.
     */
    private static final int[] CONTENT_SLOTS = {
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    };
    /**
     * PAGE_SIZE is 28, so page p shows entries 28p to 28p+27. For example, 60 entries give pages
     * 0, 1 and 2, and page 2 holds four entries.
     */
    private static final int PAGE_SIZE = CONTENT_SLOTS.length;
    /**
     * compactLore trims lore to this many lines. loaderEvidenceLore also uses it to decide whether
     * its notice line still fits.
     */
    private static final int MAX_LORE_LINES = 3;
    /**
     * awaitScan polls every 5 ticks, so 200 attempts wait at most 1000 ticks before returning to
     * the report, even if no new result has arrived.
     */
    private static final int SCAN_POLL_ATTEMPTS = 200;
    /**
     * formatTime applies this pattern after converting instants to the server's default time zone.
     */
    private static final DateTimeFormatter DATE_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ClientModGatePlugin plugin;
    private final LanguageService language;
    /**
     * Volatile because updateMarketplaceServices can replace it while marketplace screens are
     * open. A null value makes marketplace actions show the disabled or error screen instead of
     * calling a service.
     */
    private volatile MarketplaceService marketplace;
    /**
     * Null disables the local archive source: its button turns grey, and the import screens show
     * the unavailable message.
     */
    private volatile LocalImportService localImports;
    /**
     * May be null; openAudit then shows an empty list.
     */
    private final AuditStore audit;
    /**
     * A notice stored for a viewer is drawn once in slot 47 by the next openMarketplacePage call
     * for that viewer, then removed.
     */
    private final Map<UUID, MarketplaceNotice> marketplacePageNotices = new HashMap<>();
    /**
     * Last marketplace page shown to each viewer. Install-all and reopenMarketplacePage reuse it
     * only when source, page, query and loader all match; otherwise they fetch again.
     */
    private final Map<UUID, MarketplacePage> marketplacePages = new HashMap<>();
    /**
     * Remembers, per viewer, projects whose install failed for compatibility reasons. They are
     * drawn greyed out without an install action and are left out of install-all.
     */
    private final MarketplaceCompatibilityTracker marketplaceCompatibility =
        new MarketplaceCompatibilityTracker();
    /**
     * Display name of the archive just imported, drawn once in slot 50 of the next local import
     * page.
     */
    private final Map<UUID, String> localImportNotices = new HashMap<>();
    /**
     * Number of the viewer's current asynchronous marketplace or local import operation. A
     * callback whose number no longer matches is stale and does not redraw anything.
     */
    private final Map<UUID, Long> marketplaceRequests = new HashMap<>();
    /**
     * Outcome of the last reload for a viewer, consumed by the next openDashboard call to colour
     * the reload button.
     */
    private final Map<UUID, Boolean> reloadNotices = new HashMap<>();
    /**
     * Result of the last policy change for a viewer, consumed by the next plugin list or player
     * report to draw slot 51.
     */
    private final Map<UUID, PolicyNotice> policyNotices = new HashMap<>();
    /**
     * Tracks the single pending return from a scan loading screen to the player report for each
     * viewer. Close and quit cancel it, and finishScanReturn opens the report only if the tracker
     * accepts the request.
     */
    private final ScanReturnTracker scanReturns = new ScanReturnTracker();
    /**
     * Only ever incremented, and shared by all viewers, so each request number is unique. That
     * uniqueness lets a newer request invalidate an older one.
     */
    private long marketplaceRequestSequence;

    /**
     * Passes null for the marketplace, local import and audit services, so those screens show
     * their disabled, unavailable or empty states.
     */
    public ModGuiService(ClientModGatePlugin plugin) {
        this(plugin, null, null, null);
    }

    /**
     * Leaves local imports and audit null, so only remote marketplace sources can be enabled.
     */
    public ModGuiService(ClientModGatePlugin plugin, MarketplaceService marketplace) {
        this(plugin, marketplace, null, null);
    }

    public ModGuiService(
        ClientModGatePlugin plugin,
        MarketplaceService marketplace,
        LocalImportService localImports,
        AuditStore audit
    ) {
        // Both checks run at construction, so a missing plugin or language service fails at once
        // instead of at the first screen.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.language = Objects.requireNonNull(plugin.languageService(), "languageService");
        this.marketplace = marketplace;
        this.localImports = localImports;
        this.audit = audit;
    }

    /**
     * Swaps both services and drops all marketplace state tied to the old ones. Clearing
     * marketplaceRequests makes every in-flight callback fail finishMarketplaceRequest, so results
     * from the replaced services never redraw a screen or show a notice.
     */
    public void updateMarketplaceServices(
        MarketplaceService updatedMarketplace,
        LocalImportService updatedLocalImports
    ) {
        marketplace = updatedMarketplace;
        localImports = updatedLocalImports;
        marketplacePageNotices.clear();
        marketplacePages.clear();
        marketplaceCompatibility.clear();
        localImportNotices.clear();
        marketplaceRequests.clear();
    }

    public void openDashboard(Player viewer) {
        // Unlike the other screens, the dashboard accepts only the admin permission, because its
        // cards lead to every section.
        if (!allowed(viewer, ADMIN_PERMISSION)) {
            deny(viewer);
            return;
        }
        GuiHolder holder = screen(View.DASHBOARD, text(TextCatalog.Key.DASHBOARD_TITLE), null, 0);
        holder.set(4, item(
            Material.NETHER_STAR,
            text(TextCatalog.Key.DASHBOARD_TITLE),
            NamedTextColor.RED,
            List.of(gold(text(TextCatalog.Key.DASHBOARD_SUBTITLE)), gray(text(TextCatalog.Key.DASHBOARD_HINT)))
        ));
        dashboardCard(holder, 11, Material.COMPARATOR, TextCatalog.Key.DASHBOARD_PLUGIN_RULES_NAME,
            TextCatalog.Key.DASHBOARD_PLUGIN_RULES_DESCRIPTION, NamedTextColor.GOLD, Action.OPEN_PLUGINS);
        dashboardCard(holder, 13, Material.PLAYER_HEAD, TextCatalog.Key.DASHBOARD_PLAYERS_NAME,
            TextCatalog.Key.DASHBOARD_PLAYERS_DESCRIPTION, NamedTextColor.RED, Action.OPEN_PLAYERS);
        dashboardCard(holder, 15, Material.CLOCK, TextCatalog.Key.DASHBOARD_SCAN_HISTORY_NAME,
            TextCatalog.Key.DASHBOARD_SCAN_HISTORY_DESCRIPTION, NamedTextColor.LIGHT_PURPLE, Action.OPEN_HISTORY);
        dashboardCard(holder, 29, Material.ANVIL, TextCatalog.Key.DASHBOARD_SANCTIONS_NAME,
            TextCatalog.Key.DASHBOARD_SANCTIONS_DESCRIPTION, NamedTextColor.RED, Action.OPEN_SANCTIONS);
        holder.set(31, item(
            Material.ENDER_CHEST,
            text(TextCatalog.Key.DASHBOARD_MARKETPLACE_NAME),
            NamedTextColor.GREEN,
            List.of(
                gray(text(TextCatalog.Key.DASHBOARD_MARKETPLACE_DESCRIPTION)),
                gold(text(TextCatalog.Key.COMMON_CLICK_OPEN))
            )
        ));
        holder.action(31, GuiAction.open(Action.OPEN_MARKETPLACE, 0));
        dashboardCard(holder, 33, Material.NAME_TAG, TextCatalog.Key.DASHBOARD_LANGUAGE_NAME,
            TextCatalog.Key.DASHBOARD_LANGUAGE_DESCRIPTION, NamedTextColor.YELLOW, Action.OPEN_LANGUAGE);
        CmgPluginRegistry.CatalogSnapshot catalog = plugin.catalog();
        // remove() consumes the reload outcome, so the success or failure line appears on one
        // render only.
        Boolean reloadResult = reloadNotices.remove(viewer.getUniqueId());
        // The list is mutable because the reload result line is inserted before the click hint
        // when an outcome is pending.
        List<Component> reloadLore = new ArrayList<>(List.of(
            gray(text(TextCatalog.Key.DASHBOARD_RELOAD_DESCRIPTION))
        ));
        if (reloadResult != null) {
            reloadLore.add(reloadResult
                ? green(text(TextCatalog.Key.RELOAD_SUCCESS))
                : red(text(TextCatalog.Key.RELOAD_FAILED)));
        }
        reloadLore.add(gold(text(TextCatalog.Key.COMMON_CLICK_RELOAD)));
        // Three states: no pending outcome shows a lever in yellow, success a lime block in green,
        // and failure a redstone block in red.
        holder.set(47, item(
            reloadResult == null
                ? Material.LEVER
                : reloadResult ? Material.LIME_CONCRETE : Material.REDSTONE_BLOCK,
            text(TextCatalog.Key.DASHBOARD_RELOAD_NAME),
            reloadResult == null
                ? NamedTextColor.YELLOW
                : reloadResult ? NamedTextColor.GREEN : NamedTextColor.RED,
            reloadLore
        ));
        holder.action(47, GuiAction.open(Action.RELOAD, 0));
        // The allowed count is derived as total minus blocked minus monitored. For example, 10
        // definitions with 3 blocked and 2 monitored show 5 allowed.
        holder.set(49, item(
            Material.SHIELD,
            text(TextCatalog.Key.DASHBOARD_PROTECTION_NAME),
            NamedTextColor.RED,
            List.of(
                gray(text(TextCatalog.Key.PLUGINS_SUMMARY, Map.of(
                    "blocked", catalog.blockedCount(),
                    "monitored", catalog.monitoredCount(),
                    "allowed", catalog.definitions().size()
                        - catalog.blockedCount() - catalog.monitoredCount(),
                    "total", catalog.definitions().size()
                ))),
                gray(text(TextCatalog.Key.LANGUAGE_CURRENT,
                    Map.of("language", languageName(language.language()))))
            )
        ));
        dashboardCard(holder, 51, Material.WRITABLE_BOOK, TextCatalog.Key.DASHBOARD_ACTIVITY_NAME,
            TextCatalog.Key.DASHBOARD_ACTIVITY_DESCRIPTION, NamedTextColor.DARK_RED, Action.OPEN_AUDIT);
        closeButton(holder, 53);
        viewer.openInventory(holder.inventory());
    }

    /**
     * The page argument is ignored because the dashboard has a single page.
     */
    public void openDashboard(Player viewer, int ignoredPage) {
        openDashboard(viewer);
    }

    /**
     * Entries appear in the order audit.list() returns them. The page is clamped, so a stale page
     * number from an old button still lands on a valid page.
     */
    public void openAudit(Player viewer, int requestedPage) {
        if (!allowed(viewer, AUDIT_PERMISSION)) {
            deny(viewer);
            return;
        }
        List<AuditEntry> entries = audit == null ? List.of() : audit.list();
        int page = clampPage(requestedPage, entries.size());
        GuiHolder holder = listScreen(View.AUDIT, text(TextCatalog.Key.AUDIT_TITLE), page, null);
        holder.set(4, item(
            Material.WRITABLE_BOOK, text(TextCatalog.Key.AUDIT_TITLE), NamedTextColor.DARK_RED,
            List.of(gray(text(TextCatalog.Key.AUDIT_DESCRIPTION)))
        ));
        // The loop stops at PAGE_SIZE or at the end of the list. For example, 30 entries on page 1
        // draw two items.
        int offset = page * PAGE_SIZE;
        for (int index = 0; index < PAGE_SIZE && offset + index < entries.size(); index++) {
            AuditEntry entry = entries.get(offset + index);
            List<Component> lore = new ArrayList<>();
            lore.add(gray(text(TextCatalog.Key.AUDIT_TIME,
                Map.of("time", formatTime(entry.occurredAt())))));
            // A blank subject name means the action had no target player, so only the actor is
            // shown.
            if (!entry.subjectName().isBlank()) {
                lore.add(accent(text(TextCatalog.Key.AUDIT_PARTIES, Map.of(
                    "actor", entry.actorName(),
                    "target", entry.subjectName()
                ))));
            } else {
                lore.add(accent(text(TextCatalog.Key.AUDIT_ACTOR,
                    Map.of("actor", entry.actorName()))));
            }
            // Details are cut to 56 code points. Only when there are none does the click hint take
            // the third lore line, so the item never needs trimming by compactLore.
            if (!entry.detail().isBlank()) {
                lore.add(darkGray(abbreviateTechnical(
                    text(TextCatalog.Key.AUDIT_DETAILS, Map.of("details", entry.detail())), 56
                )));
            } else if (entry.subjectId() != null && allowed(viewer, SCAN_PERMISSION)) {
                lore.add(gold(text(TextCatalog.Key.PLAYER_CLICK_DETAILS)));
            }
            int slot = CONTENT_SLOTS[index];
            holder.set(slot, item(
                auditMaterial(entry.type()), text(auditTypeKey(entry.type())), auditColor(entry.type()), lore
            ));
            // Audit entries become links to a player report only when they name a subject and the
            // viewer may inspect players.
            if (entry.subjectId() != null && allowed(viewer, SCAN_PERMISSION)) {
                holder.action(slot, GuiAction.player(Action.OPEN_PLAYER_DETAIL, entry.subjectId(), 0));
            }
        }
        if (entries.isEmpty()) {
            emptyState(holder, Material.PAPER, text(TextCatalog.Key.AUDIT_EMPTY));
        }
        // Adds back or previous in slot 45, the page count in slot 49, close in slot 52, and next
        // or close in slot 53.
        navigation(viewer, holder, page, entries.size(), Action.OPEN_AUDIT);
        viewer.openInventory(holder.inventory());
    }

    public void openPlugins(Player viewer, int requestedPage) {
        if (!allowed(viewer, POLICY_PERMISSION)) {
            deny(viewer);
            return;
        }
        // A single catalog snapshot is used for the whole screen, so the counts, list and policies
        // all agree.
        CmgPluginRegistry.CatalogSnapshot catalog = plugin.catalog();
        List<CmgPluginDefinition> definitions = catalog.definitions();
        int page = clampPage(requestedPage, definitions.size());
        GuiHolder holder = listScreen(View.PLUGINS, text(TextCatalog.Key.PLUGINS_TITLE), page, null);
        holder.set(4, item(
            Material.COMPARATOR,
            text(TextCatalog.Key.DASHBOARD_PLUGIN_RULES_NAME),
            NamedTextColor.GOLD,
            List.of(gray(text(TextCatalog.Key.PLUGINS_SUMMARY, Map.of(
                "blocked", catalog.blockedCount(),
                "monitored", catalog.monitoredCount(),
                "allowed", definitions.size() - catalog.blockedCount() - catalog.monitoredCount(),
                "total", definitions.size()
            ))))
        ));
        int start = page * PAGE_SIZE;
        // The upper bound is the smaller of the page end and the list size, so the last page stops
        // at the final definition.
        for (int index = start; index < Math.min(start + PAGE_SIZE, definitions.size()); index++) {
            CmgPluginDefinition definition = definitions.get(index);
            CmgPolicyMode policy = catalog.policy(definition.id());
            List<Component> lore = new ArrayList<>();
            lore.add(colored(text(TextCatalog.Key.PLUGIN_STATUS,
                Map.of("status", policyName(policy))), policyColor(policy)));
            lore.add(gray(text(TextCatalog.Key.PLUGIN_TARGET_VERSION,
                Map.of("version", definition.targetMinecraftVersion()))));
            // The click carries the target policy, computed now, rather than toggling at click
            // time. A click therefore applies exactly the policy its lore named. The cycle is
            // ALLOW to MONITOR to BLOCK and back to ALLOW.
            CmgPolicyMode nextPolicy = nextPolicy(policy);
            lore.add(gold(text(policyClickKey(nextPolicy))));
            int slot = CONTENT_SLOTS[index - start];
            ModIconResolver.ModIconDescriptor visual = modIcon(
                definition.id(), definition.displayName()
            );
            holder.set(slot, modItem(
                visual, definition.displayName(), visual.accent(), lore
            ));
            // A null return target makes setPluginPolicy reopen this list at the same page
            // afterwards.
            holder.action(slot, GuiAction.plugin(definition.id(), nextPolicy, page, null));
        }
        if (definitions.isEmpty()) {
            emptyState(holder, Material.GRAY_DYE, text(TextCatalog.Key.PLUGINS_EMPTY));
        }
        // A shortcut that opens page 0 of the MODRINTH source with an empty query and no loader
        // filter.
        if (allowed(viewer, MARKETPLACE_PERMISSION)) {
            holder.set(47, item(
                Material.ENDER_CHEST,
                sourceName(MarketplaceSource.MODRINTH),
                NamedTextColor.GOLD,
                List.of(
                    gray(text(TextCatalog.Key.MARKETPLACE_BROWSE)),
                    gold(text(TextCatalog.Key.COMMON_CLICK_OPEN))
                )
            ));
            holder.action(47, GuiAction.marketplace(MarketplaceSource.MODRINTH, 0,
                "", MarketplaceLoaderFilter.ANY));
        }
        // The notice is removed as it is drawn, so the result of a policy click shows once.
        PolicyNotice notice = policyNotices.remove(viewer.getUniqueId());
        if (notice != null) {
            holder.set(51, item(
                notice.success() ? Material.LIME_CONCRETE : Material.REDSTONE_BLOCK,
                notice.message(),
                notice.success() ? NamedTextColor.GREEN : NamedTextColor.RED,
                List.of()
            ));
        }
        navigation(viewer, holder, page, definitions.size(), Action.OPEN_PLUGINS);
        viewer.openInventory(holder.inventory());
    }

    public void openPlayers(Player viewer, int requestedPage) {
        if (!allowed(viewer, SCAN_PERMISSION)) {
            deny(viewer);
            return;
        }
        // The list is a snapshot taken when the screen opens, sorted by name ignoring case. Its
        // order decides which page each player falls on.
        List<? extends Player> players = Bukkit.getOnlinePlayers().stream()
            .sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
            .toList();
        int page = clampPage(requestedPage, players.size());
        GuiHolder holder = listScreen(View.PLAYERS, text(TextCatalog.Key.PLAYERS_TITLE), page, null);
        holder.set(4, item(
            Material.PLAYER_HEAD,
            text(TextCatalog.Key.PLAYERS_TITLE),
            NamedTextColor.RED,
            List.of(gray(text(TextCatalog.Key.PLAYERS_HINT)))
        ));
        int start = page * PAGE_SIZE;
        for (int index = start; index < Math.min(start + PAGE_SIZE, players.size()); index++) {
            Player target = players.get(index);
            int slot = CONTENT_SLOTS[index - start];
            // Each head's lore comes from the player's latest stored scan, or a not-scanned line
            // when none exists.
            holder.set(slot, playerItem(
                target, plugin.scanStore().latest(target.getUniqueId())
            ));
            holder.action(slot, GuiAction.player(Action.OPEN_PLAYER_DETAIL, target.getUniqueId(), 0));
        }
        if (players.isEmpty()) {
            emptyState(holder, Material.GRAY_DYE, text(TextCatalog.Key.PLAYERS_EMPTY));
        }
        navigation(viewer, holder, page, players.size(), Action.OPEN_PLAYERS);
        viewer.openInventory(holder.inventory());
    }

    public void openHistory(Player viewer, int requestedPage) {
        if (!allowed(viewer, SCAN_PERMISSION)) {
            deny(viewer);
            return;
        }
        // Lists every player the scan store knows, online or not, in the order knownPlayers()
        // returns them.
        List<ScanStore.StoredPlayer> players = plugin.scanStore().knownPlayers();
        int page = clampPage(requestedPage, players.size());
        GuiHolder holder =
            listScreen(View.HISTORY, text(TextCatalog.Key.SCAN_HISTORY_TITLE), page, null);
        holder.set(4, item(
            Material.CLOCK,
            text(TextCatalog.Key.SCAN_HISTORY_TITLE),
            NamedTextColor.LIGHT_PURPLE,
            List.of(gray(text(TextCatalog.Key.HISTORY_HINT)))
        ));
        int start = page * PAGE_SIZE;
        for (int index = start; index < Math.min(start + PAGE_SIZE, players.size()); index++) {
            ScanStore.StoredPlayer stored = players.get(index);
            int slot = CONTENT_SLOTS[index - start];
            // The stored name labels the head, so players with no cached profile name still get a
            // readable label.
            holder.set(slot, playerItem(
                Bukkit.getOfflinePlayer(stored.uuid()), stored.name(),
                plugin.scanStore().latest(stored.uuid())
            ));
            holder.action(slot, GuiAction.player(Action.OPEN_PLAYER_DETAIL, stored.uuid(), 0));
        }
        if (players.isEmpty()) {
            emptyState(holder, Material.PAPER, text(TextCatalog.Key.SCAN_HISTORY_EMPTY));
        }
        navigation(viewer, holder, page, players.size(), Action.OPEN_HISTORY);
        viewer.openInventory(holder.inventory());
    }

    public void openPlayerDetail(Player viewer, UUID target) {
        // Public entry at page 0; the permission check happens in the private overload.
        openPlayerDetail(viewer, target, 0);
    }

    public void openSelfReport(Player viewer) {
        // Same report with the viewer as target. The private overload accepts this with the self
        // permission alone.
        openPlayerDetail(viewer, viewer.getUniqueId(), 0);
    }

    private void openPlayerDetail(Player viewer, UUID target, int requestedPage) {
        // Two ways in: the scan permission allows any target, while the self permission allows
        // only the viewer's own report.
        boolean canInspectPlayers = allowed(viewer, SCAN_PERMISSION);
        boolean personalReport = target.equals(viewer.getUniqueId())
            && allowed(viewer, SELF_PERMISSION);
        if (!canInspectPlayers && !personalReport) {
            deny(viewer);
            return;
        }
        Optional<ScanResult> saved = plugin.scanStore().latest(target);
        // Prefers the name recorded with the scan and falls back to playerName when the player has
        // never been scanned.
        String name = saved.map(ScanResult::playerName).orElseGet(() -> playerName(target));
        // No saved scan gives an empty entry list, which shows the not-scanned empty state.
        List<PlayerReportEntry> entries = saved
            .map(ModGuiService::playerReportEntries)
            .orElse(List.of());
        CmgPluginRegistry.CatalogSnapshot catalog = plugin.catalog();
        // Indexes the current definitions by id. A detected mod missing from the catalog keeps the
        // policy recorded in its scan and gets no toggle action.
        Map<String, CmgPluginDefinition> definitionsById = new HashMap<>();
        catalog.definitions().forEach(definition ->
            definitionsById.put(definition.id(), definition));
        int page = clampPage(requestedPage, entries.size());
        // The target UUID is stored in the holder so isViewing can tell this report apart from
        // another player's.
        GuiHolder holder = listScreen(View.PLAYER_DETAIL,
            text(TextCatalog.Key.PLAYER_DETAIL_TITLE, Map.of("player", name)), page, target);
        List<Component> headLore = saved.map(this::playerReportLore).orElseGet(() -> List.of(
            gray(text(TextCatalog.Key.PLAYER_STATUS,
                Map.of("status", text(TextCatalog.Key.STATUS_NOT_SCANNED))))
        ));
        holder.set(4, playerHead(Bukkit.getOfflinePlayer(target), name, headLore));
        int start = page * PAGE_SIZE;
        for (int index = start; index < Math.min(start + PAGE_SIZE, entries.size()); index++) {
            PlayerReportEntry entry = entries.get(index);
            int slot = CONTENT_SLOTS[index - start];
            // Channel-only observations carry no policy. Only viewers with the scan permission see
            // the raw namespace id, which rawValue keeps out of small caps.
            if (entry instanceof ObservedReportEntry observedEntry) {
                ObservedChannelNamespace observed = observedEntry.observation();
                List<Component> lore = new ArrayList<>();
                lore.add(green(text(TextCatalog.Key.PLAYER_CLIENT_MOD_OBSERVED)));
                lore.add(gray(text(TextCatalog.Key.PLAYER_CLIENT_MOD_SOURCE)));
                if (canInspectPlayers) {
                    lore.add(rawValue(TextCatalog.Key.PLAYER_CLIENT_MOD_ID, "id",
                        observed.rawId(), NamedTextColor.DARK_GREEN));
                }
                ModIconResolver.ModIconDescriptor visual =
                    modIcon(observed.rawId(), observed.displayName());
                holder.set(slot, modItem(
                    visual, observed.displayName(), visual.accent(), lore
                ));
                continue;
            }
            DetectedMod mod = ((CmgReportEntry) entry).mod();
            CmgPluginDefinition definition = definitionsById.get(mod.id());
            // A mod that is still defined shows its live catalog policy, so a change made after
            // the scan appears here. A mod that is no longer defined shows the policy stored with
            // the scan.
            CmgPolicyMode policy = definition == null
                ? mod.policy()
                : catalog.policy(mod.id());
            int confidence = mod.confidence();
            int evidenceCount = mod.evidence().size();
            boolean thresholdMet = mod.meetsThreshold();
            List<Component> lore = new ArrayList<>();
            lore.add(colored(text(TextCatalog.Key.PLAYER_MOD_POLICY,
                Map.of("policy", policyName(policy))), policyColor(policy)));
            // The score line is green when the evidence threshold is met and gold otherwise.
            lore.add(colored(text(TextCatalog.Key.PLAYER_MOD_SCORE_SUMMARY, Map.of(
                "confidence", confidence,
                "count", evidenceCount,
                "required", mod.requiredEvidenceCount()
            )), thresholdMet ? NamedTextColor.GREEN : NamedTextColor.GOLD));
            // The third lore line is either the policy click hint, for defined mods and viewers
            // with the policy permission, or the threshold status. Each item therefore keeps three
            // lines.
            if (definition != null && allowed(viewer, POLICY_PERMISSION)) {
                CmgPolicyMode nextPolicy = nextPolicy(policy);
                lore.add(gold(text(policyClickKey(nextPolicy))));
                // The page and target are passed along so setPluginPolicy reopens this report page
                // rather than the plugin list.
                holder.action(slot, GuiAction.plugin(mod.id(), nextPolicy, page, target));
            } else {
                lore.add(colored(text(thresholdMet
                        ? TextCatalog.Key.PLAYER_MOD_THRESHOLD_MET
                        : TextCatalog.Key.PLAYER_MOD_THRESHOLD_PENDING),
                    thresholdMet ? NamedTextColor.GREEN : NamedTextColor.GOLD));
            }
            ModIconResolver.ModIconDescriptor visual = modIcon(mod.id(), mod.displayName());
            holder.set(slot, modItem(
                visual, mod.displayName(), visual.accent(), lore
            ));
        }
        // An empty report with a CLEAN scan shows the all-clear message on lime dye. Any other
        // empty case shows the not-scanned text on grey dye.
        if (entries.isEmpty()) {
            String empty = saved.isPresent()
                && saved.get().status() == ScanStatus.CLEAN
                    ? text(TextCatalog.Key.SCAN_COMPLETE_CLEAR, Map.of("player", name))
                    : text(TextCatalog.Key.STATUS_NOT_SCANNED);
            emptyState(holder, saved.filter(result -> result.status() == ScanStatus.CLEAN).isPresent()
                ? Material.LIME_DYE : Material.GRAY_DYE, empty);
        }
        // Players who only have self access cannot open history, so slot 45 closes the screen
        // instead.
        holder.set(45, item(
            canInspectPlayers ? Material.OAK_DOOR : Material.BARRIER,
            text(canInspectPlayers ? TextCatalog.Key.COMMON_BACK : TextCatalog.Key.COMMON_CLOSE),
            canInspectPlayers ? NamedTextColor.YELLOW : NamedTextColor.RED,
            List.of()
        ));
        holder.action(45, canInspectPlayers
            ? GuiAction.open(Action.OPEN_HISTORY, 0)
            : GuiAction.open(Action.CLOSE, 0));
        // Paging is drawn here instead of through navigation() because every page action must
        // carry the target UUID.
        if (page > 0) {
            holder.set(46, item(
                Material.SPECTRAL_ARROW, text(TextCatalog.Key.COMMON_PREVIOUS_PAGE),
                NamedTextColor.YELLOW, List.of()
            ));
            holder.action(46, GuiAction.player(Action.OPEN_PLAYER_DETAIL, target, page - 1));
        }
        if (allowed(viewer, SANCTIONS_PERMISSION)) {
            holder.set(47, item(
                Material.IRON_BARS,
                text(TextCatalog.Key.DASHBOARD_SANCTIONS_NAME),
                NamedTextColor.RED,
                List.of(gold(text(TextCatalog.Key.COMMON_CLICK_OPEN)))
            ));
            holder.action(47, GuiAction.player(Action.OPEN_SANCTION_DETAIL, target, 0));
        }
        // Inspectors get loaderEvidenceLore, including the raw brand. Self-report viewers get the
        // confidence summary only.
        holder.set(48, item(
            Material.SMITHING_TABLE,
            text(TextCatalog.Key.PLAYER_LOADER_INFERRED, Map.of("loader",
                saved.map(ScanResult::loader).map(this::loaderName)
                    .orElseGet(() -> text(TextCatalog.Key.LOADER_UNKNOWN)))),
            NamedTextColor.RED,
            saved.map(result -> canInspectPlayers
                ? loaderEvidenceLore(result)
                : loaderSummaryLore(result))
                .orElseGet(() -> List.of(gray(text(TextCatalog.Key.PLAYER_EVIDENCE_NONE))))
        ));

        Player online = Bukkit.getPlayer(target);
        // Three cases: online with the scan permission gets a scan button; offline gets an offline
        // marker; online without it gets a read-only marker.
        if (online != null && canInspectPlayers) {
            holder.set(49, item(
                Material.SPYGLASS,
                text(TextCatalog.Key.PLAYER_CLICK_SCAN),
                NamedTextColor.GOLD,
                List.of(gray(text(TextCatalog.Key.PLAYER_SCAN_RETURN_HINT)))
            ));
            holder.action(49, GuiAction.player(Action.START_SCAN, target, 0));
        } else if (online == null) {
            holder.set(49, item(
                Material.GRAY_DYE,
                text(TextCatalog.Key.STATUS_OFFLINE),
                NamedTextColor.GRAY,
                List.of(gray(text(TextCatalog.Key.PLAYER_OFFLINE)))
            ));
        } else {
            holder.set(49, item(
                Material.BOOK,
                text(TextCatalog.Key.PLAYER_SELF_READ_ONLY),
                NamedTextColor.GOLD,
                List.of(gray(text(TextCatalog.Key.PLAYER_SELF_HINT)))
            ));
        }
        // The status item falls back to grey dye and the not-scanned label without a scan. Its
        // time uses completedAt when set, otherwise startedAt.
        holder.set(50, item(statusMaterial(saved.map(ScanResult::status).orElse(null)),
            saved.map(result -> statusName(result.status()))
                .orElseGet(() -> text(TextCatalog.Key.STATUS_NOT_SCANNED)),
            saved.map(result -> statusColor(result.status())).orElse(NamedTextColor.GRAY),
            saved.map(result -> List.of(gray(text(TextCatalog.Key.PLAYER_LAST_SCAN, Map.of(
                "time", formatTime(result.completedAt() == null
                    ? result.startedAt()
                    : result.completedAt())
            ))))).orElse(List.of())));
        PolicyNotice notice = policyNotices.remove(viewer.getUniqueId());
        if (notice != null) {
            holder.set(51, item(
                notice.success() ? Material.LIME_CONCRETE : Material.REDSTONE_BLOCK,
                notice.message(),
                notice.success() ? NamedTextColor.GREEN : NamedTextColor.RED,
                List.of()
            ));
        }
        // A next button appears only when entries remain beyond this page. For example, 30 entries
        // show it on page 0, because 28 < 30, but not on page 1, because 56 ≥ 30.
        if ((page + 1) * PAGE_SIZE < entries.size()) {
            holder.set(52, item(
                Material.ARROW, text(TextCatalog.Key.COMMON_NEXT_PAGE),
                NamedTextColor.YELLOW, List.of()
            ));
            holder.action(52, GuiAction.player(Action.OPEN_PLAYER_DETAIL, target, page + 1));
        }
        closeButton(holder, 53);
        viewer.openInventory(holder.inventory());
    }

    public void openSanctions(Player viewer, int requestedPage) {
        if (!allowed(viewer, SANCTIONS_PERMISSION)) {
            deny(viewer);
            return;
        }
        // Strike-store names are inserted first with put, then scan and ban names only with
        // putIfAbsent. So a strike-store name wins, then a scan name, then a ban name, and each
        // UUID appears once.
        Map<UUID, String> knownPlayers = new LinkedHashMap<>();
        plugin.strikeStore().knownPlayers().forEach(player -> knownPlayers.put(player.uuid(), player.name()));
        plugin.scanStore().knownPlayers().forEach(player -> knownPlayers.putIfAbsent(player.uuid(), player.name()));
        plugin.sanctionService().knownBans().forEach(player -> knownPlayers.putIfAbsent(player.uuid(), player.name()));

        // Sorting by name ignoring case decides which page each player lands on.
        List<Map.Entry<UUID, String>> players = knownPlayers.entrySet().stream()
            .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
            .toList();
        int page = clampPage(requestedPage, players.size());
        GuiHolder holder = listScreen(
            View.SANCTIONS, text(TextCatalog.Key.SANCTIONS_TITLE), page, null
        );
        holder.set(4, item(
            Material.ANVIL,
            text(TextCatalog.Key.SANCTIONS_TITLE),
            NamedTextColor.RED,
            List.of(gray(text(TextCatalog.Key.DASHBOARD_SANCTIONS_DESCRIPTION)))
        ));
        int start = page * PAGE_SIZE;
        for (int index = start; index < Math.min(start + PAGE_SIZE, players.size()); index++) {
            Map.Entry<UUID, String> stored = players.get(index);
            UUID uuid = stored.getKey();
            StrikeStore.PlayerSanctions details = plugin.strikeStore().details(uuid).orElse(null);
            // Sums counts across all mods. For example, 2 strikes for one mod and 1 for another
            // show 3; a player without strike details shows 0.
            int strikes = details == null
                ? 0
                : details.strikes().stream().mapToInt(StrikeStore.ModStrike::count).sum();
            Optional<SanctionService.BanInfo> ban = plugin.sanctionService().activeBan(uuid);
            List<Component> lore = new ArrayList<>();
            lore.add(gray(text(TextCatalog.Key.SANCTION_STRIKES, Map.of("strikes", strikes))));
            lore.add(colored(ban.isPresent()
                    ? text(TextCatalog.Key.SANCTION_ACTIVE_BAN,
                        Map.of("value", banValue(ban.get())))
                    : text(TextCatalog.Key.SANCTION_NOT_BANNED),
                ban.isPresent() ? NamedTextColor.RED : NamedTextColor.GREEN));
            lore.add(gold(text(TextCatalog.Key.PLAYER_CLICK_DETAILS)));
            int slot = CONTENT_SLOTS[index - start];
            // The head uses the merged name from the map, not the profile name.
            holder.set(slot, playerHead(Bukkit.getOfflinePlayer(uuid), stored.getValue(), lore));
            holder.action(slot, GuiAction.player(Action.OPEN_SANCTION_DETAIL, uuid, 0));
        }
        if (players.isEmpty()) {
            emptyState(holder, Material.LIME_DYE, text(TextCatalog.Key.SANCTIONS_EMPTY));
        }
        navigation(viewer, holder, page, players.size(), Action.OPEN_SANCTIONS);
        viewer.openInventory(holder.inventory());
    }

    public void openSanctionDetail(Player viewer, UUID target) {
        if (!allowed(viewer, SANCTIONS_PERMISSION)) {
            deny(viewer);
            return;
        }
        StrikeStore.PlayerSanctions details = plugin.strikeStore().details(target).orElse(null);
        // Falls back to playerName when the strike store has no entry, such as for a player who is
        // banned but has no strikes.
        String name = details == null ? playerName(target) : details.name();
        Optional<SanctionService.BanInfo> ban = plugin.sanctionService().activeBan(target);
        // Fixed page 0: only the first PAGE_SIZE strikes are drawn, and this screen has no paging
        // controls.
        GuiHolder holder = listScreen(View.SANCTION_DETAIL,
            text(TextCatalog.Key.SANCTION_DETAIL_TITLE, Map.of("player", name)), 0, target);
        List<Component> headLore = new ArrayList<>();
        headLore.add(colored(ban.isPresent()
                ? text(TextCatalog.Key.SANCTION_ACTIVE_BAN, Map.of("value", banValue(ban.get())))
                : text(TextCatalog.Key.SANCTION_NOT_BANNED),
            ban.isPresent() ? NamedTextColor.RED : NamedTextColor.GREEN));
        holder.set(4, playerHead(Bukkit.getOfflinePlayer(target), name, headLore));

        List<StrikeStore.ModStrike> strikes = details == null ? List.of() : details.strikes();
        for (int index = 0; index < Math.min(PAGE_SIZE, strikes.size()); index++) {
            StrikeStore.ModStrike strike = strikes.get(index);
            List<Component> lore = new ArrayList<>();
            lore.add(gray(text(TextCatalog.Key.SANCTION_STRIKES, Map.of("strikes", strike.count()))));
            // A blank timestamp hides the line; formatStoredTime shows a value that cannot be
            // parsed as an instant verbatim.
            if (!strike.lastDetected().isBlank()) {
                lore.add(gray(text(TextCatalog.Key.SANCTION_LAST_DETECTION,
                    Map.of("time", formatStoredTime(strike.lastDetected())))));
            }
            ModIconResolver.ModIconDescriptor visual =
                modIcon(strike.id(), strike.displayName());
            holder.set(CONTENT_SLOTS[index], modItem(
                visual, strike.displayName(), visual.accent(), lore
            ));
        }
        if (strikes.isEmpty()) {
            emptyState(holder, Material.LIME_DYE, text(TextCatalog.Key.COMMON_NONE));
        }

        holder.set(45, item(
            Material.OAK_DOOR, text(TextCatalog.Key.COMMON_BACK), NamedTextColor.YELLOW, List.of()
        ));
        holder.action(45, GuiAction.open(Action.OPEN_SANCTIONS, 0));
        // The unban button is always drawn, but only gets an action while a ban is active. Without
        // one it stays a grey, inert marker.
        holder.set(47, item(
            ban.isPresent() ? Material.BARRIER : Material.GRAY_DYE,
            text(TextCatalog.Key.SANCTION_UNBAN),
            ban.isPresent() ? NamedTextColor.RED : NamedTextColor.GRAY,
            ban.map(info -> List.of(gray(banLabel(info)),
                gray(text(TextCatalog.Key.SANCTION_REASON, Map.of("reason", info.reason())))))
                .orElseGet(() -> List.of(gray(text(TextCatalog.Key.SANCTION_NOT_BANNED))))
        ));
        if (ban.isPresent()) {
            // Unban, reset and clear all go through openConfirmation, which turns the CONFIRM
            // action into the matching APPLY action.
            holder.action(47, GuiAction.player(Action.CONFIRM_UNBAN, target, 0));
        }
        holder.set(49, item(
            Material.FEATHER, text(TextCatalog.Key.SANCTION_RESET_STRIKES), NamedTextColor.YELLOW,
            List.of(gold(text(TextCatalog.Key.COMMON_CLICK_CONTINUE)))
        ));
        holder.action(49, GuiAction.player(Action.CONFIRM_RESET, target, 0));
        holder.set(51, item(
            Material.TNT, text(TextCatalog.Key.SANCTION_CLEAR_ALL), NamedTextColor.RED,
            List.of(gold(text(TextCatalog.Key.COMMON_CLICK_CONTINUE)))
        ));
        holder.action(51, GuiAction.player(Action.CONFIRM_CLEAR, target, 0));
        closeButton(holder, 53);
        viewer.openInventory(holder.inventory());
    }

    public void openLanguage(Player viewer) {
        if (!allowed(viewer, LANGUAGE_PERMISSION)) {
            deny(viewer);
            return;
        }
        GuiHolder holder = screen(View.LANGUAGE, text(TextCatalog.Key.LANGUAGE_TITLE), null, 0);
        // current decides which of the two language items is shown as selected.
        PluginLanguage current = language.language();
        holder.set(4, item(
            Material.NAME_TAG,
            text(TextCatalog.Key.LANGUAGE_TITLE),
            NamedTextColor.YELLOW,
            List.of(gray(text(TextCatalog.Key.LANGUAGE_CURRENT,
                Map.of("language", languageName(current)))))
        ));
        holder.set(20, languageItem(PluginLanguage.EN, current == PluginLanguage.EN));
        // Each click stores the language code as the action value; onClick parses it back with
        // PluginLanguage.parse.
        holder.action(20, GuiAction.language(PluginLanguage.EN));
        holder.set(24, languageItem(PluginLanguage.FR, current == PluginLanguage.FR));
        holder.action(24, GuiAction.language(PluginLanguage.FR));
        dashboardBackButton(holder, viewer, 45);
        closeButton(holder, 53);
        viewer.openInventory(holder.inventory());
    }

    public void openMarketplace(Player viewer) {
        if (!allowed(viewer, MARKETPLACE_PERMISSION)) {
            deny(viewer);
            return;
        }
        GuiHolder holder = screen(View.MARKETPLACE,
            text(TextCatalog.Key.MARKETPLACE_TITLE), null, 0);
        holder.set(4, item(Material.ENDER_CHEST,
            text(TextCatalog.Key.MARKETPLACE_SOURCE_TITLE), NamedTextColor.GREEN, List.of(
                gray(text(TextCatalog.Key.MARKETPLACE_DESCRIPTION)),
                darkGray(text(TextCatalog.Key.MARKETPLACE_SEARCH_HINT)))));
        // Slots 19, 22 and 25 hold the two remote sources and the local archive source; disabled
        // ones are drawn grey without actions.
        sourceButton(holder, 19, MarketplaceSource.MODRINTH, Material.ENDER_EYE);
        localSourceButton(holder, 22);
        sourceButton(holder, 25, MarketplaceSource.CURSEFORGE, Material.BLAZE_POWDER);
        dashboardBackButton(holder, viewer, 45);
        closeButton(holder, 53);
        viewer.openInventory(holder.inventory());
    }

    public void openLocalImports(Player viewer, int requestedPage) {
        if (!allowed(viewer, MARKETPLACE_PERMISSION)) {
            deny(viewer);
            return;
        }
        // Without a local import service, the error screen opens directly and no request number is
        // taken.
        if (localImports == null) {
            openLocalImportError(
                viewer, requestedPage, text(TextCatalog.Key.MARKETPLACE_LOCAL_UNAVAILABLE)
            );
            return;
        }
        // The request number is recorded before the loading screen opens. finishMarketplaceRequest
        // later needs both this number and the MARKETPLACE_LOADING view that
        // openLocalImportLoading opens.
        long request = beginMarketplaceRequest(viewer);
        openLocalImportLoading(
            viewer, TextCatalog.Key.MARKETPLACE_LOCAL_LOADING, Map.of()
        );
        // The archive listing runs off the main thread. Any exception becomes an empty list plus a
        // recorded failure, so the callback always runs.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<LocalImportArchive> archives;
            Throwable failure = null;
            try {
                archives = localImports.listArchives();
            } catch (Exception exception) {
                archives = List.of();
                failure = exception;
            }
            // Copied into effectively final locals so the nested lambda can capture them.
            List<LocalImportArchive> loaded = archives;
            Throwable error = failure;
            runGuiCallback(() -> {
                // A stale request or a viewer who moved away drops any pending import notice, so
                // it does not surface on a later, unrelated visit.
                if (!finishMarketplaceRequest(viewer, request)) {
                    localImportNotices.remove(viewer.getUniqueId());
                    return;
                }
                if (error != null) {
                    localImportNotices.remove(viewer.getUniqueId());
                    openLocalImportError(
                        viewer, requestedPage, text(TextCatalog.Key.MARKETPLACE_LOCAL_UNAVAILABLE)
                    );
                    return;
                }
                // Only the newest request that is still on the loading screen reaches this point
                // and draws the page.
                openLocalImportsPage(viewer, loaded, requestedPage);
            });
        });
    }

    public void startScan(CommandSender initiator, Player target) {
        if (!allowed(initiator, SCAN_PERMISSION)) {
            deny(initiator);
            return;
        }
        // A console initiator gets chat messages; a player initiator gets the loading screen and
        // is later returned to the report.
        Player viewer = initiator instanceof Player player ? player : null;
        // The return request is started before any loading screen opens, so Close on that screen
        // can already cancel it.
        ScanReturnTracker.ReturnRequest returnRequest = viewer == null
            ? null
            : scanReturns.begin(viewer.getUniqueId(), target.getUniqueId());
        if (viewer != null) {
            // The loading screen opens before the checks, so each early exit below can return the
            // viewer to the report after a 10-tick delay.
            openScanLoading(viewer, target, 0);
        }
        if (!target.isOnline()) {
            if (viewer == null) {
                initiator.sendMessage(red(text(TextCatalog.Key.SCAN_TARGET_OFFLINE,
                    Map.of("player", target.getName()))));
            } else {
                // The 10-tick delay lets the loading screen show briefly before finishScanReturn
                // switches to the report.
                Bukkit.getScheduler().runTaskLater(plugin,
                    () -> finishScanReturn(viewer, returnRequest), 10L);
            }
            return;
        }
        // Players with the bypass permission are never force-checked; the viewer is simply
        // returned to the report.
        if (target.hasPermission("clientmodgate.bypass")) {
            if (viewer == null) {
                initiator.sendMessage(yellow(text(TextCatalog.Key.PLAYER_BYPASS)));
            } else {
                Bukkit.getScheduler().runTaskLater(plugin,
                    () -> finishScanReturn(viewer, returnRequest), 10L);
            }
            return;
        }
        // Timestamp of the latest stored result, or EPOCH without one. awaitScan waits for a
        // complete result strictly newer than this.
        Instant previous = plugin.scanStore().latest(target.getUniqueId())
            .map(result -> result.completedAt() == null
                ? result.startedAt()
                : result.completedAt())
            .orElse(Instant.EPOCH);
        // An active scan or a quarantine counts as already running. forceCheck is then skipped,
        // but a player viewer still waits for the outcome.
        boolean alreadyRunning = plugin.scanStore().active(target.getUniqueId()).isPresent()
            || plugin.probeService().isQuarantined(target.getUniqueId());
        boolean started = alreadyRunning || plugin.probeService().forceCheck(target);
        if (!started) {
            if (viewer == null) {
                initiator.sendMessage(yellow(text(TextCatalog.Key.SCAN_UNAVAILABLE)));
            } else {
                Bukkit.getScheduler().runTaskLater(plugin,
                    () -> finishScanReturn(viewer, returnRequest), 10L);
            }
            return;
        }
        // The audit records only scans this call actually started, not ones it joined.
        if (!alreadyRunning) {
            plugin.recordAudit(AuditType.PLAYER_CHECK_STARTED, initiator,
                target.getUniqueId(), target.getName(),
                text(TextCatalog.Key.SCAN_STARTED, Map.of("player", target.getName())));
        }
        if (viewer == null) {
            initiator.sendMessage(green(text(TextCatalog.Key.SCAN_STARTED,
                Map.of("player", target.getName()))));
        } else {
            // Redrawn because the loading screen opened earlier may have been replaced while the
            // checks ran.
            openScanLoading(viewer, target, 0);
            awaitScan(viewer, returnRequest, previous, SCAN_POLL_ATTEMPTS, 0);
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Reads the holder without a snapshot; only inventories created by screen() have a
        // GuiHolder, so all other inventories are ignored.
        if (!(event.getInventory().getHolder(false) instanceof GuiHolder holder)) {
            return;
        }
        // Every click in these screens is cancelled, including clicks in the player's own
        // inventory below, so no item can be taken from or placed into a menu.
        event.setCancelled(true);
        // Raw slots at or beyond the top inventory's size belong to the player's inventory and
        // carry no action.
        if (!(event.getWhoClicked() instanceof Player viewer)
            || event.getRawSlot() < 0
            || event.getRawSlot() >= event.getInventory().getSize()) {
            return;
        }
        // remove() consumes the action, so a second click on the same slot of a screen that was
        // not replaced does nothing and cannot repeat the operation.
        GuiAction action = holder.actions().remove(event.getRawSlot());
        if (action == null) {
            return;
        }
        switch (action.action()) {
            case OPEN_DASHBOARD -> openDashboard(viewer);
            case OPEN_PLUGINS -> openPlugins(viewer, action.page());
            case OPEN_PLAYERS -> openPlayers(viewer, action.page());
            case OPEN_HISTORY -> openHistory(viewer, action.page());
            case OPEN_PLAYER_DETAIL -> openPlayerDetail(viewer, action.target(), action.page());
            case OPEN_SANCTIONS -> openSanctions(viewer, action.page());
            case OPEN_SANCTION_DETAIL -> openSanctionDetail(viewer, action.target());
            case OPEN_AUDIT -> openAudit(viewer, action.page());
            case OPEN_LANGUAGE -> openLanguage(viewer);
            case OPEN_MARKETPLACE -> openMarketplace(viewer);
            case OPEN_LOCAL_IMPORTS -> openLocalImports(viewer, action.page());
            // The stored value is a MarketplaceSource name written by a GuiAction factory, so
            // valueOf reverses it.
            case OPEN_MARKETPLACE_SOURCE -> browseMarketplace(
                viewer, MarketplaceSource.valueOf(action.value()), action.page(),
                action.query(), MarketplaceLoaderFilter.parse(action.loader())
            );
            case OPEN_MARKETPLACE_SEARCH -> openMarketplaceSearch(
                viewer, MarketplaceSource.valueOf(action.value()), action.page(),
                action.query(), MarketplaceLoaderFilter.parse(action.loader())
            );
            case INSTALL_MARKETPLACE_PROJECT -> installMarketplace(
                viewer, MarketplaceSource.valueOf(action.value()),
                action.projectId(), action.projectName(), action.page(),
                action.query(), MarketplaceLoaderFilter.parse(action.loader())
            );
            case INSTALL_MARKETPLACE_PAGE -> installMarketplacePage(
                viewer, MarketplaceSource.valueOf(action.value()), action.page(),
                action.query(), MarketplaceLoaderFilter.parse(action.loader())
            );
            case CONFIRM_MARKETPLACE_UNINSTALL -> openMarketplaceUninstallConfirmation(
                viewer, action
            );
            case APPLY_MARKETPLACE_UNINSTALL -> uninstallMarketplace(viewer, action);
            case INSTALL_LOCAL_ARCHIVE -> installLocalArchive(
                viewer, action.value(), action.page()
            );
            // The target may have left since the report was drawn. In that case the report is
            // reopened, which shows the offline marker.
            case START_SCAN -> {
                Player target = Bukkit.getPlayer(action.target());
                if (target == null) {
                    openPlayerDetail(viewer, action.target());
                } else {
                    startScan(viewer, target);
                }
            }
            // TOGGLE_PLUGIN actions keep the plugin id in value and the target policy name in
            // projectId.
            case TOGGLE_PLUGIN -> setPluginPolicy(viewer, action.value(),
                CmgPolicyMode.valueOf(action.projectId()), action.page(), action.target());
            case SELECT_LANGUAGE -> selectLanguage(viewer, PluginLanguage.parse(action.value()));
            case RELOAD -> reload(viewer);
            case CONFIRM_UNBAN, CONFIRM_RESET, CONFIRM_CLEAR ->
                openConfirmation(viewer, action);
            case APPLY_UNBAN, APPLY_RESET, APPLY_CLEAR -> applySanction(viewer, action);
            case CLOSE -> {
                // Closing the scan loading screen cancels the pending return, so a later scan
                // result does not reopen the report.
                if (holder.view == View.SCAN_LOADING) {
                    scanReturns.cancel(viewer.getUniqueId());
                }
                viewer.closeInventory();
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Drags are cancelled for the same reason as clicks: menu items cannot be moved.
        if (event.getInventory().getHolder(false) instanceof GuiHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Drops every per-viewer map entry and cancels any pending scan return, so nothing stale is
     * shown if the player rejoins.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID viewer = event.getPlayer().getUniqueId();
        marketplacePageNotices.remove(viewer);
        marketplacePages.remove(viewer);
        marketplaceCompatibility.clear(viewer);
        localImportNotices.remove(viewer);
        marketplaceRequests.remove(viewer);
        reloadNotices.remove(viewer);
        policyNotices.remove(viewer);
        scanReturns.cancel(viewer);
    }

    private void openScanLoading(Player viewer, Player target, int frame) {
        // The loading screen is redrawn from scheduled polls, so a viewer who went offline in
        // between is skipped.
        if (!viewer.isOnline()) {
            return;
        }
        // The frame number is stored as the holder's page. The target is stored so awaitScan and
        // finishScanReturn can confirm the viewer still watches this player's scan.
        GuiHolder holder = screen(View.SCAN_LOADING, text(TextCatalog.Key.SCAN_LOADING_TITLE),
            target.getUniqueId(), frame);
        holder.set(4, playerHead(target, target.getName(), List.of(
            accent(text(TextCatalog.Key.STATUS_CHECKING))
        )));
        Material animation = themeFor(View.SCAN_LOADING).glass();
        // Fills slots 19 to 25, the second content row, with the theme's glass.
        for (int index = 0; index < 7; index++) {
            holder.set(19 + index, item(animation, " ",
                themeFor(View.SCAN_LOADING).titleColor(), List.of()));
        }
        holder.set(31, item(
            Material.SPYGLASS,
            text(TextCatalog.Key.SCAN_LOADING_NAME, Map.of("player", target.getName())),
            NamedTextColor.RED,
            List.of(
                gray(text(TextCatalog.Key.SCAN_LOADING_DESCRIPTION)),
                darkGray(text(TextCatalog.Key.SCAN_LOADING_BODY))
            )
        ));
        // Close sits in slot 49 here; its CLOSE action also cancels the pending return in onClick.
        closeButton(holder, 49);
        viewer.openInventory(holder.inventory());
    }

    private void sourceButton(
        GuiHolder holder, int slot, MarketplaceSource source, Material enabledMaterial
    ) {
        // status is null when no marketplace service exists or it does not list this source; the
        // button is then drawn disabled.
        MarketplaceSourceStatus status = marketplace == null
            ? null
            : marketplace.sources().stream()
                .filter(candidate -> candidate.source() == source)
                .findFirst()
                .orElse(null);
        boolean enabled = status != null && status.enabled();
        // A CURSEFORGE source whose unavailable reason mentions an API key gets a specific
        // message; every other disabled case gets the generic one.
        TextCatalog.Key unavailable = status != null
            && status.source() == MarketplaceSource.CURSEFORGE
            && status.unavailableReason().toLowerCase(Locale.ROOT).contains("api key")
            ? TextCatalog.Key.MARKETPLACE_API_KEY_MISSING
            : TextCatalog.Key.MARKETPLACE_SOURCE_DISABLED;
        holder.set(slot, item(
            enabled ? enabledMaterial : Material.GRAY_DYE,
            sourceName(source),
            enabled ? NamedTextColor.GREEN : NamedTextColor.GRAY,
            List.of(gray(text(
                enabled ? TextCatalog.Key.MARKETPLACE_BROWSE : unavailable
            )))
        ));
        if (enabled) {
            // An enabled source opens at page 0 with an empty query and no loader filter.
            holder.action(slot, GuiAction.marketplace(
                source, 0, "", MarketplaceLoaderFilter.ANY
            ));
        }
    }

    private void localSourceButton(GuiHolder holder, int slot) {
        // The local source is enabled exactly when a LocalImportService is present.
        boolean enabled = localImports != null;
        List<Component> lore = new ArrayList<>();
        lore.add(gray(text(enabled
            ? TextCatalog.Key.MARKETPLACE_LOCAL_DESCRIPTION
            : TextCatalog.Key.MARKETPLACE_LOCAL_UNAVAILABLE)));
        if (enabled) {
            lore.add(darkGray(text(TextCatalog.Key.MARKETPLACE_LOCAL_FOLDER)));
            lore.add(gold(text(TextCatalog.Key.COMMON_CLICK_OPEN)));
        }
        holder.set(slot, item(
            enabled ? Material.CHEST : Material.GRAY_DYE,
            text(TextCatalog.Key.MARKETPLACE_SOURCE_LOCAL),
            enabled ? NamedTextColor.GOLD : NamedTextColor.GRAY,
            lore
        ));
        if (enabled) {
            holder.action(slot, GuiAction.localImports(0));
        }
    }

    private void openLocalImportsPage(
        Player viewer, List<LocalImportArchive> archives, int requestedPage
    ) {
        int page = clampPage(requestedPage, archives.size());
        // Rounds up and never falls below 1. For example, 29 archives give (29 + 27) / 28 = 2
        // pages, and 0 archives give 1.
        int pages = Math.max(1, (archives.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        GuiHolder holder = listScreen(
            View.LOCAL_IMPORTS,
            text(TextCatalog.Key.MARKETPLACE_SOURCE_LOCAL),
            page,
            null
        );
        holder.set(4, item(
            Material.CHEST,
            text(TextCatalog.Key.MARKETPLACE_SOURCE_LOCAL),
            NamedTextColor.GOLD,
            List.of(
                gray(text(TextCatalog.Key.MARKETPLACE_LOCAL_DESCRIPTION)),
                darkGray(text(TextCatalog.Key.MARKETPLACE_LOCAL_FOLDER))
            )
        ));
        int offset = page * PAGE_SIZE;
        for (int index = 0; index < PAGE_SIZE && offset + index < archives.size(); index++) {
            LocalImportArchive archive = archives.get(offset + index);
            List<Component> lore = new ArrayList<>();
            lore.add(gray(text(
                TextCatalog.Key.MARKETPLACE_LOCAL_SIZE,
                Map.of("size", formatBytes(archive.size()))
            )));
            lore.add(darkGray(text(
                TextCatalog.Key.MARKETPLACE_LOCAL_MODIFIED,
                Map.of("time", formatTime(archive.modifiedAt()))
            )));
            // Archives over the size limit are drawn as barriers with no action, so they cannot be
            // imported from this screen.
            lore.add(colored(text(archive.withinSizeLimit()
                    ? TextCatalog.Key.MARKETPLACE_LOCAL_IMPORT
                    : TextCatalog.Key.MARKETPLACE_LOCAL_TOO_LARGE),
                archive.withinSizeLimit() ? NamedTextColor.GOLD : NamedTextColor.RED));
            int slot = CONTENT_SLOTS[index];
            holder.set(slot, item(
                archive.withinSizeLimit()
                    ? Material.WRITABLE_BOOK
                    : Material.BARRIER,
                archive.fileName(),
                archive.withinSizeLimit() ? NamedTextColor.RED : NamedTextColor.DARK_RED,
                lore
            ));
            if (archive.withinSizeLimit()) {
                holder.action(slot, GuiAction.localInstall(archive.fileName(), page));
            }
        }
        if (archives.isEmpty()) {
            emptyState(holder, Material.PAPER, text(TextCatalog.Key.MARKETPLACE_LOCAL_EMPTY));
        }
        // Slot 45 steps back one page, or returns to the source list on page 0.
        holder.set(45, item(
            page > 0 ? Material.SPECTRAL_ARROW : Material.OAK_DOOR,
            page > 0
                ? text(TextCatalog.Key.COMMON_PREVIOUS_PAGE)
                : text(TextCatalog.Key.MARKETPLACE_BACK),
            NamedTextColor.YELLOW,
            List.of()
        ));
        holder.action(45, page > 0
            ? GuiAction.localImports(page - 1)
            : GuiAction.open(Action.OPEN_MARKETPLACE, 0));
        holder.set(47, item(
            Material.COMPASS,
            text(TextCatalog.Key.MARKETPLACE_REFRESH),
            NamedTextColor.YELLOW,
            List.of(gold(text(TextCatalog.Key.COMMON_CLICK_RELOAD)))
        ));
        // Refresh starts a new listing for the same page, picking up files added or removed since.
        holder.action(47, GuiAction.localImports(page));
        holder.set(49, item(
            Material.FILLED_MAP,
            text(TextCatalog.Key.MARKETPLACE_LOCAL_PAGE,
                Map.of("page", page + 1, "pages", pages)),
            NamedTextColor.WHITE,
            List.of()
        ));
        // Close is always in slot 52. Slot 53 is the next button when more archives follow,
        // otherwise a second close.
        closeButton(holder, 52);
        if ((page + 1) * PAGE_SIZE < archives.size()) {
            holder.set(53, item(
                Material.ARROW,
                text(TextCatalog.Key.COMMON_NEXT_PAGE),
                NamedTextColor.YELLOW,
                List.of()
            ));
            holder.action(53, GuiAction.localImports(page + 1));
        } else {
            closeButton(holder, 53);
        }
        // The import success notice is consumed here, so it shows only on this redraw.
        String imported = localImportNotices.remove(viewer.getUniqueId());
        if (imported != null) {
            holder.set(50, item(
                Material.LIME_DYE,
                text(
                    TextCatalog.Key.MARKETPLACE_LOCAL_SUCCESS,
                    Map.of("project", imported)
                ),
                NamedTextColor.GREEN,
                List.of()
            ));
        }
        viewer.openInventory(holder.inventory());
    }

    private void installLocalArchive(Player viewer, String fileName, int page) {
        if (!allowed(viewer, MARKETPLACE_PERMISSION)) {
            deny(viewer);
            return;
        }
        if (localImports == null) {
            openLocalImportError(
                viewer, page, text(TextCatalog.Key.MARKETPLACE_LOCAL_UNAVAILABLE)
            );
            return;
        }
        long request = beginMarketplaceRequest(viewer);
        openLocalImportLoading(
            viewer,
            TextCatalog.Key.MARKETPLACE_LOCAL_IMPORTING,
            Map.of("project", fileName)
        );
        // importArchive returns a future; whenComplete runs on whatever thread completes it, so
        // the handling is passed to runGuiCallback.
        localImports.importArchive(fileName).whenComplete((result, throwable) -> runGuiCallback(() -> {
            // Evaluated first so the request entry is cleared even when the result is not shown.
            // Rule activation, rollback and the audit still happen for a viewer who moved away.
            boolean showResult = finishMarketplaceRequest(viewer, request);
            if (throwable == null && result != null && result.successful()) {
                LocalImportInstallation installed = result.installation().orElse(null);
                // Activation requires setPluginBlocked to succeed and the catalog to then report
                // the rule as blocked.
                boolean activated = installed != null
                    && plugin.setPluginBlocked(installed.ruleId(), true)
                    && plugin.catalog().blockedPlugins().getOrDefault(installed.ruleId(), false);
                if (!activated) {
                    // Only a rule created by this import is rolled back, so an already existing
                    // rule stays in place.
                    if (installed != null && installed.installedNow()) {
                        plugin.rollbackGeneratedRule(
                            installed.ruleId(), installed.ruleFile()
                        );
                    }
                    if (showResult) {
                        openLocalImportError(viewer, page, text(
                            TextCatalog.Key.MARKETPLACE_LOCAL_FAILED,
                            Map.of("project", fileName)
                        ));
                    }
                    return;
                }
                plugin.recordAudit(
                    installed.installedNow() ? AuditType.MOD_RULE_ADDED : AuditType.MOD_RULE_CHANGED,
                    viewer,
                    null,
                    installed.displayName(),
                    text(
                        TextCatalog.Key.MARKETPLACE_LOCAL_SUCCESS,
                        Map.of("project", installed.displayName())
                    )
                );
                if (showResult) {
                    localImportNotices.put(viewer.getUniqueId(), installed.displayName());
                    // Reopening the listing starts a new request; the stored notice is drawn by
                    // openLocalImportsPage once that listing returns.
                    openLocalImports(viewer, page);
                }
            } else if (showResult) {
                // A thrown exception or missing result reaches localImportError as a non-Failure
                // and maps to the unavailable message.
                openLocalImportError(
                    viewer,
                    page,
                    text(localImportError(result), Map.of("project", fileName))
                );
            }
        }));
    }

    private void openLocalImportLoading(
        Player viewer, TextCatalog.Key message, Map<String, ?> variables
    ) {
        // Uses the MARKETPLACE_LOADING view so finishMarketplaceRequest's view check works the
        // same for local imports.
        GuiHolder holder = screen(
            View.MARKETPLACE_LOADING, text(TextCatalog.Key.MARKETPLACE_SOURCE_LOCAL), null, 0
        );
        holder.set(4, item(
            Material.CHEST,
            text(TextCatalog.Key.MARKETPLACE_SOURCE_LOCAL),
            NamedTextColor.GOLD,
            List.of()
        ));
        emptyState(holder, Material.CLOCK, text(message, variables));
        holder.set(45, item(
            Material.OAK_DOOR,
            text(TextCatalog.Key.MARKETPLACE_BACK),
            NamedTextColor.YELLOW,
            List.of()
        ));
        holder.action(45, GuiAction.open(Action.OPEN_MARKETPLACE, 0));
        closeButton(holder, 53);
        viewer.openInventory(holder.inventory());
    }

    private static TextCatalog.Key localImportError(LocalImportResult result) {
        // A non-Failure result, including null, maps to the unavailable message below.
        if (result instanceof LocalImportResult.Failure failure) {
            return switch (failure.error()) {
                case NOT_FOUND -> TextCatalog.Key.MARKETPLACE_LOCAL_NOT_FOUND;
                case TOO_LARGE -> TextCatalog.Key.MARKETPLACE_LOCAL_TOO_LARGE;
                case FILE_CHANGED -> TextCatalog.Key.MARKETPLACE_LOCAL_CHANGED;
                case FILE_CONFLICT -> TextCatalog.Key.MARKETPLACE_LOCAL_CONFLICT;
                case STORAGE, CLOSED -> TextCatalog.Key.MARKETPLACE_LOCAL_UNAVAILABLE;
                // Name, safety, archive and fingerprint errors all share the generic failure text.
                case INVALID_NAME, UNSAFE_FILE, INVALID_ARCHIVE,
                        NO_RELIABLE_FINGERPRINT -> TextCatalog.Key.MARKETPLACE_LOCAL_FAILED;
            };
        }
        return TextCatalog.Key.MARKETPLACE_LOCAL_UNAVAILABLE;
    }

    private void openLocalImportError(Player viewer, int page, String message) {
        // The page is kept in the holder, and Back uses it to return to the same listing page.
        GuiHolder holder = screen(
            View.MARKETPLACE_ERROR, text(TextCatalog.Key.MARKETPLACE_SOURCE_LOCAL), null, page
        );
        holder.set(4, item(
            Material.BARRIER,
            text(TextCatalog.Key.MARKETPLACE_SOURCE_LOCAL),
            NamedTextColor.RED,
            List.of(gray(message))
        ));
        holder.set(45, item(
            Material.OAK_DOOR,
            text(TextCatalog.Key.COMMON_BACK),
            NamedTextColor.YELLOW,
            List.of()
        ));
        // Back lists archives again when the service exists, otherwise it returns to the source
        // selection.
        holder.action(45, localImports == null
            ? GuiAction.open(Action.OPEN_MARKETPLACE, 0)
            : GuiAction.localImports(page));
        closeButton(holder, 53);
        viewer.openInventory(holder.inventory());
    }

    public void searchMarketplace(Player viewer, MarketplaceSource source, String query) {
        // Public entry: a search always starts at page 0 with no loader filter.
        browseMarketplace(viewer, source, 0, query, MarketplaceLoaderFilter.ANY);
    }

    private void browseMarketplace(
        Player viewer, MarketplaceSource source, int page, String query
    ) {
        // Keeps the page and query but resets the loader filter to ANY.
        browseMarketplace(viewer, source, page, query, MarketplaceLoaderFilter.ANY);
    }

    private void browseMarketplace(
        Player viewer, MarketplaceSource source, int page, String query,
        MarketplaceLoaderFilter loader
    ) {
        if (!allowed(viewer, MARKETPLACE_PERMISSION)) {
            deny(viewer);
            return;
        }
        // Without a marketplace service, the error screen opens and no request number is taken.
        if (marketplace == null) {
            openMarketplaceError(viewer, source, page,
                TextCatalog.Key.MARKETPLACE_DISABLED);
            return;
        }
        long request = beginMarketplaceRequest(viewer);
        openMarketplaceLoading(
            viewer, source, TextCatalog.Key.MARKETPLACE_LOADING, Map.of()
        );
        // The browse future completes off the main thread, so handling goes through
        // runGuiCallback.
        marketplace.browse(source, page, query, loader)
            .whenComplete((result, throwable) -> runGuiCallback(() -> {
                // A newer request for this viewer, or leaving the loading screen, discards this
                // result.
                if (!finishMarketplaceRequest(viewer, request)) {
                    return;
                }
                if (throwable != null || result == null) {
                    openMarketplaceError(viewer, source, page,
                        TextCatalog.Key.MARKETPLACE_NETWORK_FAILED);
                } else {
                    // A result without a page value is a failure and is mapped by
                    // marketplaceError.
                    Optional<MarketplacePage> loaded = result.value();
                    if (loaded.isPresent()) {
                        openMarketplacePage(viewer, loaded.get());
                    } else {
                        openMarketplaceError(viewer, source, page, marketplaceError(result));
                    }
                }
            }));
    }

    private void openMarketplaceSearch(
        Player viewer, MarketplaceSource source, int page, String query,
        MarketplaceLoaderFilter loader
    ) {
        if (!allowed(viewer, MARKETPLACE_PERMISSION)) {
            deny(viewer);
            return;
        }
        // The dialog callback may be triggered by any audience, so it acts only for the viewer the
        // dialog was opened for.
        UUID expectedViewer = viewer.getUniqueId();
        // Offers ANY, FABRIC and NEOFORGE, preselecting the loader currently in use.
        List<SingleOptionDialogInput.OptionEntry> loaders = List.of(
            SingleOptionDialogInput.OptionEntry.create(
                MarketplaceLoaderFilter.ANY.id(),
                line(text(TextCatalog.Key.MARKETPLACE_LOADER_ANY), NamedTextColor.WHITE),
                loader == MarketplaceLoaderFilter.ANY
            ),
            SingleOptionDialogInput.OptionEntry.create(
                MarketplaceLoaderFilter.FABRIC.id(),
                line(text(TextCatalog.Key.LOADER_FABRIC), NamedTextColor.WHITE),
                loader == MarketplaceLoaderFilter.FABRIC
            ),
            SingleOptionDialogInput.OptionEntry.create(
                MarketplaceLoaderFilter.NEOFORGE.id(),
                line(text(TextCatalog.Key.LOADER_NEOFORGE), NamedTextColor.WHITE),
                loader == MarketplaceLoaderFilter.NEOFORGE
            )
        );
        // The callback can be used once and expires after two minutes. A stale or repeated
        // submission does nothing.
        DialogAction submit = DialogAction.customClick((response, audience) -> {
            if (!(audience instanceof Player clicked)
                || !clicked.getUniqueId().equals(expectedViewer)) {
                return;
            }
            // An absent query text is treated as empty, and browse then shows the unfiltered first
            // page.
            String submitted = Objects.requireNonNullElse(response.getText("query"), "");
            MarketplaceLoaderFilter selected =
                MarketplaceLoaderFilter.parse(response.getText("loader"));
            // The browse runs through runGuiCallback and only if the player is still online when
            // the task runs.
            runGuiCallback(() -> {
                if (clicked.isOnline()) {
                    browseMarketplace(clicked, source, 0, submitted, selected);
                }
            });
        }, ClickCallback.Options.builder()
            .uses(1)
            .lifetime(Duration.ofMinutes(2))
            .build());
        ActionButton search = ActionButton.builder(
            line(text(TextCatalog.Key.MARKETPLACE_SEARCH_SUBMIT), NamedTextColor.WHITE)
        )
            .tooltip(line(
                text(TextCatalog.Key.MARKETPLACE_SEARCH_HINT), NamedTextColor.GRAY
            ))
            .width(180)
            .action(submit)
            .build();
        // The game keeps running while the dialog is open, and Escape closes it. The loader label
        // is the filter text with an empty loader value, stripped of surrounding spaces.
        DialogBase base = DialogBase.builder(line(
                text(TextCatalog.Key.MARKETPLACE_SEARCH_TITLE), NamedTextColor.DARK_RED
            ))
            .externalTitle(line(
                text(TextCatalog.Key.MARKETPLACE_SEARCH_TITLE), NamedTextColor.DARK_RED
            ))
            .canCloseWithEscape(true)
            .pause(false)
            .afterAction(DialogBase.DialogAfterAction.CLOSE)
            .body(List.of(DialogBody.plainMessage(line(
                text(TextCatalog.Key.MARKETPLACE_FILTER_VERSION,
                    Map.of("version", marketplaceVersion())),
                NamedTextColor.GRAY
            ))))
            .inputs(List.of(
                DialogInput.text(
                        "query",
                        line(text(TextCatalog.Key.MARKETPLACE_SEARCH_LABEL), NamedTextColor.WHITE)
                    )
                    .width(300)
                    .initial(query)
                    .maxLength(100)
                    .labelVisible(true)
                    .build(),
                DialogInput.singleOption(
                        "loader",
                        line(
                            text(
                                TextCatalog.Key.MARKETPLACE_FILTER_LOADER,
                                Map.of("loader", "")
                            ).strip(),
                            NamedTextColor.WHITE
                        ),
                        loaders
                    )
                    .width(300)
                    .labelVisible(true)
                    .build()
            ))
            .build();
        // A multi-action dialog with one column and the single search button.
        viewer.showDialog(Dialog.create(builder -> builder.empty()
            .base(base)
            .type(DialogType.multiAction(List.of(search)).columns(1).build())));
    }

    private void openMarketplacePage(Player viewer, MarketplacePage page) {
        // Cached before drawing so install-all and reopenMarketplacePage can reuse the exact
        // project list the viewer sees.
        marketplacePages.put(viewer.getUniqueId(), page);
        GuiHolder holder = listScreen(
            View.MARKETPLACE_PROJECTS, text(TextCatalog.Key.MARKETPLACE_TITLE), page.page(), null
        );
        List<Component> pageLore = new ArrayList<>();
        // The total page count is unknown, so "…" is shown while more pages exist. For example,
        // page index 2 with more shows 3/…, and the last page shows 3/3.
        pageLore.add(gray(text(TextCatalog.Key.MARKETPLACE_PAGE, Map.of(
            "source", sourceName(page.source()),
            "page", page.page() + 1,
            "pages", page.hasNext() ? "…" : page.page() + 1
        ))));
        if (!page.query().isBlank()) {
            pageLore.add(accent(text(TextCatalog.Key.MARKETPLACE_SEARCH_QUERY,
                Map.of("query", page.query()))));
        }
        pageLore.add(accent(text(TextCatalog.Key.MARKETPLACE_FILTER_SUMMARY, Map.of(
            "loader", marketplaceLoaderName(page.loader()),
            "version", marketplaceVersion()
        ))));
        holder.set(4, item(
            page.source() == MarketplaceSource.MODRINTH ? Material.ENDER_EYE : Material.BLAZE_POWDER,
            sourceName(page.source()),
            NamedTextColor.GREEN,
            pageLore
        ));
        List<MarketplaceProject> projects = page.projects();
        // At most PAGE_SIZE projects are drawn, even if the page carries more.
        for (int index = 0; index < Math.min(PAGE_SIZE, projects.size()); index++) {
            MarketplaceProject project = projects.get(index);
            // True only for projects this viewer saw fail for compatibility in this session.
            boolean incompatible = isMarketplaceProjectIncompatible(viewer, project);
            List<Component> lore = new ArrayList<>();
            // The summary is wrapped to at most two lines of 42 characters, leaving the last lore
            // line for the action text.
            wrap(project.summary(), 42, 2).forEach(line -> lore.add(gray(line)));
            lore.add(colored(text(project.installed()
                    ? TextCatalog.Key.MARKETPLACE_UNINSTALL_LABEL
                    : incompatible
                        ? TextCatalog.Key.MARKETPLACE_PROJECT_INCOMPATIBLE
                        : TextCatalog.Key.MARKETPLACE_INSTALL,
                Map.of("project", project.name(), "version", marketplaceVersion())),
                project.installed() ? NamedTextColor.RED
                    : incompatible ? NamedTextColor.GRAY : NamedTextColor.GOLD));
            int slot = CONTENT_SLOTS[index];
            holder.set(slot, item(
                marketplaceProjectMaterial(project.installed(), incompatible),
                project.name(),
                project.installed()
                    ? NamedTextColor.GREEN
                    : incompatible ? NamedTextColor.GRAY : NamedTextColor.GOLD,
                lore
            ));
            // Installed projects open the uninstall confirmation. Compatible ones install
            // directly. Incompatible ones get no action.
            if (project.installed()) {
                holder.action(slot, GuiAction.marketplaceUninstall(
                    project.source(), project.id(), project.name(),
                    page.page(), page.query(), page.loader(), false
                ));
            } else if (!incompatible) {
                holder.action(slot, GuiAction.marketplaceInstall(
                    project.source(), project.id(), project.name(),
                    page.page(), page.query(), page.loader()
                ));
            }
        }
        if (projects.isEmpty()) {
            emptyState(holder, Material.PAPER, text(TextCatalog.Key.MARKETPLACE_EMPTY));
        }
        holder.set(45, item(
            page.page() > 0 ? Material.SPECTRAL_ARROW : Material.OAK_DOOR,
            page.page() > 0
                ? text(TextCatalog.Key.COMMON_PREVIOUS_PAGE)
                : text(TextCatalog.Key.MARKETPLACE_BACK),
            NamedTextColor.YELLOW,
            List.of()
        ));
        // The back button carries the same query and loader, so the previous page keeps the
        // current filters.
        holder.action(45, page.page() > 0
            ? GuiAction.marketplace(
                page.source(), page.page() - 1, page.query(), page.loader()
            )
            : GuiAction.open(Action.OPEN_MARKETPLACE, 0));
        holder.set(46, item(
            Material.COMPASS,
            text(TextCatalog.Key.MARKETPLACE_SEARCH_BUTTON),
            NamedTextColor.GOLD,
            List.of(
                gray(text(TextCatalog.Key.MARKETPLACE_SEARCH_HINT)),
                accent(text(TextCatalog.Key.MARKETPLACE_FILTER_LOADER,
                    Map.of("loader", marketplaceLoaderName(page.loader())))),
                darkGray(text(TextCatalog.Key.MARKETPLACE_FILTER_VERSION,
                    Map.of("version", marketplaceVersion())))
            )
        ));
        // Carries the current search settings so the dialog opens prefilled with them.
        holder.action(46, GuiAction.marketplaceSearch(
            page.source(), page.page(), page.query(), page.loader()
        ));
        holder.set(49, item(
            Material.FILLED_MAP,
            text(TextCatalog.Key.MARKETPLACE_PAGE, Map.of(
                "source", sourceName(page.source()),
                "page", page.page() + 1,
                "pages", page.hasNext() ? "…" : page.page() + 1
            )),
            NamedTextColor.WHITE,
            List.of()
        ));
        closeButton(holder, 52);
        if (page.hasNext()) {
            holder.set(53, item(
                Material.ARROW, text(TextCatalog.Key.COMMON_NEXT_PAGE),
                NamedTextColor.YELLOW, List.of()
            ));
            holder.action(53, GuiAction.marketplace(
                page.source(), page.page() + 1, page.query(), page.loader()
            ));
        } else {
            closeButton(holder, 53);
        }
        // Uses the same filter install-all applies, so the count on the button matches what a
        // click would install.
        List<MarketplaceProject> installable = installableMarketplaceProjects(viewer, projects);
        holder.set(50, item(
            installable.isEmpty() ? Material.GRAY_DYE : Material.HOPPER,
            text(TextCatalog.Key.MARKETPLACE_INSTALL_ALL),
            installable.isEmpty() ? NamedTextColor.GRAY : NamedTextColor.GOLD,
            List.of(gray(text(
                installable.isEmpty()
                    ? TextCatalog.Key.MARKETPLACE_INSTALL_ALL_EMPTY
                    : TextCatalog.Key.MARKETPLACE_INSTALL_ALL_HINT,
                Map.of("count", installable.size())
            )))
        ));
        // An empty selection leaves the button inert and grey.
        if (!installable.isEmpty()) {
            holder.action(50, GuiAction.marketplaceInstallPage(
                page.source(), page.page(), page.query(), page.loader()
            ));
        }
        // A pending install or uninstall notice takes slot 47 and is consumed here.
        MarketplaceNotice notice = marketplacePageNotices.remove(viewer.getUniqueId());
        if (notice != null) {
            holder.set(47, item(
                notice.material(), text(notice.message(), notice.variables()),
                notice.color(), List.of()
            ));
        }
        viewer.openInventory(holder.inventory());
    }

    private void installMarketplace(
        Player viewer, MarketplaceSource source, String projectId, String projectName,
        int page, String query, MarketplaceLoaderFilter loader
    ) {
        if (!allowed(viewer, MARKETPLACE_PERMISSION)) {
            deny(viewer);
            return;
        }
        if (marketplace == null) {
            openMarketplaceError(viewer, source, page,
                TextCatalog.Key.MARKETPLACE_DISABLED);
            return;
        }
        long request = beginMarketplaceRequest(viewer);
        openMarketplaceLoading(viewer, source,
            TextCatalog.Key.MARKETPLACE_INSTALLING, Map.of("project", projectName));
        marketplace.install(source, projectId, loader)
            .whenComplete((result, throwable) -> runGuiCallback(() -> {
                // Evaluated first so the request entry is cleared even if the viewer left. The
                // install, activation and audit below still run.
                boolean showResult = finishMarketplaceRequest(viewer, request);
                // An exception or missing result is reported as a network failure.
                if (throwable != null || result == null) {
                    if (showResult) {
                        openMarketplaceError(viewer, source, page,
                            TextCatalog.Key.MARKETPLACE_NETWORK_FAILED,
                            Map.of("project", projectName));
                    }
                } else if (result.successful()) {
                    // A successful install removes any earlier incompatibility mark for this
                    // project.
                    clearMarketplaceProjectIncompatible(viewer, source, projectId);
                    MarketplaceInstallResult installed = result.value().orElse(null);
                    // An existing install gets a neutral notice; no rule is activated and nothing
                    // is audited.
                    if (installed != null && !installed.installedNow()) {
                        if (showResult) {
                            marketplacePageNotices.put(viewer.getUniqueId(),
                                MarketplaceNotice.neutral(
                                    TextCatalog.Key.MARKETPLACE_ALREADY_INSTALLED,
                                    Map.of("project", installed.displayName())
                                ));
                            browseMarketplace(viewer, source, page, query, loader);
                        }
                        return;
                    }
                    // A rule that cannot be activated is rolled back only if this call created it,
                    // then shown as an install failure.
                    boolean activated = activateMarketplaceRule(viewer, projectName, installed);
                    if (!activated) {
                        if (installed != null && installed.installedNow()) {
                            plugin.rollbackGeneratedRule(
                                installed.ruleId(), installed.ruleFile()
                            );
                        }
                        if (showResult) {
                            openMarketplaceError(viewer, source, page,
                                TextCatalog.Key.MARKETPLACE_INSTALL_FAILED,
                                Map.of("project", projectName));
                        }
                        return;
                    }
                    if (showResult) {
                        marketplacePageNotices.put(viewer.getUniqueId(),
                            MarketplaceNotice.success(
                                TextCatalog.Key.MARKETPLACE_INSTALL_SUCCESS,
                                Map.of("project", projectName)
                            ));
                        // Fetches the page again so the project is shown as installed.
                        browseMarketplace(viewer, source, page, query, loader);
                    }
                } else if (showResult) {
                    // A compatibility failure marks the project and reopens the cached page
                    // without a network call. Other failures open the error screen.
                    if (isCompatibilityFailure(result)) {
                        markMarketplaceProjectIncompatible(viewer, source, projectId);
                        marketplacePageNotices.put(viewer.getUniqueId(),
                            MarketplaceNotice.failure(
                                TextCatalog.Key.MARKETPLACE_PROJECT_INCOMPATIBLE,
                                Map.of(
                                    "project", projectName,
                                    "version", marketplaceVersion()
                                )
                            ));
                        reopenMarketplacePage(viewer, source, page, query, loader);
                    } else {
                        openMarketplaceError(viewer, source, page, marketplaceError(result),
                            Map.of("project", projectName));
                    }
                }
            }));
    }

    private boolean activateMarketplaceRule(
        Player viewer,
        String projectName,
        MarketplaceInstallResult installed
    ) {
        // False for a null result, for a failed block, or if the catalog does not report the rule
        // as blocked afterwards. The audit below is recorded only on success.
        boolean activated = installed != null
            && plugin.setPluginBlocked(installed.ruleId(), true)
            && plugin.catalog().blockedPlugins().getOrDefault(installed.ruleId(), false);
        if (!activated) {
            return false;
        }
        plugin.recordAudit(installed.installedNow()
                ? AuditType.MOD_RULE_ADDED
                : AuditType.MOD_RULE_CHANGED,
            viewer,
            null,
            projectName,
            text(TextCatalog.Key.MARKETPLACE_INSTALL_SUCCESS,
                Map.of("project", projectName)));
        return true;
    }

    private void installMarketplacePage(
        Player viewer, MarketplaceSource source, int page, String query,
        MarketplaceLoaderFilter loader
    ) {
        if (!allowed(viewer, MARKETPLACE_PERMISSION)) {
            deny(viewer);
            return;
        }
        // Install-all acts on the cached page only if it matches the clicked parameters. Otherwise
        // the page is fetched again and nothing is installed.
        MarketplacePage current = marketplacePages.get(viewer.getUniqueId());
        if (!matches(current, source, page, query, loader)) {
            browseMarketplace(viewer, source, page, query, loader);
            return;
        }
        List<MarketplaceProject> projects = installableMarketplaceProjects(viewer, current.projects());
        // Nothing left to install gives a neutral notice on the cached page, without a request.
        if (projects.isEmpty()) {
            marketplacePageNotices.put(viewer.getUniqueId(), MarketplaceNotice.neutral(
                TextCatalog.Key.MARKETPLACE_INSTALL_ALL_EMPTY, Map.of()
            ));
            openMarketplacePage(viewer, current);
            return;
        }
        // One request number covers the whole batch. A new request by the viewer, or leaving the
        // loading screen, stops the chain at the next step.
        long request = beginMarketplaceRequest(viewer);
        BatchInstallState state = new BatchInstallState(projects);
        openMarketplaceBatchProgress(viewer, source, state);
        installNextMarketplaceProject(viewer, source, page, query, loader, request, state);
    }

    private void installNextMarketplaceProject(
        Player viewer,
        MarketplaceSource source,
        int page,
        String query,
        MarketplaceLoaderFilter loader,
        long request,
        BatchInstallState state
    ) {
        // Stops the chain when the viewer left or a newer request exists. The two-argument remove
        // clears the entry only if it still holds this request.
        if (!marketplaceRequestActive(viewer, request)) {
            marketplaceRequests.remove(viewer.getUniqueId(), request);
            return;
        }
        // When all projects are handled, the summary notice is chosen by batchResultKey and drawn
        // on a fresh fetch of the page.
        if (state.done()) {
            boolean showResult = finishMarketplaceRequest(viewer, request);
            if (showResult) {
                TextCatalog.Key resultKey = batchResultKey(
                    state.installed, state.skipped, state.aborted
                );
                Map<String, Object> variables = Map.of(
                    "installed", state.installed,
                    "skipped", state.skipped
                );
                MarketplaceNotice notice = switch (resultKey) {
                    case MARKETPLACE_INSTALL_ALL_FAILED ->
                        MarketplaceNotice.failure(resultKey, variables);
                    case MARKETPLACE_INSTALL_ALL_PARTIAL ->
                        MarketplaceNotice.neutral(resultKey, variables);
                    default -> MarketplaceNotice.success(resultKey, variables);
                };
                marketplacePageNotices.put(viewer.getUniqueId(), notice);
                browseMarketplace(viewer, source, page, query, loader);
            }
            return;
        }

        // Installs are chained one at a time: each callback starts the next install, so only one
        // is in flight per batch.
        MarketplaceProject project = state.current();
        marketplace.install(source, project.id(), loader)
            .whenComplete((result, throwable) -> runGuiCallback(() -> {
                boolean continueBatch = true;
                if (throwable == null && result != null && result.successful()) {
                    clearMarketplaceProjectIncompatible(viewer, source, project.id());
                    MarketplaceInstallResult installed = result.value().orElse(null);
                    // A project that was already installed is counted as skipped, not installed.
                    if (installed != null && !installed.installedNow()) {
                        state.skipped++;
                    } else if (activateMarketplaceRule(viewer, project.name(), installed)) {
                        state.installed++;
                    } else {
                        if (installed != null && installed.installedNow()) {
                            plugin.rollbackGeneratedRule(
                                installed.ruleId(), installed.ruleFile()
                            );
                        }
                        state.skipped++;
                        continueBatch = false;
                    }
                } else {
                    // A failed install is counted as skipped. The batch continues only for
                    // per-project errors that batchCanContinue accepts, and never after an
                    // exception.
                    state.skipped++;
                    if (result != null && isCompatibilityFailure(result)) {
                        markMarketplaceProjectIncompatible(viewer, source, project.id());
                    }
                    continueBatch = throwable == null
                        && result != null
                        && batchCanContinue(result);
                }
                // advance() runs before abortRemaining(), so the failed project is not counted
                // twice. For example, 5 projects failing with NETWORK on the third: index becomes
                // 3, and 2 more are added to the 1 already skipped, for 3.
                state.advance();
                if (!continueBatch) {
                    state.abortRemaining();
                }
                // Checked again after the install because the viewer may have moved or started
                // another request while it ran.
                if (!marketplaceRequestActive(viewer, request)) {
                    marketplaceRequests.remove(viewer.getUniqueId(), request);
                    return;
                }
                // The progress screen is redrawn only when more projects remain and the viewer
                // still watches the loading screen; the recursive call below handles completion.
                if (!state.done()
                    && viewer.isOnline()
                    && isViewing(viewer, View.MARKETPLACE_LOADING, null)) {
                    openMarketplaceBatchProgress(viewer, source, state);
                }
                installNextMarketplaceProject(
                    viewer, source, page, query, loader, request, state
                );
            }));
    }

    /**
     * A null result stops the batch and a success continues it. Among failures, errors tied to one
     * project continue, while service-wide errors such as authentication, rate limits, network or
     * storage stop it.
     */
    static boolean batchCanContinue(MarketplaceResult<?> result) {
        if (result == null || result.successful()) {
            return result != null;
        }
        return switch (((MarketplaceResult.Failure<?>) result).error()) {
            case NO_COMPATIBLE_FILE, NO_RELIABLE_FINGERPRINT, DOWNLOAD_TOO_LARGE,
                DISTRIBUTION_RESTRICTED, NOT_FOUND, HASH_MISMATCH, INVALID_ARCHIVE,
                ALREADY_INSTALLED, FILE_CONFLICT -> true;
            case DISABLED, INVALID_REQUEST, AUTHENTICATION, RATE_LIMITED, NETWORK,
                REMOTE_RESPONSE, STORAGE -> false;
        };
    }

    /**
     * Counts must be non-negative. For example, (0, 4, false) gives FAILED, (3, 1, false) and (3,
     * 0, true) give PARTIAL, and (3, 0, false) gives RESULT.
     */
    static TextCatalog.Key batchResultKey(int installed, int skipped, boolean aborted) {
        if (installed < 0 || skipped < 0) {
            throw new IllegalArgumentException("batch counts must not be negative");
        }
        if (installed == 0) {
            return TextCatalog.Key.MARKETPLACE_INSTALL_ALL_FAILED;
        }
        if (skipped > 0 || aborted) {
            return TextCatalog.Key.MARKETPLACE_INSTALL_ALL_PARTIAL;
        }
        return TextCatalog.Key.MARKETPLACE_INSTALL_ALL_RESULT;
    }

    /**
     * Must be called only while the state is not done, because current() reads the project at
     * index. The counter is 1-based, so index 1 of 4 projects shows 2 of 4.
     */
    private void openMarketplaceBatchProgress(
        Player viewer, MarketplaceSource source, BatchInstallState state
    ) {
        MarketplaceProject project = state.current();
        openMarketplaceLoading(
            viewer,
            source,
            TextCatalog.Key.MARKETPLACE_INSTALL_ALL_PROGRESS,
            Map.of(
                "current", state.index + 1,
                "total", state.projects.size(),
                "project", project.name()
            )
        );
    }

    /**
     * Confirm stores the same parameters with the APPLY action. Cancel returns to the same source
     * page with the same query and loader.
     */
    private void openMarketplaceUninstallConfirmation(Player viewer, GuiAction action) {
        if (!allowed(viewer, MARKETPLACE_PERMISSION)) {
            deny(viewer);
            return;
        }
        GuiHolder holder = screen(
            View.MARKETPLACE_CONFIRMATION,
            text(TextCatalog.Key.MARKETPLACE_UNINSTALL_TITLE,
                Map.of("project", action.projectName())),
            null,
            action.page()
        );
        holder.set(4, item(
            Material.CHEST,
            action.projectName(),
            NamedTextColor.RED,
            List.of(gray(text(TextCatalog.Key.MARKETPLACE_UNINSTALL_DESCRIPTION)))
        ));
        holder.set(20, item(
            Material.RED_CONCRETE, text(TextCatalog.Key.COMMON_CONFIRM), NamedTextColor.RED,
            List.of()
        ));
        holder.action(20, action.confirmedMarketplaceUninstall());
        holder.set(24, item(
            Material.GRAY_CONCRETE, text(TextCatalog.Key.COMMON_CANCEL), NamedTextColor.GRAY,
            List.of()
        ));
        holder.action(24, GuiAction.marketplace(
            MarketplaceSource.valueOf(action.value()),
            action.page(),
            action.query(),
            MarketplaceLoaderFilter.parse(action.loader())
        ));
        viewer.openInventory(holder.inventory());
    }

    private void uninstallMarketplace(Player viewer, GuiAction action) {
        // A missing marketplace service gets the permission message as well, and nothing is
        // removed.
        if (!allowed(viewer, MARKETPLACE_PERMISSION) || marketplace == null) {
            deny(viewer);
            return;
        }
        MarketplaceSource source = MarketplaceSource.valueOf(action.value());
        // The rule is looked up again from the service instead of trusting the click, so an
        // already removed rule yields a failure notice.
        MarketplaceInstallResult installed = marketplace
            .installedRule(source, action.projectId())
            .orElse(null);
        boolean removed = installed != null
            && plugin.removeGeneratedMarketplaceRule(
                installed.ruleId(), installed.ruleFile()
            );
        marketplacePageNotices.put(
            viewer.getUniqueId(),
            removed
                ? MarketplaceNotice.success(
                    TextCatalog.Key.MARKETPLACE_UNINSTALL_SUCCESS,
                    Map.of("project", action.projectName())
                )
                : MarketplaceNotice.failure(
                    TextCatalog.Key.MARKETPLACE_UNINSTALL_FAILED,
                    Map.of("project", action.projectName())
                )
        );
        if (removed) {
            plugin.recordAudit(
                AuditType.MOD_RULE_CHANGED,
                viewer,
                null,
                action.projectName(),
                text(
                    TextCatalog.Key.MARKETPLACE_UNINSTALL_SUCCESS,
                    Map.of("project", action.projectName())
                )
            );
        }
        // The page is always fetched again, so the project's installed state and the notice appear
        // together.
        browseMarketplace(
            viewer,
            source,
            action.page(),
            action.query(),
            MarketplaceLoaderFilter.parse(action.loader())
        );
    }

    private void reopenMarketplacePage(
        Player viewer, MarketplaceSource source, int page, String query,
        MarketplaceLoaderFilter loader
    ) {
        // Reuses the cached page when its parameters match, avoiding another network request after
        // a compatibility failure.
        MarketplacePage cached = marketplacePages.get(viewer.getUniqueId());
        if (matches(cached, source, page, query, loader)) {
            openMarketplacePage(viewer, cached);
        } else {
            browseMarketplace(viewer, source, page, query, loader);
        }
    }

    private static boolean matches(
        MarketplacePage page, MarketplaceSource source, int number, String query,
        MarketplaceLoaderFilter loader
    ) {
        // The requested query is compared after stripping, with null treated as empty; all five
        // parameters must match for a reuse.
        return page != null
            && page.source() == source
            && page.page() == number
            && page.query().equals(Objects.requireNonNullElse(query, "").strip())
            && page.loader() == loader;
    }

    private static boolean isCompatibilityFailure(MarketplaceResult<?> result) {
        // Only these two errors count as incompatibility; they mark the project instead of opening
        // an error screen.
        if (result instanceof MarketplaceResult.Failure<?> failure) {
            return failure.error() == MarketplaceError.NO_COMPATIBLE_FILE
                || failure.error() == MarketplaceError.NO_RELIABLE_FINGERPRINT;
        }
        return false;
    }

    private boolean isMarketplaceProjectIncompatible(
        Player viewer, MarketplaceProject project
    ) {
        return marketplaceCompatibility.contains(
            viewer.getUniqueId(), project.source(), project.id()
        );
    }

    private List<MarketplaceProject> installableMarketplaceProjects(
        Player viewer, List<MarketplaceProject> projects
    ) {
        // Keeps projects that are not installed and not marked incompatible, capped at PAGE_SIZE
        // to match BatchInstallState's limit.
        return projects.stream()
            .filter(project -> !project.installed())
            .filter(project -> !isMarketplaceProjectIncompatible(viewer, project))
            .limit(PAGE_SIZE)
            .toList();
    }

    private void markMarketplaceProjectIncompatible(
        Player viewer, MarketplaceSource source, String projectId
    ) {
        marketplaceCompatibility.mark(viewer.getUniqueId(), source, projectId);
    }

    private void clearMarketplaceProjectIncompatible(
        Player viewer, MarketplaceSource source, String projectId
    ) {
        marketplaceCompatibility.clear(
            viewer.getUniqueId(), source, projectId
        );
    }

    private void openMarketplaceLoading(
        Player viewer, MarketplaceSource source, TextCatalog.Key message,
        Map<String, ?> variables
    ) {
        // Local imports and remote sources share the MARKETPLACE_LOADING view, which
        // finishMarketplaceRequest and marketplaceRequestActive both check.
        GuiHolder holder = screen(
            View.MARKETPLACE_LOADING, text(TextCatalog.Key.MARKETPLACE_TITLE), null, 0
        );
        // Any source other than MODRINTH shows blaze powder.
        holder.set(4, item(
            source == MarketplaceSource.MODRINTH ? Material.ENDER_EYE : Material.BLAZE_POWDER,
            sourceName(source),
            NamedTextColor.RED,
            List.of()
        ));
        emptyState(holder, Material.CLOCK, text(message, variables));
        holder.set(45, item(
            Material.OAK_DOOR, text(TextCatalog.Key.MARKETPLACE_BACK),
            NamedTextColor.YELLOW, List.of()
        ));
        holder.action(45, GuiAction.open(Action.OPEN_MARKETPLACE, 0));
        closeButton(holder, 53);
        viewer.openInventory(holder.inventory());
    }

    private void openMarketplaceError(
        Player viewer, MarketplaceSource source, int page, TextCatalog.Key message
    ) {
        openMarketplaceError(viewer, source, page, message, Map.of());
    }

    private void openMarketplaceError(
        Player viewer, MarketplaceSource source, int page, TextCatalog.Key message,
        Map<String, ?> variables
    ) {
        GuiHolder holder =
            screen(View.MARKETPLACE_ERROR, text(TextCatalog.Key.MARKETPLACE_TITLE), null, page);
        // Defaults for version and project are set first; putAll lets the caller's variables
        // replace them.
        Map<String, Object> placeholders = new HashMap<>();
        placeholders.put("version", marketplaceVersion());
        placeholders.put("project", text(TextCatalog.Key.COMMON_UNKNOWN_MOD));
        placeholders.putAll(variables);
        holder.set(4, item(
            Material.BARRIER, sourceName(source), NamedTextColor.RED,
            List.of(gray(text(message, placeholders)))
        ));
        holder.set(45, item(
            Material.OAK_DOOR, text(TextCatalog.Key.MARKETPLACE_BACK),
            NamedTextColor.YELLOW, List.of()
        ));
        holder.action(45, GuiAction.open(Action.OPEN_MARKETPLACE, 0));
        closeButton(holder, 53);
        viewer.openInventory(holder.inventory());
    }

    private TextCatalog.Key marketplaceError(MarketplaceResult<?> result) {
        // A non-Failure result is treated as REMOTE_RESPONSE and shown as a network failure.
        MarketplaceError error = result instanceof MarketplaceResult.Failure<?> failure
            ? failure.error()
            : MarketplaceError.REMOTE_RESPONSE;
        return switch (error) {
            case DISABLED -> TextCatalog.Key.MARKETPLACE_DISABLED;
            case INVALID_REQUEST -> TextCatalog.Key.MARKETPLACE_SEARCH_INVALID;
            case AUTHENTICATION -> TextCatalog.Key.MARKETPLACE_AUTHENTICATION_FAILED;
            case NO_COMPATIBLE_FILE -> TextCatalog.Key.MARKETPLACE_NO_COMPATIBLE_FILE;
            case NO_RELIABLE_FINGERPRINT -> TextCatalog.Key.MARKETPLACE_NO_RELIABLE_FINGERPRINT;
            case DISTRIBUTION_RESTRICTED ->
                TextCatalog.Key.MARKETPLACE_DISTRIBUTION_RESTRICTED;
            case RATE_LIMITED, NETWORK, REMOTE_RESPONSE ->
                TextCatalog.Key.MARKETPLACE_NETWORK_FAILED;
            case DOWNLOAD_TOO_LARGE, HASH_MISMATCH, INVALID_ARCHIVE ->
                TextCatalog.Key.MARKETPLACE_CONVERSION_FAILED;
            case STORAGE, NOT_FOUND, ALREADY_INSTALLED, FILE_CONFLICT ->
                TextCatalog.Key.MARKETPLACE_INSTALL_FAILED;
        };
    }

    private String marketplaceVersion() {
        // Without a marketplace service the version reads as unknown in all filter texts.
        return marketplace == null
            ? text(TextCatalog.Key.COMMON_UNKNOWN)
            : marketplace.settings().targetMinecraftVersion();
    }

    private String sourceName(MarketplaceSource source) {
        // Every source other than MODRINTH is labelled as CURSEFORGE.
        return text(source == MarketplaceSource.MODRINTH
            ? TextCatalog.Key.MARKETPLACE_SOURCE_MODRINTH
            : TextCatalog.Key.MARKETPLACE_SOURCE_CURSEFORGE);
    }

    private String marketplaceLoaderName(MarketplaceLoaderFilter loader) {
        return text(switch (loader) {
            case ANY -> TextCatalog.Key.MARKETPLACE_LOADER_ANY;
            case FABRIC -> TextCatalog.Key.LOADER_FABRIC;
            case NEOFORGE -> TextCatalog.Key.LOADER_NEOFORGE;
        });
    }

    private void setPluginPolicy(
        Player viewer,
        String pluginId,
        CmgPolicyMode policy,
        int page,
        UUID returnTarget
    ) {
        if (!allowed(viewer, POLICY_PERMISSION)) {
            deny(viewer);
            return;
        }
        // A plugin id missing from the catalog gets a not-installed notice, and its policy is not
        // changed.
        String displayName = plugin.catalog().definitions().stream()
            .filter(candidate -> candidate.id().equals(pluginId))
            .map(CmgPluginDefinition::displayName)
            .findFirst()
            .orElse(null);
        if (displayName == null) {
            policyNotices.put(viewer.getUniqueId(),
                new PolicyNotice(text(TextCatalog.Key.PLUGIN_NOT_INSTALLED), false));
        } else if (plugin.setPluginPolicy(pluginId, policy)) {
            // The display name is read again after the change and used for the notice and audit,
            // keeping the earlier name if the id is no longer found.
            String updatedName = plugin.catalog().definitions().stream()
                .filter(candidate -> candidate.id().equals(pluginId))
                .map(CmgPluginDefinition::displayName)
                .findFirst()
                .orElse(displayName);
            String success = text(policyToggleKey(policy), Map.of("plugin", updatedName));
            policyNotices.put(viewer.getUniqueId(), new PolicyNotice(success, true));
            plugin.recordAudit(
                AuditType.MOD_RULE_CHANGED, viewer, null, updatedName, success
            );
        } else {
            policyNotices.put(viewer.getUniqueId(), new PolicyNotice(
                text(TextCatalog.Key.PLUGIN_TOGGLE_FAILED, Map.of("plugin", displayName)), false
            ));
        }
        // Returns to the screen the click came from: the plugin list, or the report of the target
        // player at the same page.
        if (returnTarget == null) {
            openPlugins(viewer, page);
        } else {
            openPlayerDetail(viewer, returnTarget, page);
        }
    }

    private void selectLanguage(Player viewer, PluginLanguage selected) {
        if (!allowed(viewer, LANGUAGE_PERMISSION)) {
            deny(viewer);
            return;
        }
        // The choice is persisted through the plugin first; the live language changes only if that
        // succeeds. Picking the current language does nothing, and the screen is always reopened.
        if (language.language() != selected && plugin.setLanguage(selected)) {
            language.setLanguage(selected);
            plugin.recordAudit(
                AuditType.LANGUAGE_CHANGED,
                viewer,
                null,
                selected.code(),
                text(
                    TextCatalog.Key.LANGUAGE_SELECTED,
                    Map.of("language", languageName(selected))
                )
            );
        }
        openLanguage(viewer);
    }

    private void reload(Player viewer) {
        if (!allowed(viewer, RELOAD_PERMISSION)) {
            deny(viewer);
            return;
        }
        boolean reloaded = plugin.reloadGateConfig();
        if (reloaded) {
            // After a successful reload, the live language is set from the reloaded configuration
            // so screens use it at once.
            language.setLanguage(plugin.probeService().config().language());
            plugin.recordAudit(
                AuditType.SETTINGS_RELOADED,
                viewer,
                null,
                "ClientModGate",
                text(TextCatalog.Key.RELOAD_SUCCESS)
            );
        }
        // The outcome is stored before openDashboard, which consumes it to colour the reload
        // button.
        reloadNotices.put(viewer.getUniqueId(), reloaded);
        openDashboard(viewer);
    }

    private void openConfirmation(Player viewer, GuiAction requested) {
        // No permission check here; applySanction checks the sanctions permission when Confirm is
        // clicked.
        UUID target = requested.target();
        String name = playerName(target);
        GuiHolder holder = screen(View.CONFIRMATION,
            text(TextCatalog.Key.SANCTION_CONFIRM_TITLE, Map.of("player", name)), target, 0);
        holder.set(4, playerHead(Bukkit.getOfflinePlayer(target), name, List.of()));
        // Each CONFIRM action maps to its APPLY counterpart. onClick routes only these three
        // actions here, so the default branch is not reached from clicks.
        Action apply = switch (requested.action()) {
            case CONFIRM_UNBAN -> Action.APPLY_UNBAN;
            case CONFIRM_RESET -> Action.APPLY_RESET;
            case CONFIRM_CLEAR -> Action.APPLY_CLEAR;
            default -> throw new IllegalArgumentException("Not a confirmation action");
        };
        holder.set(20, item(
            Material.LIME_CONCRETE, text(TextCatalog.Key.COMMON_CONFIRM),
            NamedTextColor.GREEN, List.of()
        ));
        holder.action(20, GuiAction.player(apply, target, 0));
        holder.set(24, item(
            Material.RED_CONCRETE, text(TextCatalog.Key.COMMON_CANCEL),
            NamedTextColor.RED, List.of()
        ));
        holder.action(24, GuiAction.player(Action.OPEN_SANCTION_DETAIL, target, 0));
        viewer.openInventory(holder.inventory());
    }

    private void applySanction(Player viewer, GuiAction action) {
        if (!allowed(viewer, SANCTIONS_PERMISSION)) {
            deny(viewer);
            return;
        }
        UUID target = action.target();
        String targetName = playerName(target);
        try {
            boolean changed;
            String detail;
            switch (action.action()) {
                case APPLY_UNBAN -> {
                    // Unban is audited only if the service reports a change; reset and clear are
                    // always treated as changes.
                    changed = plugin.sanctionService().unban(target);
                    detail = text(TextCatalog.Key.SANCTION_UNBAN_SUCCESS,
                        Map.of("player", targetName));
                }
                case APPLY_RESET -> {
                    plugin.sanctionService().resetStrikes(target);
                    changed = true;
                    detail = text(TextCatalog.Key.SANCTION_RESET_SUCCESS,
                        Map.of("player", targetName));
                }
                case APPLY_CLEAR -> {
                    plugin.sanctionService().clearAll(target);
                    changed = true;
                    detail = text(TextCatalog.Key.SANCTION_CLEAR_SUCCESS,
                        Map.of("player", targetName));
                }
                default -> throw new IllegalArgumentException("Not a sanction action");
            }
            if (changed) {
                plugin.recordAudit(
                    AuditType.SANCTION_CLEARED, viewer, target, targetName, detail
                );
            }
        } catch (RuntimeException ignored) {
            // A failed change still reopens the detail screen below.
        }
        openSanctionDetail(viewer, target);
    }

    /**
     * Polls every 5 ticks. It returns to the report when a complete result newer than previous
     * appears, or when the attempts run out, and redraws the loading screen every other poll.
     */
    private void awaitScan(
        Player viewer,
        ScanReturnTracker.ReturnRequest returnRequest,
        Instant previous,
        int attemptsRemaining,
        int frame
    ) {
        // An offline viewer releases the tracker entry without opening anything.
        if (!viewer.isOnline()) {
            scanReturns.finish(returnRequest);
            return;
        }
        // A cancelled or superseded request ends the polling chain silently.
        if (!scanReturns.active(returnRequest)) {
            return;
        }
        UUID target = returnRequest.target();
        Optional<ScanResult> current = plugin.scanStore().latest(target);
        if (current.isPresent()) {
            ScanResult result = current.get();
            Instant timestamp = result.completedAt() == null
                ? result.startedAt()
                : result.completedAt();
            // Both a newer timestamp and a complete status are needed, so an in-progress entry for
            // the new scan keeps polling.
            if (timestamp.isAfter(previous) && result.status().complete()) {
                finishScanReturn(viewer, returnRequest);
                return;
            }
        }
        if (attemptsRemaining <= 0) {
            finishScanReturn(viewer, returnRequest);
            return;
        }

        // The redraw runs every 10 ticks and only while the viewer still watches this target's
        // loading screen, so it never pulls the viewer back.
        if (frame % 2 == 0 && isViewing(viewer, View.SCAN_LOADING, target)) {
            Player scanned = Bukkit.getPlayer(target);
            if (scanned != null) {
                openScanLoading(viewer, scanned, frame);
            }
        }
        Bukkit.getScheduler().runTaskLater(
            plugin,
            () -> awaitScan(viewer, returnRequest, previous, attemptsRemaining - 1, frame + 1),
            5L
        );
    }

    private long beginMarketplaceRequest(Player viewer) {
        // A new number overwrites the viewer's previous one, which makes any older in-flight
        // callback stale.
        long request = ++marketplaceRequestSequence;
        marketplaceRequests.put(viewer.getUniqueId(), request);
        return request;
    }

    /**
     * Opens the report only when scanReturns.finish accepts this request, so a return cancelled by
     * Close or by quitting does nothing, and only while the viewer still looks at the loading
     * screen for this target, so a viewer who moved elsewhere is not pulled back.
     */
    private void finishScanReturn(
        Player viewer, ScanReturnTracker.ReturnRequest returnRequest
    ) {
        if (viewer.isOnline() && scanReturns.finish(returnRequest)
            && isViewing(viewer, View.SCAN_LOADING, returnRequest.target())) {
            openPlayerDetail(viewer, returnRequest.target());
        }
    }

    private void runGuiCallback(Runnable callback) {
        // Checked before scheduling and again when the task runs, so no screen is opened after the
        // plugin has been disabled.
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (plugin.isEnabled()) {
                    callback.run();
                }
            });
        } catch (RuntimeException ignored) {
            // The scheduler rejected the task; the callback is dropped.
        }
    }

    private boolean finishMarketplaceRequest(Player viewer, long request) {
        UUID viewerId = viewer.getUniqueId();
        // Only the viewer's current request is accepted. It is then consumed, and true means the
        // result should be drawn: the viewer is online and still on the loading screen.
        if (!Objects.equals(marketplaceRequests.get(viewerId), request)) {
            return false;
        }
        marketplaceRequests.remove(viewerId, request);
        return viewer.isOnline() && isViewing(viewer, View.MARKETPLACE_LOADING, null);
    }

    private boolean marketplaceRequestActive(Player viewer, long request) {
        // Same checks as finishMarketplaceRequest without consuming the request, so batch steps
        // can test it repeatedly.
        return viewer.isOnline()
            && Objects.equals(marketplaceRequests.get(viewer.getUniqueId()), request)
            && isViewing(viewer, View.MARKETPLACE_LOADING, null);
    }

    private static boolean isViewing(Player viewer, View expectedView, UUID expectedTarget) {
        Inventory top = viewer.getOpenInventory().getTopInventory();
        if (!(top.getHolder(false) instanceof GuiHolder holder)) {
            return false;
        }
        // A null expected target matches only holders without a target, such as the marketplace
        // screens.
        return holder.view == expectedView
            && Objects.equals(holder.target, expectedTarget);
    }

    private ItemStack playerItem(OfflinePlayer player, Optional<ScanResult> saved) {
        // A player without a cached profile name is labelled by UUID.
        return playerItem(
            player,
            player.getName() == null ? player.getUniqueId().toString() : player.getName(),
            saved
        );
    }

    private ItemStack playerItem(OfflinePlayer player, String name, Optional<ScanResult> saved) {
        List<Component> lore = new ArrayList<>(saved.map(this::scanLore).orElseGet(() -> List.of(
            gray(text(TextCatalog.Key.PLAYER_STATUS, Map.of("status", text(TextCatalog.Key.STATUS_NOT_SCANNED))))
        )));
        lore.add(Component.empty());
        lore.add(gold(text(TextCatalog.Key.PLAYER_CLICK_DETAILS)));
        return playerHead(player, name, lore);
    }

    private List<Component> scanLore(ScanResult result) {
        List<Component> lore = new ArrayList<>();
        lore.add(colored(
            text(TextCatalog.Key.PLAYER_STATUS, Map.of("status", statusName(result.status()))),
            statusColor(result.status())
        ));
        // The loader line comes from loaderName; the confidence line below uses loaderConfidence's
        // comparison of brand and channels.
        lore.add(accent(text(TextCatalog.Key.PLAYER_LOADER,
            Map.of("loader", loaderName(result.loader())))));
        LoaderConfidence confidence = loaderConfidence(result.loader());
        lore.add(colored(text(TextCatalog.Key.PLAYER_LOADER_CONFIDENCE,
            Map.of("confidence", loaderConfidenceName(confidence))), loaderConfidenceColor(confidence)));
        lore.add(gray(text(TextCatalog.Key.PLAYER_LAST_SCAN,
            Map.of("time", formatTime(result.completedAt() == null
                ? result.startedAt()
                : result.completedAt())))));
        lore.add(darkGray(text(TextCatalog.Key.PLAYER_CHECKED_SIGNATURES,
            Map.of("count", result.checkedSignatures()))));
        // joinNames shows at most five names plus a count of the rest; an empty list shows the
        // none text in green.
        List<String> names = result.detectedMods().stream()
            .map(DetectedMod::displayName)
            .toList();
        lore.add(colored(
            text(TextCatalog.Key.PLAYER_DETECTED_MODS, Map.of(
                "mods", names.isEmpty()
                    ? text(TextCatalog.Key.COMMON_NONE)
                    : joinNames(names)
            )),
            names.isEmpty()
                ? NamedTextColor.GREEN
                : NamedTextColor.YELLOW
        ));
        // The failure line is added only for FAILED scans with a non-blank reason, which is passed
        // through language.text.
        if (result.status() == ScanStatus.FAILED && !result.failureReason().isBlank()) {
            lore.add(red(text(TextCatalog.Key.SCAN_FAILED, Map.of(
                "player", result.playerName(),
                "reason", language.text(result.failureReason())
            ))));
        }
        return lore;
    }

    private List<Component> playerReportLore(ScanResult result) {
        // Three lines, so compactLore leaves it unchanged. "shown" counts report entries, which
        // may exceed "detected" because unmatched channel observations are added.
        LoaderConfidence confidence = loaderConfidence(result.loader());
        return List.of(
            colored(text(TextCatalog.Key.PLAYER_STATUS,
                Map.of("status", statusName(result.status()))), statusColor(result.status())),
            colored(text(TextCatalog.Key.PLAYER_LOADER_SUMMARY, Map.of(
                "loader", loaderName(result.loader()),
                "confidence", loaderConfidenceName(confidence)
            )), loaderConfidenceColor(confidence)),
            gray(text(TextCatalog.Key.PLAYER_MOD_REPORT_SUMMARY, Map.of(
                "shown", playerReportEntries(result).size(),
                "detected", result.detectedMods().size(),
                "checked", result.checkedSignatures()
            )))
        );
    }

    static List<DetectedMod> reportMods(ScanResult result) {
        // requireNonNull rejects a null result, and the list is copied so callers cannot change
        // the stored one.
        return List.copyOf(
            Objects.requireNonNull(result, "result").detectedMods()
        );
    }

    /**
     * Detected mods come first, in scan order. Channel observations follow only if neither their
     * raw id nor their display name matches, after normalising, the id or display name of a
     * detected mod.
     */
    static List<PlayerReportEntry> playerReportEntries(ScanResult result) {
        Objects.requireNonNull(result, "result");
        List<DetectedMod> mods = reportMods(result);
        List<PlayerReportEntry> entries = new ArrayList<>();
        Set<String> represented = new HashSet<>();
        for (DetectedMod mod : mods) {
            entries.add(new CmgReportEntry(mod));
            represented.add(comparableIdentifier(mod.id()));
            represented.add(comparableIdentifier(mod.displayName()));
        }
        ClientChannelIndex index = ClientChannelIndex.from(result.loader());
        // Client components come before loader signals, which fixes their order in the report.
        List<ObservedChannelNamespace> observed = new ArrayList<>(index.clientComponents());
        observed.addAll(index.loaderSignals());
        for (ObservedChannelNamespace namespace : observed) {
            if (!represented.contains(comparableIdentifier(namespace.rawId()))
                && !represented.contains(comparableIdentifier(namespace.displayName()))) {
                entries.add(new ObservedReportEntry(namespace));
            }
        }
        return List.copyOf(entries);
    }

    /**
     * Lower-cases, then drops every character outside a to z and 0 to 9, so "Foo_Bar-2" and
     * "foobar2" compare equal. A value made only of other characters becomes empty and then
     * matches any other such value.
     */
    private static String comparableIdentifier(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private List<Component> loaderEvidenceLore(ScanResult result) {
        LoaderObservation observation = result.loader();
        // The count is 1 for a non-blank brand plus one per channel, matching loaderSignalCount.
        int signalCount = loaderSignalCount(observation);
        LoaderConfidence confidence = loaderConfidence(observation);
        List<Component> lore = new ArrayList<>();
        lore.add(colored(text(TextCatalog.Key.PLAYER_LOADER_EVIDENCE_SUMMARY, Map.of(
            "confidence", loaderConfidenceName(confidence), "count", signalCount
        )), loaderConfidenceColor(confidence)));
        if (signalCount == 0) {
            lore.add(gray(text(TextCatalog.Key.PLAYER_EVIDENCE_NONE)));
        } else {
            // Only the raw brand gets its own line, cut to 48 code points; channels are reflected
            // only in the count.
            if (!observation.rawBrand().isBlank()) {
                lore.add(rawValue(TextCatalog.Key.PLAYER_EVIDENCE_BRAND, "brand",
                    abbreviateTechnical(observation.rawBrand(), 48), NamedTextColor.GRAY));
            }
        }
        // The notice is appended only while fewer than three lines exist. For example, summary
        // plus brand gives two lines, so the notice still fits.
        if (lore.size() < MAX_LORE_LINES) {
            lore.add(darkGray(text(TextCatalog.Key.PLAYER_EVIDENCE_NOTICE)));
        }
        return List.copyOf(lore);
    }

    private List<Component> loaderSummaryLore(ScanResult result) {
        LoaderConfidence confidence = loaderConfidence(result.loader());
        return List.of(
            colored(
                text(
                    TextCatalog.Key.PLAYER_LOADER_CONFIDENCE,
                    Map.of("confidence", loaderConfidenceName(confidence))
                ),
                loaderConfidenceColor(confidence)
            ),
            gray(text(TextCatalog.Key.PLAYER_EVIDENCE_NOTICE))
        );
    }

    private ItemStack languageItem(PluginLanguage choice, boolean selected) {
        // The English choice uses an oak sign and every other language a birch sign. The second
        // lore line is a confirmation when selected and a click hint otherwise.
        return item(
            choice == PluginLanguage.EN ? Material.OAK_SIGN : Material.BIRCH_SIGN,
            languageName(choice),
            selected ? NamedTextColor.GREEN : NamedTextColor.WHITE,
            List.of(
                gray(text(selected
                    ? TextCatalog.Key.COMMON_ENABLED
                    : TextCatalog.Key.COMMON_DISABLED)),
                selected
                    ? green(text(TextCatalog.Key.COMMON_YES))
                    : gold(text(TextCatalog.Key.COMMON_CLICK_SELECT))
            )
        );
    }

    private static TextCatalog.Key auditTypeKey(AuditType type) {
        // Exhaustive over AuditType, so adding a type requires a case here, in auditMaterial and
        // in auditColor.
        return switch (type) {
            case PLAYER_JOINED -> TextCatalog.Key.AUDIT_TYPE_CONNECTION_CLEAR;
            case PLAYER_CHECK_STARTED -> TextCatalog.Key.AUDIT_TYPE_SCAN_STARTED;
            case PLAYER_CHECK_COMPLETED -> TextCatalog.Key.AUDIT_TYPE_SCAN_COMPLETED;
            case PLAYER_CHECK_FAILED -> TextCatalog.Key.AUDIT_TYPE_CHECK_FAILED;
            case MOD_DETECTED -> TextCatalog.Key.AUDIT_TYPE_MOD_DETECTED;
            case CONNECTION_BLOCKED -> TextCatalog.Key.AUDIT_TYPE_CONNECTION_BLOCKED;
            case SANCTION_APPLIED -> TextCatalog.Key.AUDIT_TYPE_SANCTION_APPLIED;
            case SANCTION_CLEARED -> TextCatalog.Key.AUDIT_TYPE_SANCTION_CLEARED;
            case MOD_RULE_CHANGED -> TextCatalog.Key.AUDIT_TYPE_RULE_CHANGED;
            case MOD_RULE_ADDED -> TextCatalog.Key.AUDIT_TYPE_RULE_INSTALLED;
            case SETTINGS_RELOADED -> TextCatalog.Key.AUDIT_TYPE_CONFIGURATION_RELOADED;
            case LANGUAGE_CHANGED -> TextCatalog.Key.AUDIT_TYPE_LANGUAGE_CHANGED;
            case ADMIN_ACTION -> TextCatalog.Key.AUDIT_TYPE_ADMIN_ACTION;
            case SYSTEM_NOTICE -> TextCatalog.Key.AUDIT_TYPE_SYSTEM_NOTICE;
        };
    }

    private static Material auditMaterial(AuditType type) {
        return switch (type) {
            case PLAYER_JOINED, PLAYER_CHECK_COMPLETED -> Material.LIME_DYE;
            case PLAYER_CHECK_STARTED -> Material.SPYGLASS;
            case PLAYER_CHECK_FAILED, MOD_DETECTED, CONNECTION_BLOCKED, SANCTION_APPLIED ->
                Material.REDSTONE;
            case SANCTION_CLEARED -> Material.MILK_BUCKET;
            case MOD_RULE_CHANGED, MOD_RULE_ADDED -> Material.REPEATER;
            case SETTINGS_RELOADED -> Material.COMPARATOR;
            case LANGUAGE_CHANGED -> Material.WRITABLE_BOOK;
            case ADMIN_ACTION, SYSTEM_NOTICE -> Material.PAPER;
        };
    }

    private static NamedTextColor auditColor(AuditType type) {
        return switch (type) {
            case PLAYER_JOINED, PLAYER_CHECK_COMPLETED, SANCTION_CLEARED -> NamedTextColor.GREEN;
            case PLAYER_CHECK_STARTED -> NamedTextColor.RED;
            case PLAYER_CHECK_FAILED, MOD_DETECTED, CONNECTION_BLOCKED, SANCTION_APPLIED ->
                NamedTextColor.RED;
            case MOD_RULE_CHANGED, MOD_RULE_ADDED -> NamedTextColor.GOLD;
            case SETTINGS_RELOADED, LANGUAGE_CHANGED -> NamedTextColor.YELLOW;
            case ADMIN_ACTION, SYSTEM_NOTICE -> NamedTextColor.GRAY;
        };
    }

    private void dashboardCard(
        GuiHolder holder,
        int slot,
        Material material,
        TextCatalog.Key name,
        TextCatalog.Key description,
        NamedTextColor color,
        Action action
    ) {
        // Every card has the same two-line lore and opens its section at page 0.
        holder.set(slot, item(material, text(name), color, List.of(
            gray(text(description)),
            gold(text(TextCatalog.Key.COMMON_CLICK_OPEN))
        )));
        holder.action(slot, GuiAction.open(action, 0));
    }

    private void navigation(
        Player viewer, GuiHolder holder, int page, int total, Action pageAction
    ) {
        // Viewers without the admin permission cannot open the dashboard, so on page 0 slot 45
        // becomes a red close button.
        boolean dashboardAvailable = allowed(viewer, ADMIN_PERMISSION);
        holder.set(45, item(
            page > 0 ? Material.SPECTRAL_ARROW : dashboardAvailable ? Material.OAK_DOOR : Material.BARRIER,
            page > 0 ? text(TextCatalog.Key.COMMON_PREVIOUS_PAGE)
                : text(dashboardAvailable ? TextCatalog.Key.COMMON_BACK : TextCatalog.Key.COMMON_CLOSE),
            page <= 0 && !dashboardAvailable ? NamedTextColor.RED : NamedTextColor.YELLOW,
            List.of()
        ));
        // The page value is max(0, page - 1); it matters only for the previous-page action, since
        // the dashboard and close ignore it.
        holder.action(45, GuiAction.open(
            page > 0 ? pageAction : dashboardAvailable ? Action.OPEN_DASHBOARD : Action.CLOSE,
            Math.max(0, page - 1)
        ));
        // The count is rounded up, with at least one page; for example, 0 entries show 1/1 and 57
        // entries show 3 pages.
        int pages = Math.max(1, (Math.max(0, total) + PAGE_SIZE - 1) / PAGE_SIZE);
        holder.set(49, item(Material.FILLED_MAP,
            text(TextCatalog.Key.COMMON_PAGE, Map.of("page", page + 1, "pages", pages)),
            NamedTextColor.WHITE, List.of()));
        closeButton(holder, 52);
        // Same next-page rule as the player report: a button only while entries remain after this
        // page.
        if ((page + 1) * PAGE_SIZE < total) {
            holder.set(53, item(
                Material.ARROW, text(TextCatalog.Key.COMMON_NEXT_PAGE),
                NamedTextColor.YELLOW, List.of()
            ));
            holder.action(53, GuiAction.open(pageAction, page + 1));
        } else {
            closeButton(holder, 53);
        }
    }

    private void dashboardBackButton(GuiHolder holder, Player viewer, int slot) {
        // Uses the same dashboard rule as navigation() for screens without paging.
        boolean dashboardAvailable = allowed(viewer, ADMIN_PERMISSION);
        holder.set(slot, item(
            dashboardAvailable ? Material.OAK_DOOR : Material.BARRIER,
            text(dashboardAvailable ? TextCatalog.Key.COMMON_BACK : TextCatalog.Key.COMMON_CLOSE),
            dashboardAvailable ? NamedTextColor.YELLOW : NamedTextColor.RED,
            List.of()
        ));
        holder.action(slot, GuiAction.open(
            dashboardAvailable ? Action.OPEN_DASHBOARD : Action.CLOSE, 0
        ));
    }

    /**
     * Same as screen() with the arguments reordered; list screens store their page in the holder.
     */
    private GuiHolder listScreen(View view, String title, int page, UUID target) {
        return screen(view, title, target, page);
    }

    private static GuiHolder screen(View view, String title, UUID target, int page) {
        // The holder is created before the inventory because Bukkit.createInventory needs it, and
        // is then linked back so set() can write items.
        GuiHolder holder = new GuiHolder(view, page, target);
        GuiTheme theme = themeFor(view);
        Inventory inventory = Bukkit.createInventory(
            holder,
            54,
            Component.text(SmallCapsText.render(title), theme.titleColor())
                .decoration(TextDecoration.ITALIC, false)
        );
        holder.inventory(inventory);
        decorate(inventory, theme);
        return holder;
    }

    /**
     * Order matters: every slot is first filled with black panes, the content slots are then
     * emptied, and finally the top row and the side columns of rows 2 to 5 get the theme glass.
     * The bottom row stays black for navigation items.
     */
    private static void decorate(Inventory inventory, GuiTheme theme) {
        ItemStack edge = item(Material.BLACK_STAINED_GLASS_PANE, " ", NamedTextColor.BLACK, List.of());
        ItemStack accent = item(theme.glass(), " ", theme.titleColor(), List.of());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, edge);
        }
        for (int slot : CONTENT_SLOTS) {
            inventory.setItem(slot, null);
        }
        for (int slot = 0; slot < 9; slot++) {
            inventory.setItem(slot, accent);
        }
        for (int slot : new int[] {9, 17, 18, 26, 27, 35, 36, 44}) {
            inventory.setItem(slot, accent);
        }
    }

    static GuiTheme themeFor(View view) {
        // Exhaustive over View, so a new view needs a theme here.
        return switch (view) {
            case DASHBOARD, PLUGINS -> new GuiTheme(Material.RED_STAINED_GLASS_PANE, NamedTextColor.RED);
            case PLAYERS, PLAYER_DETAIL -> new GuiTheme(Material.LIME_STAINED_GLASS_PANE, NamedTextColor.GREEN);
            case HISTORY -> new GuiTheme(Material.PURPLE_STAINED_GLASS_PANE, NamedTextColor.LIGHT_PURPLE);
            case SCAN_LOADING, LANGUAGE -> new GuiTheme(Material.YELLOW_STAINED_GLASS_PANE, NamedTextColor.YELLOW);
            case SANCTIONS, SANCTION_DETAIL, CONFIRMATION ->
                new GuiTheme(Material.RED_STAINED_GLASS_PANE, NamedTextColor.DARK_RED);
            case AUDIT -> new GuiTheme(Material.MAGENTA_STAINED_GLASS_PANE, NamedTextColor.LIGHT_PURPLE);
            case MARKETPLACE, LOCAL_IMPORTS, MARKETPLACE_LOADING, MARKETPLACE_PROJECTS,
                MARKETPLACE_CONFIRMATION, MARKETPLACE_ERROR ->
                new GuiTheme(Material.ORANGE_STAINED_GLASS_PANE, NamedTextColor.GOLD);
        };
    }

    private static void emptyState(GuiHolder holder, Material material, String message) {
        // Slot 22 is the centre of the content area; loading screens also use it for their
        // progress message.
        holder.set(22, item(material, message, NamedTextColor.YELLOW, List.of()));
    }

    private void closeButton(GuiHolder holder, int slot) {
        holder.set(slot, item(Material.BARRIER, text(TextCatalog.Key.COMMON_CLOSE),
            NamedTextColor.RED, List.of()));
        // Closing goes through the same CLOSE action as other buttons, so onClick's loading-screen
        // check applies to it too.
        holder.action(slot, GuiAction.open(Action.CLOSE, 0));
    }

    private static ItemStack playerHead(OfflinePlayer player, String name, List<Component> lore) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        // The cast holds because the stack is a PLAYER_HEAD, whose meta is skull meta.
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(player);
        meta.displayName(line(name, NamedTextColor.RED));
        // Lore goes through compactLore, so every item shows at most three lore lines.
        meta.lore(compactLore(lore));
        item.setItemMeta(meta);
        return item;
    }

    private static ItemStack item(
        Material material, String name, NamedTextColor color, List<Component> lore
    ) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(line(name, color));
        meta.lore(compactLore(lore));
        item.setItemMeta(meta);
        return item;
    }

    private static ItemStack modItem(
        ModIconResolver.ModIconDescriptor visual,
        String name,
        NamedTextColor color,
        List<Component> lore
    ) {
        ItemStack result = item(visual.material(), name, color, lore);
        // A banner pattern is added only when the descriptor asks for one and the item's meta is
        // in fact banner meta; other items return unchanged.
        if (!visual.patternedBanner()) {
            return result;
        }
        if (result.getItemMeta() instanceof BannerMeta bannerMeta) {
            bannerMeta.addPattern(
                new Pattern(visual.patternColor(), paperPattern(visual.pattern()))
            );
            result.setItemMeta(bannerMeta);
        }
        return result;
    }

    private static PatternType paperPattern(ModIconResolver.BannerMotif motif) {
        // Maps the resolver's motif to the platform pattern; the switch is exhaustive over the
        // motif enum.
        return switch (motif) {
            case CREEPER -> PatternType.CREEPER;
            case RHOMBUS -> PatternType.RHOMBUS;
            case FLOWER -> PatternType.FLOWER;
            case GLOBE -> PatternType.GLOBE;
            case FLOW -> PatternType.FLOW;
            case GUSTER -> PatternType.GUSTER;
            case SKULL -> PatternType.SKULL;
            case MOJANG -> PatternType.MOJANG;
        };
    }

    static List<Component> compactLore(List<Component> lore) {
        List<Component> copy = List.copyOf(Objects.requireNonNull(lore, "lore"));
        if (copy.size() <= MAX_LORE_LINES) {
            return copy;
        }
        return List.of(copy.get(0), copy.get(1), copy.get(copy.size() - 1));
    }

    private static Component line(String value, NamedTextColor color) {
        // Every line goes through small caps and has italics turned off explicitly, overriding the
        // default italic style of item names and lore.
        return Component.text(SmallCapsText.render(value), color)
            .decoration(TextDecoration.ITALIC, false);
    }

    private Component rawValue(
        TextCatalog.Key key,
        String placeholder,
        String rawValue,
        NamedTextColor color
    ) {
        // The template is formatted with the literal placeholder as its value, so the raw value's
        // position can be found. For example, "ID: {id}" becomes "ID: " in small caps followed by
        // the raw id, unconverted.
        String marker = "{" + placeholder + "}";
        String template = text(key, Map.of(placeholder, marker));
        int markerIndex = template.indexOf(marker);
        // A template without the placeholder is shown whole, and the raw value is dropped.
        if (markerIndex < 0) {
            return line(template, color);
        }
        Component result = line(template.substring(0, markerIndex), color)
            .append(Component.text(rawValue, color).decoration(TextDecoration.ITALIC, false));
        String suffix = template.substring(markerIndex + marker.length());
        return suffix.isEmpty() ? result : result.append(line(suffix, color));
    }

    private static Component colored(String value, NamedTextColor color) {
        return line(value, color);
    }

    private static Component gray(String value) {
        return line(value, NamedTextColor.GRAY);
    }

    private static Component darkGray(String value) {
        return line(value, NamedTextColor.DARK_GRAY);
    }

    private static Component accent(String value) {
        return line(value, NamedTextColor.RED);
    }

    private static Component gold(String value) {
        return line(value, NamedTextColor.GOLD);
    }

    private static Component green(String value) {
        return line(value, NamedTextColor.GREEN);
    }

    private static Component yellow(String value) {
        return line(value, NamedTextColor.YELLOW);
    }

    private static Component red(String value) {
        return line(value, NamedTextColor.RED);
    }

    private String text(TextCatalog.Key key) {
        return language.text(key);
    }

    private String text(TextCatalog.Key key, Map<String, ?> variables) {
        return language.text(key, variables);
    }

    private String languageName(PluginLanguage selected) {
        return text(selected == PluginLanguage.FR
            ? TextCatalog.Key.LANGUAGE_FRENCH
            : TextCatalog.Key.LANGUAGE_ENGLISH);
    }

    private String loaderName(LoaderObservation observation) {
        // FORGE and QUILT show the type's own display name untranslated. UNKNOWN with a brand
        // shows the custom text with that brand, and without one the unknown text.
        LoaderType type = observation.type();
        return switch (type) {
            case FABRIC -> text(TextCatalog.Key.LOADER_FABRIC);
            case NEOFORGE -> text(TextCatalog.Key.LOADER_NEOFORGE);
            case VANILLA -> text(TextCatalog.Key.LOADER_VANILLA);
            case FORGE, QUILT -> type.displayName();
            case UNKNOWN -> observation.rawBrand().isBlank()
                ? text(TextCatalog.Key.LOADER_UNKNOWN)
                : text(TextCatalog.Key.LOADER_CUSTOM,
                    Map.of("brand", observation.rawBrand()));
        };
    }

    private String loaderConfidenceName(LoaderConfidence confidence) {
        return text(switch (confidence) {
            case HIGH -> TextCatalog.Key.PLAYER_CONFIDENCE_HIGH;
            case MEDIUM -> TextCatalog.Key.PLAYER_CONFIDENCE_MEDIUM;
            case LOW -> TextCatalog.Key.PLAYER_CONFIDENCE_LOW;
            case NONE -> TextCatalog.Key.PLAYER_CONFIDENCE_NONE;
        });
    }

    private String policyName(CmgPolicyMode policy) {
        return text(switch (policy) {
            case ALLOW -> TextCatalog.Key.PLUGIN_STATUS_ALLOWED;
            case MONITOR -> TextCatalog.Key.PLUGIN_STATUS_MONITORED;
            case BLOCK -> TextCatalog.Key.PLUGIN_STATUS_BLOCKED;
        });
    }

    static CmgPolicyMode nextPolicy(CmgPolicyMode current) {
        // Cycles ALLOW to MONITOR to BLOCK and back to ALLOW; a null input throws.
        return switch (Objects.requireNonNull(current, "current")) {
            case ALLOW -> CmgPolicyMode.MONITOR;
            case MONITOR -> CmgPolicyMode.BLOCK;
            case BLOCK -> CmgPolicyMode.ALLOW;
        };
    }

    private static TextCatalog.Key policyClickKey(CmgPolicyMode destination) {
        return switch (destination) {
            case ALLOW -> TextCatalog.Key.PLUGIN_CLICK_ALLOW;
            case MONITOR -> TextCatalog.Key.PLUGIN_CLICK_MONITOR;
            case BLOCK -> TextCatalog.Key.PLUGIN_CLICK_BLOCK;
        };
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

    static Material modIconMaterial(String id, String displayName) {
        // Shortcut for callers that need only the material from the resolved icon.
        return modIcon(id, displayName).material();
    }

    static ModIconResolver.ModIconDescriptor modIcon(String id, String displayName) {
        return ModIconResolver.resolve(id, displayName);
    }

    static Material marketplaceProjectMaterial(boolean installed, boolean incompatible) {
        // Installed shows a chest, incompatible a plain book, and installable an enchanted book.
        if (installed) {
            return Material.CHEST;
        }
        return incompatible ? Material.BOOK : Material.ENCHANTED_BOOK;
    }

    static LoaderConfidence loaderConfidence(LoaderObservation observation) {
        // NONE when no loader was inferred. LOW when the brand or any channel conflicts. HIGH when
        // both brand and channel agree. MEDIUM when just one agrees. For example, inferred FABRIC
        // with a fabric brand and a fabric channel gives HIGH, and adding a NEOFORGE channel drops
        // it to LOW.
        Objects.requireNonNull(observation, "observation");
        LoaderType inferred = observation.type();
        if (inferred == LoaderType.UNKNOWN) {
            return LoaderConfidence.NONE;
        }
        // A blank brand counts as UNKNOWN and so can neither agree nor conflict.
        LoaderType brandType = observation.rawBrand().isBlank()
            ? LoaderType.UNKNOWN
            : LoaderObservation.fromBrand(observation.rawBrand()).type();
        boolean brandMatches = brandType == inferred;
        boolean channelMatches = observation.channels().stream()
            .map(LoaderObservation::fromChannel)
            .map(LoaderObservation::type)
            .anyMatch(type -> type == inferred);
        // A brand conflicts only if it is known, differs from the inferred loader and is not
        // VANILLA, so a vanilla brand never lowers confidence.
        boolean conflictingBrand = brandType != LoaderType.UNKNOWN
            && brandType != inferred
            && (brandType != LoaderType.VANILLA || inferred == LoaderType.VANILLA);
        // Channels that map to UNKNOWN are ignored, and a Fabric channel is allowed alongside the
        // loaders compatibleLoaderChannel names.
        boolean conflictingChannel = observation.channels().stream()
            .map(LoaderObservation::fromChannel)
            .map(LoaderObservation::type)
            .anyMatch(type -> type != LoaderType.UNKNOWN
                && type != inferred
                && !compatibleLoaderChannel(inferred, type));
        if (conflictingBrand || conflictingChannel) {
            return LoaderConfidence.LOW;
        }
        if (brandMatches && channelMatches) {
            return LoaderConfidence.HIGH;
        }
        return brandMatches || channelMatches
            ? LoaderConfidence.MEDIUM
            : LoaderConfidence.LOW;
    }

    private static boolean compatibleLoaderChannel(
        LoaderType inferred, LoaderType channelType
    ) {
        // A Fabric channel does not contradict a NeoForge, Forge or Quilt loader.
        return channelType == LoaderType.FABRIC
            && (inferred == LoaderType.NEOFORGE
                || inferred == LoaderType.FORGE
                || inferred == LoaderType.QUILT);
    }

    static int loaderSignalCount(LoaderObservation observation) {
        // For example, a non-blank brand plus three channels gives 4; a blank brand and no
        // channels gives 0.
        Objects.requireNonNull(observation, "observation");
        return (observation.rawBrand().isBlank() ? 0 : 1) + observation.channels().size();
    }

    private static NamedTextColor loaderConfidenceColor(LoaderConfidence confidence) {
        return switch (confidence) {
            case HIGH -> NamedTextColor.GREEN;
            case MEDIUM -> NamedTextColor.GOLD;
            case LOW -> NamedTextColor.RED;
            case NONE -> NamedTextColor.GRAY;
        };
    }

    private String statusName(ScanStatus status) {
        // Exhaustive over ScanStatus; BLOCKED is shown with the kicked text.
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
            case IN_PROGRESS, BYPASSED -> NamedTextColor.YELLOW;
            case CLEAN -> NamedTextColor.GREEN;
            case DETECTED -> NamedTextColor.GOLD;
            case BLOCKED, FAILED -> NamedTextColor.RED;
        };
    }

    private static Material statusMaterial(ScanStatus status) {
        // A null status, meaning no saved scan, shows grey dye.
        if (status == null) {
            return Material.GRAY_DYE;
        }
        return switch (status) {
            case IN_PROGRESS, BYPASSED -> Material.YELLOW_DYE;
            case CLEAN -> Material.LIME_DYE;
            case DETECTED -> Material.ORANGE_DYE;
            case BLOCKED, FAILED -> Material.RED_DYE;
        };
    }

    private String banLabel(SanctionService.BanInfo ban) {
        // A permanent ban shows the permanent text; any other shows the remaining time.
        if (ban.permanent()) {
            return text(TextCatalog.Key.SANCTION_PERMANENT);
        }
        return text(TextCatalog.Key.SANCTION_EXPIRES,
            Map.of("time", remainingBanTime(ban)));
    }

    private String remainingBanTime(SanctionService.BanInfo ban) {
        // Clamped at zero, so an expired ban reads as no time left.
        long remainingMillis = Math.max(
            0L, ban.expiration().toEpochMilli() - System.currentTimeMillis()
        );
        // Rounds up to whole seconds. For example, 1500 ms gives 2 seconds and 1000 ms gives 1.
        long remainingSeconds = (remainingMillis + 999L) / 1000L;
        return BanTimeFormatter.remaining(remainingSeconds, language.language());
    }

    private String banValue(SanctionService.BanInfo ban) {
        return ban.permanent()
            ? text(TextCatalog.Key.SANCTION_PERMANENT)
            : remainingBanTime(ban);
    }

    private static int clampPage(int requested, int entries) {
        // Clamps to the last existing page. For example, 0 or 28 entries give a maximum of 0, 29
        // entries give 1, and a request of 5 with 29 entries opens page 1. Negative requests open
        // page 0.
        int maximum = Math.max(0, (Math.max(0, entries) - 1) / PAGE_SIZE);
        return Math.max(0, Math.min(maximum, requested));
    }

    private static String formatTime(Instant instant) {
        // Null instants show a dash; the time is shown in the server's default zone.
        return instant == null
            ? "-"
            : DATE_FORMAT.format(instant.atZone(ZoneId.systemDefault()));
    }

    private static String formatBytes(long bytes) {
        // Binary units with one decimal. For example, 1023 gives "1023 B", 1536 gives "1.5 KiB",
        // and 3145728 gives "3.0 MiB".
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.1f KiB", bytes / 1_024.0D);
        }
        return String.format(Locale.ROOT, "%.1f MiB", bytes / 1_048_576.0D);
    }

    private static String formatStoredTime(String value) {
        try {
            // Stored text that parses as an instant is reformatted; anything else is shown as
            // stored.
            return formatTime(Instant.parse(value));
        } catch (DateTimeParseException ignored) {
            return value;
        }
    }

    private static String joinNames(List<String> names) {
        // At most five names are listed. For example, seven names show the first five and " +2".
        if (names.size() <= 5) {
            return String.join(", ", names);
        }
        return String.join(", ", names.subList(0, 5)) + " +" + (names.size() - 5);
    }

    static String technicalSummary(List<String> values) {
        Objects.requireNonNull(values, "values");
        // At most one value is shown, cut to 40 code points, plus a count of the rest. For
        // example, three values give "first +2", and an empty list gives an empty string.
        int visible = Math.min(1, values.size());
        List<String> shortened = values.stream()
            .limit(visible)
            .map(value -> abbreviateTechnical(value, 40))
            .toList();
        String summary = String.join(", ", shortened);
        return values.size() > visible
            ? summary + " +" + (values.size() - visible)
            : summary;
    }

    static String abbreviateTechnical(String value, int maximumLength) {
        Objects.requireNonNull(value, "value");
        if (maximumLength < 2) {
            throw new IllegalArgumentException("maximumLength must be at least 2");
        }
        // Lengths are counted in code points, so surrogate pairs are never split. For example, a
        // 50-code-point value with a maximum of 48 keeps 47 code points plus the ellipsis, 48 in
        // total.
        int codePoints = value.codePointCount(0, value.length());
        if (codePoints <= maximumLength) {
            return value;
        }
        int end = value.offsetByCodePoints(0, maximumLength - 1);
        return value.substring(0, end) + '…';
    }

    /**
     * Greedy word wrap. Words longer than the width are cut alone, and the last allowed line takes
     * all remaining words, cut to the width. For example, "alpha beta gamma delta" with width 10
     * and two lines gives "alpha beta" and "gamma del…".
     */
    static List<String> wrap(String value, int width, int maximumLines) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        if (width < 2 || maximumLines < 1) {
            throw new IllegalArgumentException("width and maximumLines must be positive");
        }
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        String[] words = value.strip().split("\\s+");
        for (int index = 0; index < words.length; index++) {
            String word = words[index];
            // A word goes to a new line when the line plus a space and the word would exceed the
            // width; an empty line always takes the word.
            if (line.length() > 0 && line.length() + word.length() + 1 > width) {
                if (lines.size() == maximumLines - 1) {
                    StringBuilder remaining = new StringBuilder(line);
                    for (int rest = index; rest < words.length; rest++) {
                        remaining.append(' ').append(words[rest]);
                    }
                    lines.add(abbreviateTechnical(remaining.toString(), width));
                    return List.copyOf(lines);
                }
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(abbreviateTechnical(word, width));
        }
        // The final partial line is added only if a line is still free.
        if (line.length() > 0 && lines.size() < maximumLines) {
            lines.add(line.toString());
        }
        return List.copyOf(lines);
    }

    private String playerName(UUID uuid) {
        // Tries the latest scan name, then the strike-store name, then the profile name, and
        // finally the UUID string.
        return plugin.scanStore().latest(uuid).map(ScanResult::playerName)
            .or(() -> plugin.strikeStore().details(uuid).map(StrikeStore.PlayerSanctions::name))
            .orElseGet(() -> {
                String name = Bukkit.getOfflinePlayer(uuid).getName();
                return name == null ? uuid.toString() : name;
            });
    }

    public static boolean allowed(CommandSender sender, String permission) {
        // Any permission check passes for holders of the admin permission.
        return sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission(permission);
    }

    private void deny(CommandSender sender) {
        sender.sendMessage(red(text(TextCatalog.Key.COMMAND_NO_PERMISSION)));
    }

    /**
     * The view of an open screen decides its theme and is what isViewing compares when callbacks
     * decide whether to redraw.
     */
    enum View {
        DASHBOARD,
        PLUGINS,
        PLAYERS,
        HISTORY,
        PLAYER_DETAIL,
        SCAN_LOADING,
        SANCTIONS,
        SANCTION_DETAIL,
        AUDIT,
        LANGUAGE,
        CONFIRMATION,
        MARKETPLACE,
        LOCAL_IMPORTS,
        MARKETPLACE_LOADING,
        MARKETPLACE_PROJECTS,
        MARKETPLACE_CONFIRMATION,
        MARKETPLACE_ERROR
    }

    record GuiTheme(Material glass, NamedTextColor titleColor) {
    }

    enum LoaderConfidence {
        HIGH,
        MEDIUM,
        LOW,
        NONE
    }

    /**
     * A report row is either a mod detected by the scan or a client channel namespace not matched
     * to one.
     */
    sealed interface PlayerReportEntry permits CmgReportEntry, ObservedReportEntry {
        String displayName();
    }

    record CmgReportEntry(DetectedMod mod) implements PlayerReportEntry {
        CmgReportEntry {
            Objects.requireNonNull(mod, "mod");
        }

        @Override
        public String displayName() {
            return mod.displayName();
        }
    }

    record ObservedReportEntry(ObservedChannelNamespace observation)
        implements PlayerReportEntry {
        ObservedReportEntry {
            Objects.requireNonNull(observation, "observation");
        }

        @Override
        public String displayName() {
            return observation.displayName();
        }
    }

    /**
     * Each value is one kind of click; onClick's switch handles every value.
     */
    private enum Action {
        OPEN_DASHBOARD,
        OPEN_PLUGINS,
        OPEN_PLAYERS,
        OPEN_HISTORY,
        OPEN_PLAYER_DETAIL,
        OPEN_SANCTIONS,
        OPEN_SANCTION_DETAIL,
        OPEN_AUDIT,
        OPEN_LANGUAGE,
        OPEN_MARKETPLACE,
        OPEN_LOCAL_IMPORTS,
        OPEN_MARKETPLACE_SOURCE,
        OPEN_MARKETPLACE_SEARCH,
        INSTALL_MARKETPLACE_PROJECT,
        INSTALL_MARKETPLACE_PAGE,
        CONFIRM_MARKETPLACE_UNINSTALL,
        APPLY_MARKETPLACE_UNINSTALL,
        INSTALL_LOCAL_ARCHIVE,
        START_SCAN,
        TOGGLE_PLUGIN,
        SELECT_LANGUAGE,
        RELOAD,
        CONFIRM_UNBAN,
        CONFIRM_RESET,
        CONFIRM_CLEAR,
        APPLY_UNBAN,
        APPLY_RESET,
        APPLY_CLEAR,
        CLOSE
    }

    /**
     * One record carries the payload of every kind of click, with unused text fields set to empty.
     * value holds a source name, plugin id, language code or file name, depending on the action.
     * projectId holds the target policy name for TOGGLE_PLUGIN.
     */
    private record GuiAction(
        Action action, UUID target, String value, String projectId,
        String projectName, String query, String loader, int page, boolean confirmed
    ) {
        private static GuiAction open(Action action, int page) {
            return new GuiAction(
                action, null, "", "", "", "", "", page, false
            );
        }

        private static GuiAction player(Action action, UUID target, int page) {
            return new GuiAction(
                action, target, "", "", "", "", "", page, false
            );
        }

        /**
         * The return target is null when the click comes from the plugin list and the player UUID
         * when it comes from a report.
         */
        private static GuiAction plugin(
            String pluginId,
            CmgPolicyMode policy,
            int page,
            UUID returnTarget
        ) {
            return new GuiAction(
                Action.TOGGLE_PLUGIN,
                returnTarget,
                pluginId,
                policy.name(),
                "",
                "",
                "",
                page,
                false
            );
        }

        private static GuiAction language(PluginLanguage language) {
            return new GuiAction(
                Action.SELECT_LANGUAGE,
                null,
                language.code(),
                "",
                "",
                "",
                "",
                0,
                false
            );
        }

        private static GuiAction marketplace(
            MarketplaceSource source, int page, String query, MarketplaceLoaderFilter loader
        ) {
            return new GuiAction(
                Action.OPEN_MARKETPLACE_SOURCE, null, source.name(), "", "", query,
                loader.id(), page, false
            );
        }

        private static GuiAction marketplaceSearch(
            MarketplaceSource source, int page, String query, MarketplaceLoaderFilter loader
        ) {
            return new GuiAction(
                Action.OPEN_MARKETPLACE_SEARCH, null, source.name(), "", "", query,
                loader.id(), page, false
            );
        }

        private static GuiAction marketplaceInstall(
            MarketplaceSource source,
            String projectId,
            String projectName,
            int page,
            String query,
            MarketplaceLoaderFilter loader
        ) {
            return new GuiAction(
                Action.INSTALL_MARKETPLACE_PROJECT,
                null,
                source.name(),
                projectId,
                projectName,
                query,
                loader.id(),
                page,
                false
            );
        }

        private static GuiAction marketplaceInstallPage(
            MarketplaceSource source, int page, String query, MarketplaceLoaderFilter loader
        ) {
            return new GuiAction(
                Action.INSTALL_MARKETPLACE_PAGE,
                null,
                source.name(),
                "",
                "",
                query,
                loader.id(),
                page,
                false
            );
        }

        private static GuiAction marketplaceUninstall(
            MarketplaceSource source,
            String projectId,
            String projectName,
            int page,
            String query,
            MarketplaceLoaderFilter loader,
            boolean confirmed
        ) {
            return new GuiAction(
                confirmed
                    ? Action.APPLY_MARKETPLACE_UNINSTALL
                    : Action.CONFIRM_MARKETPLACE_UNINSTALL,
                null,
                source.name(),
                projectId,
                projectName,
                query,
                loader.id(),
                page,
                confirmed
            );
        }

        /**
         * Rebuilds the same uninstall payload with confirmed set, which selects the APPLY action
         * instead of the CONFIRM action.
         */
        private GuiAction confirmedMarketplaceUninstall() {
            return marketplaceUninstall(
                MarketplaceSource.valueOf(value),
                projectId,
                projectName,
                page,
                query,
                MarketplaceLoaderFilter.parse(loader),
                true
            );
        }

        private static GuiAction localImports(int page) {
            return new GuiAction(
                Action.OPEN_LOCAL_IMPORTS, null, "", "", "", "", "", page, false
            );
        }

        /**
         * The file name travels in value; the page lets errors and success return to the same
         * listing page.
         */
        private static GuiAction localInstall(String fileName, int page) {
            return new GuiAction(
                Action.INSTALL_LOCAL_ARCHIVE, null, fileName, "", "", "", "",
                page, false
            );
        }
    }

    /**
     * The message is already formatted, so a language change before the notice is drawn does not
     * affect it.
     */
    private record PolicyNotice(String message, boolean success) {
        private PolicyNotice {
            Objects.requireNonNull(message, "message");
        }
    }

    private record MarketplaceNotice(
        TextCatalog.Key message,
        Map<String, ?> variables,
        Material material,
        NamedTextColor color
    ) {
        /**
         * The variables are copied immutably, which also rejects null keys and values; the three
         * factories below fix the icon and colour for success, failure and neutral notices.
         */
        private MarketplaceNotice {
            Objects.requireNonNull(message, "message");
            variables = Map.copyOf(variables);
            Objects.requireNonNull(material, "material");
            Objects.requireNonNull(color, "color");
        }

        private static MarketplaceNotice success(
            TextCatalog.Key message, Map<String, ?> variables
        ) {
            return new MarketplaceNotice(
                message, variables, Material.LIME_DYE, NamedTextColor.GREEN
            );
        }

        private static MarketplaceNotice failure(
            TextCatalog.Key message, Map<String, ?> variables
        ) {
            return new MarketplaceNotice(
                message, variables, Material.BARRIER, NamedTextColor.RED
            );
        }

        private static MarketplaceNotice neutral(
            TextCatalog.Key message, Map<String, ?> variables
        ) {
            return new MarketplaceNotice(
                message, variables, Material.PAPER, NamedTextColor.GRAY
            );
        }
    }

    /**
     * Progress of one install-all run. Its counters change only inside install callbacks and are
     * read by batchResultKey at the end.
     */
    private static final class BatchInstallState {
        private final List<MarketplaceProject> projects;
        private int index;
        private int installed;
        private int skipped;
        private boolean aborted;

        private BatchInstallState(List<MarketplaceProject> projects) {
            // The copy freezes the project list. Between 1 and PAGE_SIZE projects are required,
            // matching installableMarketplaceProjects' limit.
            this.projects = List.copyOf(projects);
            if (this.projects.isEmpty() || this.projects.size() > PAGE_SIZE) {
                throw new IllegalArgumentException(
                    "batch must contain between 1 and " + PAGE_SIZE + " projects"
                );
            }
        }

        private MarketplaceProject current() {
            // Throws once index reaches the list size, so callers check done() first.
            return projects.get(index);
        }

        private void advance() {
            index++;
        }

        private void abortRemaining() {
            // Counts every project not yet attempted as skipped and moves the index to the end;
            // aborted is set even when nothing remained.
            if (index < projects.size()) {
                skipped += projects.size() - index;
                index = projects.size();
            }
            aborted = true;
        }

        private boolean done() {
            return index >= projects.size();
        }
    }

    /**
     * Marks inventories as this plugin's screens and holds their view, page, target and slot
     * actions. The inventory is set in screen() right after construction, and set() relies on it.
     */
    private static final class GuiHolder implements InventoryHolder {
        private final View view;
        private final int page;
        private final UUID target;
        /**
         * Actions are keyed by raw slot; onClick removes each one as it fires.
         */
        private final Map<Integer, GuiAction> actions = new HashMap<>();
        private Inventory inventory;

        private GuiHolder(View view, int page, UUID target) {
            this.view = view;
            this.page = page;
            this.target = target;
        }

        private void inventory(Inventory inventory) {
            this.inventory = inventory;
        }

        private Inventory inventory() {
            return inventory;
        }

        private void set(int slot, ItemStack item) {
            inventory.setItem(slot, item);
        }

        private void action(int slot, GuiAction action) {
            actions.put(slot, action);
        }

        private Map<Integer, GuiAction> actions() {
            return actions;
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }
    }
}
