/*
 * Bukkit plugin entry point that builds and wires the mod-gate services and keeps the live
 * configuration in step with files on disk. onLoad loads the configuration, creates the stores and
 * services, and registers the PacketEvents listener; onEnable reloads the configuration, registers
 * the Bukkit listeners, the GUI and the cmg command; onDisable stops and closes them. Reloads,
 * policy changes and language changes all end in apply, which swaps the shared catalog snapshot
 * and pushes new messages and gate settings into the existing language and probe services.
 * Generated rule files are removed by moving them aside, reloading, and moving them back if the
 * reload is rejected.
 */
package fr.valrirex.clientmodgate;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerCommon;

import fr.valrirex.clientmodgate.audit.AuditStore;
import fr.valrirex.clientmodgate.audit.AuditType;
import fr.valrirex.clientmodgate.command.ModCommand;
import fr.valrirex.clientmodgate.config.ClientModGateConfiguration;
import fr.valrirex.clientmodgate.config.cmg.CmgPluginCodec;
import fr.valrirex.clientmodgate.config.cmg.CmgPluginDefinition;
import fr.valrirex.clientmodgate.config.cmg.CmgPluginRegistry;
import fr.valrirex.clientmodgate.config.cmg.CmgPolicyMode;
import fr.valrirex.clientmodgate.gui.ModGuiService;
import fr.valrirex.clientmodgate.i18n.LanguageService;
import fr.valrirex.clientmodgate.i18n.PluginLanguage;
import fr.valrirex.clientmodgate.listener.ClientChannelObservationListener;
import fr.valrirex.clientmodgate.listener.ProtocolCompatibilityWarningListener;
import fr.valrirex.clientmodgate.listener.QuarantineListener;
import fr.valrirex.clientmodgate.marketplace.LocalImportService;
import fr.valrirex.clientmodgate.marketplace.MarketplaceService;
import fr.valrirex.clientmodgate.marketplace.MarketplaceSettings;
import fr.valrirex.clientmodgate.network.ModGatePacketListener;
import fr.valrirex.clientmodgate.penalty.BanCountdownListener;
import fr.valrirex.clientmodgate.penalty.SanctionService;
import fr.valrirex.clientmodgate.penalty.StrikeStore;
import fr.valrirex.clientmodgate.probe.ProbeService;
import fr.valrirex.clientmodgate.quarantine.QuarantineService;
import fr.valrirex.clientmodgate.scan.ScanStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns every service instance; other classes reach them through the accessors below rather than
 * building their own.
 */
public final class ClientModGatePlugin extends JavaPlugin {

    /**
     * Produces a LoadedConfiguration on each load or edit; reloads and policy or language changes
     * all go through it.
     */
    private ClientModGateConfiguration configuration;
    private LanguageService languageService;
    private ProbeService probeService;
    private StrikeStore strikeStore;
    private SanctionService sanctionService;
    private ScanStore scanStore;
    private QuarantineService quarantineService;
    /**
     * Stays null when construction fails in onLoad; reloadGateConfig tries to create it again.
     */
    private MarketplaceService marketplaceService;
    /**
     * Like marketplaceService, may be null until a reload manages to create it.
     */
    private LocalImportService localImportService;
    private ModGuiService guiService;
    private AuditStore auditStore;
    /**
     * Handle returned by PacketEvents at registration, kept so onDisable can unregister the same
     * listener.
     */
    private PacketListenerCommon packetListener;
    /**
     * Replaced as a whole by apply; volatile makes a new snapshot visible to threads that read it
     * through catalog().
     */
    private volatile CmgPluginRegistry.CatalogSnapshot catalog;

