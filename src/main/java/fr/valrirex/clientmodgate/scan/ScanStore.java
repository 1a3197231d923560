package fr.valrirex.clientmodgate.scan;

import fr.valrirex.clientmodgate.ClientModGatePlugin;
import fr.valrirex.clientmodgate.config.cmg.CmgEvidence;
import fr.valrirex.clientmodgate.config.cmg.CmgPolicyMode;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Scan history and live client observations. The latest finished scan of each player is kept in
 * scans.yml, so the history lists players who are offline. A running scan and the live
 * observation belong to this server run only and are never written, so a scan cut short by a
 * restart is not restored as running.
 */
public final class ScanStore {
    private final ClientModGatePlugin plugin;
    private final File file;
    private final YamlConfiguration data;
    /** The latest finished result per player, as stored in the file. Guarded by this. */
    private final Map<UUID, ScanResult> finished = new HashMap<>();
    /** In-progress results of scans begun in this run. Written from network threads too. */
    private final Map<UUID, ScanResult> running = new ConcurrentHashMap<>();
    /** Brand and channels seen on each player's current connection. */
    private final Map<UUID, LoaderObservation> observations = new ConcurrentHashMap<>();

    /**
     * The file is read once here; entries that cannot be read back are skipped. No scheduler is
     * used, because the store is built in onLoad and still written during onDisable.
     */
    public ScanStore(ClientModGatePlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.file = new File(plugin.getDataFolder(), "scans.yml");
        this.data = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection players = data.getConfigurationSection("players");
        if (players != null) {
            for (String rawUuid : players.getKeys(false)) {
                try {
                    ScanResult result = read(UUID.fromString(rawUuid), players.getConfigurationSection(rawUuid));
                    if (result.status().complete()) {
                        finished.put(result.uuid(), result);
                    }
                } catch (RuntimeException ignored) {
                    // Skip malformed historical entries.
                }
            }
        }
    }

    /**
     * The in-progress result is what latest returns until the scan ends.
     */
    public void begin(Player player, int checkedSignatures) {
        UUID uuid = player.getUniqueId();
        running.put(uuid, ScanResult.inProgress(uuid, player.getName(), Instant.now(),
                observation(uuid, null), checkedSignatures));
    }

    /**
     * A scan completed without begin, such as a detection enforced without a session, starts now.
     */
    public ScanResult complete(Player player, List<DetectedMod> detected, int checkedSignatures) {
        UUID uuid = player.getUniqueId();
        ScanResult started = running.remove(uuid);
        Instant now = Instant.now();
        Instant startedAt = started == null ? now : started.startedAt();
        return store(ScanResult.completed(uuid, player.getName(), startedAt, latestOf(now, startedAt),
                observation(uuid, started), detected, checkedSignatures));
    }

    /**
     * The reason is a message key id, stored as given and localized when shown.
     */
    public ScanResult fail(UUID uuid, String playerName, String failureReasonId, int checkedSignatures) {
        ScanResult started = running.remove(uuid);
        Instant now = Instant.now();
        Instant startedAt = started == null ? now : started.startedAt();
        return store(ScanResult.failed(uuid, playerName, startedAt, latestOf(now, startedAt),
                observation(uuid, started), checkedSignatures, failureReasonId));
    }

    public void bypass(UUID uuid, String playerName, int checkedSignatures) {
        ScanResult started = running.remove(uuid);
        Instant now = Instant.now();
        Instant startedAt = started == null ? now : started.startedAt();
        store(ScanResult.bypassed(uuid, playerName, startedAt, latestOf(now, startedAt),
                observation(uuid, started), checkedSignatures));
    }

    public void observeChannel(UUID uuid, String channel) {
        observe(uuid, current -> current.withChannel(channel));
    }

    public void observeBrand(UUID uuid, String brand) {
        observe(uuid, current -> current.withBrand(brand));
    }

    /**
     * Merges rather than replaces, because callers pass channel sets without a brand.
     */
    public void updateLoader(UUID uuid, LoaderObservation observation) {
        Objects.requireNonNull(observation, "observation");
        observe(uuid, current -> current.merge(observation));
    }

    /**
     * Called when the player's connection ends or a newer one takes over. The stored history is
     * kept.
     */
    public void clearObservation(UUID uuid) {
        observations.remove(uuid);
    }

    /** A running scan comes before the stored result. */
    public synchronized Optional<ScanResult> latest(UUID uuid) {
        ScanResult current = running.get(uuid);
        return Optional.ofNullable(current != null ? current : finished.get(uuid));
    }

    public Optional<ScanResult> active(UUID uuid) {
        return Optional.ofNullable(running.get(uuid));
    }