    @Override
    public void onLoad() {
        configuration = new ClientModGateConfiguration(this);
        final ClientModGateConfiguration.LoadedConfiguration initial;
        // A configuration that cannot be loaded aborts plugin loading by rethrowing as
        // IllegalStateException with the cause attached.
        try {
            initial = configuration.load();
        } catch (final Exception exception) {
            throw new IllegalStateException("Unable to load the ClientModGate configuration", exception);
        }
        catalog = initial.catalog();
        // Created once here; later loads update this same instance through applyTo, so listeners
        // that received it at construction see new messages.
        languageService = initial.messages().createService(initial.gateConfig().language());
        auditStore = new AuditStore(this);
        // A failure here only disables online browsing: the field stays null and loading
        // continues.
        try {
            marketplaceService = new MarketplaceService(getDataFolder().toPath());
        } catch (final IOException exception) {
            getLogger().warning("Online mod browsing is unavailable: " + exception.getMessage());
        }
        try {
            // Without a marketplace the local importer is built without marketplace settings;
            // otherwise it shares them.
            localImportService = marketplaceService == null
                    ? new LocalImportService(getDataFolder().toPath())
                    : new LocalImportService(getDataFolder().toPath(), marketplaceService.settings());
        } catch (final IOException exception) {
            getLogger().warning("Local mod-rule importing is unavailable: " + exception.getMessage());
        }
        strikeStore = new StrikeStore(this);
        sanctionService = new SanctionService(strikeStore);
        scanStore = new ScanStore(this);
        quarantineService = new QuarantineService(this);
        // The probe starts with the initial gate settings; apply later pushes updated ones through
        // updateConfig.
        probeService = new ProbeService(this, initial.gateConfig(), strikeStore, quarantineService, scanStore,
                languageService);
        // Registered during load rather than enable, and the returned handle is stored for
        // unregistering.
        packetListener = PacketEvents.getAPI().getEventManager()
                .registerListener(new ModGatePacketListener(this, probeService));
    }