    /**
     * One entry per player with a running or stored scan, most recent scan first, then by name.
     */
    public synchronized List<StoredPlayer> knownPlayers() {
        Map<UUID, ScanResult> latest = new HashMap<>(finished);
        latest.putAll(running);
        return latest.values().stream()
                .map(result -> new StoredPlayer(result.uuid(), result.playerName(), result.status(),
                        result.completedAt() == null ? result.startedAt() : result.completedAt()))
                .sorted(Comparator.comparing(StoredPlayer::lastScanAt, Comparator.reverseOrder())
                        .thenComparing(StoredPlayer::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Drops the state of this run and writes the history once more, in case an earlier save
     * failed.
     */
    public synchronized void shutdown() {
        running.clear();
        observations.clear();
        save();
    }

    private void observe(UUID uuid, UnaryOperator<LoaderObservation> change) {
        observations.compute(uuid, (key, current) -> change.apply(current == null ? LoaderObservation.unknown() : current));
        // A running scan follows the live observation, so its result holds everything seen.
        running.computeIfPresent(uuid, (key, scan) -> scan.withLoader(
                observations.getOrDefault(key, scan.loader())));
    }

    /**
     * The live observation, or the running scan's copy once the connection has been cleared.
     */
    private LoaderObservation observation(UUID uuid, ScanResult started) {
        LoaderObservation live = observations.get(uuid);
        if (live != null) {
            return live;
        }
        return started == null ? LoaderObservation.unknown() : started.loader();
    }

    /** A clock set back between start and end must not give an end before the start. */
    private static Instant latestOf(Instant now, Instant startedAt) {
        return now.isBefore(startedAt) ? startedAt : now;
    }

    private synchronized ScanResult store(ScanResult result) {
        finished.put(result.uuid(), result);
        String path = "players." + result.uuid();
        data.set(path, null);
        data.set(path + ".name", result.playerName());
        data.set(path + ".status", result.status().name());
        data.set(path + ".started-at", result.startedAt().toString());
        data.set(path + ".completed-at", result.completedAt().toString());
        data.set(path + ".checked-signatures", result.checkedSignatures());
        if (!result.failureReason().isEmpty()) {
            data.set(path + ".failure-reason", result.failureReason());
        }
        if (!result.loader().rawBrand().isEmpty()) {
            data.set(path + ".brand", result.loader().rawBrand());
        }
        if (!result.loader().channels().isEmpty()) {
            data.set(path + ".channels", result.loader().sortedChannels());
        }
        // Mod ids hold no dots, so they are safe as keys; evidence ids may, so evidence is keyed
        // by position.
        for (DetectedMod mod : result.detectedMods()) {
            String modPath = path + ".mods." + mod.id();
            data.set(modPath + ".display-name", mod.displayName());
            data.set(modPath + ".policy", mod.policy().name());
            data.set(modPath + ".minimum-confidence", mod.minimumConfidence());
            data.set(modPath + ".required-evidence-count", mod.requiredEvidenceCount());
            for (int index = 0; index < mod.observations().size(); index++) {
                CmgEvidence evidence = mod.observations().get(index);
                String evidencePath = modPath + ".evidence." + index;
                data.set(evidencePath + ".id", evidence.id());
                data.set(evidencePath + ".description", evidence.description());
                data.set(evidencePath + ".confidence", evidence.confidence());
            }
        }
        save();
        return result;
    }

    private static ScanResult read(UUID uuid, ConfigurationSection entry) {
        List<DetectedMod> mods = new ArrayList<>();
        ConfigurationSection modSection = entry.getConfigurationSection("mods");
        if (modSection != null) {
            for (String id : modSection.getKeys(false)) {
                ConfigurationSection mod = modSection.getConfigurationSection(id);
                List<CmgEvidence> evidence = new ArrayList<>();
                ConfigurationSection evidenceSection = mod.getConfigurationSection("evidence");
                if (evidenceSection != null) {
                    for (String position : evidenceSection.getKeys(false).stream()
                            .sorted(Comparator.comparingInt(Integer::parseInt)).toList()) {
                        evidence.add(new CmgEvidence(
                                evidenceSection.getString(position + ".id"),
                                evidenceSection.getString(position + ".description"),
                                evidenceSection.getInt(position + ".confidence")));
                    }
                }
                mods.add(new DetectedMod(id, mod.getString("display-name", id),
                        CmgPolicyMode.valueOf(mod.getString("policy", "")), evidence,
                        mod.getInt("minimum-confidence"), mod.getInt("required-evidence-count")));
            }
        }
        String completedAt = entry.getString("completed-at");
        return new ScanResult(
                uuid,
                entry.getString("name"),
                ScanStatus.valueOf(entry.getString("status", "")),
                Instant.parse(entry.getString("started-at", "")),
                completedAt == null ? null : Instant.parse(completedAt),
                new LoaderObservation(entry.getString("brand", ""),
                        new LinkedHashSet<>(entry.getStringList("channels"))),
                mods,
                entry.getInt("checked-signatures"),
                entry.getString("failure-reason", ""));
    }

    /**
     * Failures are logged and never thrown. The in-memory data is kept, so the next save writes it
     * again.
     */
    private void save() {
        if (!plugin.getDataFolder().isDirectory() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create the ClientModGate data directory.");
            return;
        }
        try {
            data.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save scans.yml: " + exception.getMessage());
        }
    }

    /**
     * The summary of one player's latest scan; lastScanAt is when it ended, or began while it runs.
     */
    public record StoredPlayer(UUID uuid, String name, ScanStatus status, Instant lastScanAt) {
    }
}