    @Override
    public void onEnable() {
        // Re-reads the files and retries creating any marketplace or import service that failed in
        // onLoad; a rejected reload is logged and startup continues with the onLoad state.
        reloadGateConfig();

        getServer().getPluginManager().registerEvents(
                new QuarantineListener(probeService, quarantineService), this);

        getServer().getPluginManager().registerEvents(
                new ClientChannelObservationListener(probeService), this);
        getServer().getPluginManager().registerEvents(new BanCountdownListener(languageService), this);
        getServer().getPluginManager().registerEvents(new ProtocolCompatibilityWarningListener(
                getServer().getPluginManager(), languageService), this);

        // Built after the first reload, so guiService is still null during that reload and the
        // update call inside it is skipped.
        guiService = new ModGuiService(this, marketplaceService, localImportService, auditStore);
        getServer().getPluginManager().registerEvents(guiService, this);

        final PluginCommand command = getCommand("cmg");
        // A missing command entry is only logged; the listeners stay registered and the plugin
        // stays enabled.
        if (command == null) {
            getLogger().severe("The /cmg command is missing from plugin.yml.");
        } else {
            final ModCommand executor = new ModCommand(this, guiService);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        // Counts come from the catalog of the last successful load.
        getLogger().info("ClientModGate 1.0 enabled with " + catalog.definitions().size()
                + " installed mods (" + catalog.blockedCount() + " blocked).");
        warnIfPaperAntiXrayDisabled();
    }

    @Override
    public void onDisable() {
        // Each step is null-checked because onLoad may have thrown before later fields were
        // assigned; the probe is deactivated before services close and the packet listener is
        // removed before the final shutdowns.
        if (probeService != null) {
            probeService.deactivate();
        }
        if (marketplaceService != null) {
            marketplaceService.close();
        }
        if (localImportService != null) {
            localImportService.close();
        }
        if (packetListener != null && PacketEvents.getAPI() != null) {
            PacketEvents.getAPI().getEventManager().unregisterListener(packetListener);
        }
        if (probeService != null) {
            probeService.shutdown();
        }
        if (quarantineService != null) {
            quarantineService.shutdown();
        }
        if (scanStore != null) {
            scanStore.shutdown();
        }
        if (auditStore != null) {
            auditStore.close();
        }
    }

    /** Loads every CMG file before replacing live state; on failure the previous state stays. */
    public boolean reloadGateConfig() {
        // Track only services created by this call, so a failed reload closes them without
        // touching the instances already in use.
        MarketplaceService createdMarketplace = null;
        LocalImportService createdLocalImports = null;
        try {
            final ClientModGateConfiguration.LoadedConfiguration updated = configuration.load();
            MarketplaceService nextMarketplace = marketplaceService;
            if (nextMarketplace == null) {
                createdMarketplace = new MarketplaceService(getDataFolder().toPath());
                nextMarketplace = createdMarketplace;
            }
            // An existing marketplace re-reads its settings; a freshly created one already has its
            // settings, so they are used as they are.
            final MarketplaceSettings marketplaceSettings = createdMarketplace == null
                    ? nextMarketplace.reloadSettings()
                    : nextMarketplace.settings();
            LocalImportService nextLocalImports = localImportService;
            if (nextLocalImports == null) {
                createdLocalImports = new LocalImportService(getDataFolder().toPath(), marketplaceSettings);
                nextLocalImports = createdLocalImports;
            }
            // Live state changes only after every load and construction step above has succeeded.
            apply(updated);
            // A fresh importer was already built with these settings; an existing one receives
            // them here.
            if (createdLocalImports == null) {
                nextLocalImports.updateSettings(marketplaceSettings);
            }
            marketplaceService = nextMarketplace;
            localImportService = nextLocalImports;
            if (guiService != null) {
                guiService.updateMarketplaceServices(marketplaceService, localImportService);
            }
            getLogger().info("Configuration reloaded from " + configuration.settingsFile().getFileName()
                    + " and marketplaces.yml: " + catalog.definitions().size()
                    + " installed mods, " + catalog.blockedCount() + " blocked.");
            return true;
        } catch (final Exception exception) {
            if (createdLocalImports != null) {
                createdLocalImports.close();
            }
            if (createdMarketplace != null) {
                createdMarketplace.close();
            }
            getLogger().severe("Reload rejected; the previous configuration remains active: "
                    + exception.getMessage());
            // The full stack trace is logged only when the current gate config has debug enabled.
            if (probeService != null && probeService.config().debug()) {
                getLogger().log(Level.WARNING, "Rejected configuration reload details", exception);
            }
            return false;
        }
    }

    /**
     * Maps the boolean onto a policy mode and delegates to setPluginPolicy.
     */
    public boolean setPluginBlocked(final String pluginId, final boolean blocked) {
        return setPluginPolicy(pluginId, CmgPolicyMode.fromBlocked(blocked));
    }

    public boolean setPluginPolicy(final String pluginId, final CmgPolicyMode policy) {
        try {
            // The configuration writes the new policy and returns a fresh load, which is applied;
            // any failure is logged and reported as false with live state unchanged.
            apply(configuration.setPluginPolicy(pluginId, policy));
            return true;
        } catch (final Exception exception) {
            getLogger().warning("Could not update CMG plugin '" + pluginId + "': "
                    + exception.getMessage());
            return false;
        }
    }

    /**
     * Moves one managed rule out of the reload scan after proving its internal id.
     * Reload changes only after successful parsing; failed removal restores the rule.
     */
    public boolean rollbackGeneratedRule(final String ruleId, final Path ruleFile) {
        // Only ids with the mr_, cf_ or local_ prefix are handled; null arguments and other ids
        // return false without touching disk.
        if (ruleId == null || ruleFile == null
                || !(ruleId.startsWith("mr_") || ruleId.startsWith("cf_") || ruleId.startsWith("local_"))) {
            return false;
        }
        // Both paths are normalized so the file must sit directly in the data folder's plugins
        // directory; for example plugins/sub/x fails because its parent is sub, and symbolic links
        // or non-regular files are refused.
        final Path directory = getDataFolder().toPath().resolve("plugins").toAbsolutePath().normalize();
        final Path candidate = ruleFile.toAbsolutePath().normalize();
        if (!directory.equals(candidate.getParent()) || Files.isSymbolicLink(candidate)
                || !Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        // The staged file stays in the same directory under a hidden, random name, so moving it
        // does not collide with other rules.
        final Path staged = directory.resolve("." + ruleId + "-remove-" + UUID.randomUUID() + ".tmp");
        boolean moved = false;
        try {
            // Parsing happens before any move; a file whose parsed id differs from ruleId is left
            // in place and false is returned.
            final CmgPluginDefinition definition = new CmgPluginCodec().read(candidate);
            if (!definition.id().equals(ruleId)) {
                return false;
            }
            moveRule(candidate, staged);
            moved = true;
            // reloadGateConfig catches its own errors, so a rejected reload shows up as false; the
            // rule is moved back and reloaded to restore the previous catalog.
            if (!reloadGateConfig()) {
                moveRule(staged, candidate);
                reloadGateConfig();
                return false;
            }
            // Deleted only after a successful reload, so the rule content survives until the new
            // state is live.
            Files.deleteIfExists(staged);
            return true;
        } catch (final IOException | IllegalArgumentException exception) {
            // Restores only when the move happened, the staged file still exists and nothing has
            // taken the original path, so another file is never overwritten.
            if (moved && Files.isRegularFile(staged, LinkOption.NOFOLLOW_LINKS)
                    && !Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    moveRule(staged, candidate);
                    reloadGateConfig();
                } catch (final IOException restoreFailure) {
                    // A failed restore is attached to the original exception, so the warning
                    // reports the first cause.
                    exception.addSuppressed(restoreFailure);
                }
            }
            getLogger().warning("Could not roll back generated CMG rule '" + ruleId + "': "
                    + exception.getMessage());
            return false;
        }
    }

    private static void moveRule(final Path source, final Path destination) throws IOException {
        try {
            // Tries an atomic rename first and falls back to a plain move when the file system
            // cannot do one; neither replaces an existing destination.
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException ignored) {
            Files.move(source, destination);
        }
    }

    /** Removes a generated marketplace rule; only mr_ and cf_ ids are accepted. */
    public boolean removeGeneratedMarketplaceRule(final String ruleId, final Path ruleFile) {
        // Narrower than rollbackGeneratedRule: local_ ids are rejected here before any file
        // checks.
        if (ruleId == null || !(ruleId.startsWith("mr_") || ruleId.startsWith("cf_"))) {
            return false;
        }
        return rollbackGeneratedRule(ruleId, ruleFile);
    }

    public boolean setLanguage(final PluginLanguage language) {
        try {
            // A null language throws inside the try, so it is logged and returns false like any
            // other failure.
            apply(configuration.setLanguage(Objects.requireNonNull(language, "language")));
            return true;
        } catch (final Exception exception) {
            getLogger().warning("Could not change the plugin language: "
                    + exception.getMessage());
            return false;
        }
    }

    /**
     * Swaps the catalog, updates messages in place, then hands the new gate config to the probe;
     * the null check covers calls made before the probe exists.
     */
    private void apply(final ClientModGateConfiguration.LoadedConfiguration loaded) {
        catalog = loaded.catalog();
        loaded.messages().applyTo(languageService, loaded.gateConfig().language());
        if (probeService != null) {
            probeService.updateConfig(loaded.gateConfig());
        }
    }

    public ProbeService probeService() {
        return probeService;
    }

    public ScanStore scanStore() {
        return scanStore;
    }

    public StrikeStore strikeStore() {
        return strikeStore;
    }

    public SanctionService sanctionService() {
        return sanctionService;
    }

    public LanguageService languageService() {
        return languageService;
    }

    public CmgPluginRegistry.CatalogSnapshot catalog() {
        return catalog;
    }

    public MarketplaceService marketplaceService() {
        return marketplaceService;
    }

    public LocalImportService localImportService() {
        return localImportService;
    }

    public AuditStore auditStore() {
        return auditStore;
    }

    /**
     * Does nothing without an audit store; player actors are stored with their UUID, other senders
     * with a null id and their name, and a null actor as "System".
     */
    public void recordAudit(final AuditType type, final CommandSender actor, final UUID subjectId,
            final String subjectName, final String detail) {
        if (auditStore == null) {
            return;
        }
        final UUID actorId = actor instanceof Player player ? player.getUniqueId() : null;
        final String actorName = actor == null ? "System" : actor.getName();
        try {
            auditStore.record(type, actorId, actorName, subjectId, subjectName, detail);
        } catch (final RuntimeException exception) {
            // Logged at fine level so a failed audit write never fails the action being recorded.
            getLogger().fine("Could not add an activity entry: " + exception.getMessage());
        }
    }

    /**
     * Reads Paper's world defaults relative to the world container; a missing file gets a warning
     * instead of a check.
     */
    private void warnIfPaperAntiXrayDisabled() {
        final File paperDefaults = new File(getServer().getWorldContainer(),
                "config/paper-world-defaults.yml");
        if (!paperDefaults.isFile()) {
            getLogger().warning("Paper Anti-Xray could not be checked because "
                    + "config/paper-world-defaults.yml was not found. Local X-ray resource packs cannot be "
                    + "identified reliably, so server-side ore obfuscation is recommended.");
            return;
        }
        final YamlConfiguration paperConfig = YamlConfiguration.loadConfiguration(paperDefaults);
        // The false default means a file without the anti-xray key is also reported as disabled.
        if (!paperConfig.getBoolean("anticheat.anti-xray.enabled", false)) {
            getLogger().warning("Paper Anti-Xray appears to be disabled. Enable it to make local X-ray resource packs ineffective.");
        }
    }
}
