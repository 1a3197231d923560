/*
 * Runs client checks for players on a Paper server, combining passive inspection of brand and
 * plugin-channel traffic with an active probe that places a client-only sign, fills its block
 * entity with payloads built from configured signatures, opens the sign editor and reads back the
 * returned lines. Passive and active findings are merged per network connection and per probe
 * session, and any blocked mod leads to a strike, an optional profile ban and a kick.
 * Per-connection state is keyed by a ConnectionKey (player UUID plus the identity of the network
 * channel), and a sequence number per key lets a newer connection displace an older one for the
 * same UUID. Network callbacks may run off the server thread, so response evaluation, verdicts,
 * kicks and each batch send are handed to the Bukkit scheduler. Sessions snapshot the config at
 * start, while debug output and failure notifications read the live config.
 */
package fr.valrirex.clientmodgate.probe;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.blockentity.BlockEntityTypes;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockEntityData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCloseWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenSignEditor;

import fr.valrirex.clientmodgate.ClientModGatePlugin;
import fr.valrirex.clientmodgate.audit.AuditType;
import fr.valrirex.clientmodgate.config.GateConfig;
import fr.valrirex.clientmodgate.config.ProbeSignature;
import fr.valrirex.clientmodgate.config.cmg.CmgDetectionPolicy;
import fr.valrirex.clientmodgate.config.cmg.CmgEvidence;
import fr.valrirex.clientmodgate.config.cmg.CmgPassiveSignal;
import fr.valrirex.clientmodgate.gui.AdminAlertStyle;
import fr.valrirex.clientmodgate.gui.SmallCapsText;
import fr.valrirex.clientmodgate.i18n.LanguageService;
import fr.valrirex.clientmodgate.i18n.PluginLanguage;
import fr.valrirex.clientmodgate.i18n.TextCatalog;
import fr.valrirex.clientmodgate.network.PacketDataDecoder;
import fr.valrirex.clientmodgate.penalty.BanTimeFormatter;
import fr.valrirex.clientmodgate.penalty.PenaltyDecision;
import fr.valrirex.clientmodgate.penalty.StrikeStore;
import fr.valrirex.clientmodgate.quarantine.QuarantineService;
import fr.valrirex.clientmodgate.scan.ClientChannelIndex;
import fr.valrirex.clientmodgate.scan.DetectedMod;
import fr.valrirex.clientmodgate.scan.LoaderObservation;
import fr.valrirex.clientmodgate.scan.ScanResult;
import fr.valrirex.clientmodgate.scan.ScanStore;

import io.papermc.paper.ban.BanListType;

import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.scheduler.BukkitTask;

public final class ProbeService {
    /**
     * The same tag is passed to every hold and release call in this class, pairing the quarantine
     * this service places with the ones it lifts.
     */
    private static final String QUARANTINE_REASON = "client-check";
    /**
     * Confidence given to evidence from an active sign response; passive signals carry their own
     * confidence from the configured signal.
     */
    private static final int ACTIVE_EVIDENCE_CONFIDENCE = 80;
    /**
     * Candidate offsets from the player's block position for the fake sign, all four or five
     * blocks below the feet. nextPosition starts at a rotating index per attempt, so a retry tries
     * a different spot first; for example attempt 2 starts at {-1, -4, 0}.
     */
    private static final int[][] POSITION_OFFSETS = {
            {0, -4, 0}, {1, -4, 0}, {-1, -4, 0}, {0, -5, 0},
            {0, -4, 1}, {0, -4, -1}, {1, -5, 1}, {-1, -5, -1}
    };

    private final ClientModGatePlugin plugin;
    private final StrikeStore strikeStore;
    private final QuarantineService quarantineService;
    private final ScanStore scanStore;
    private final LanguageService language;
    /**
     * Held in an AtomicReference so a reload swaps the whole config at once; a running session
     * keeps the snapshot it was created with.
     */
    private final AtomicReference<GateConfig> config;
    /**
     * At most one live probe session per UUID. Removals and replacements use the two-argument
     * forms so that a task holding an old session can never remove a newer one.
     */
    private final ConcurrentMap<UUID, ProbeSession> sessions = new ConcurrentHashMap<>();
    /**
     * Network detections waiting to be enforced, per connection. They are merged as signals arrive
     * and consumed either by the scheduled kick task or by startCheck.
     */
    private final ConcurrentMap<ConnectionKey, PendingDetection> pendingDetections = new ConcurrentHashMap<>();
    /**
     * Passive CMG observations per connection, merged by mod id; they seed a new session and are
     * added to kick reports.
     */
    private final ConcurrentMap<ConnectionKey, ConcurrentMap<String, DetectedMod>> connectionDetections =
            new ConcurrentHashMap<>();
    /**
     * Set when a connection first gets a pending detection, so only one kick task is scheduled
     * while further detections keep merging into the pending entry.
     */
    private final Set<ConnectionKey> networkFlaggedConnections = ConcurrentHashMap.newKeySet();
    /**
     * Guards against a second strike or penalty for the same connection; penalizedPlayers plays
     * the same role when no connection key is known.
     */
    private final Set<ConnectionKey> penalizedConnections = ConcurrentHashMap.newKeySet();
    /**
     * Connections whose player had the bypass permission; plugin messages on them are ignored when
     * no source player is known.
     */
    private final Set<ConnectionKey> bypassedConnections = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by Player identity, so a reconnect, which yields a new Player object, gets its own
     * entry. The synchronized wrapper does not lock iteration, hence the explicit lock in
     * handleNetworkDisconnect.
     */
    private final Map<Player, ConnectionKey> playerConnections =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Sequence number assigned to each connection the first time it is activated;
     * latestConnections keeps, per UUID, the connection with the highest number.
     */
    private final ConcurrentMap<ConnectionKey, Long> connectionSequences = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, ConnectionKey> latestConnections = new ConcurrentHashMap<>();
    private final Set<Player> penalizedPlayers =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * Cleared by deactivate and shutdown; public entry points and scheduled tasks check it before
     * acting.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);
    private final AtomicLong connectionSequence = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public ProbeService(ClientModGatePlugin plugin, GateConfig initialConfig, StrikeStore strikeStore,
            QuarantineService quarantineService, ScanStore scanStore, LanguageService language) {
        this.plugin = plugin;
        this.strikeStore = strikeStore;
        this.quarantineService = quarantineService;
        this.scanStore = scanStore;
        this.language = language;
        this.config = new AtomicReference<>(initialConfig);
    }

    public GateConfig config() {
        return config.get();
    }

    public void updateConfig(GateConfig updated) {
        config.set(updated);
    }

    /**
     * Channels the player already listens on are fed in as advertised registrations first, so
     * passive hits land in connectionDetections and pendingDetections before startCheck builds the
     * session or kicks on a pending detection.
     */
    public boolean handleJoin(Player player) {
        observeAdvertisedChannels(player, player.getListeningPluginChannels());
        return startCheck(player, true);
    }

    /**
     * Runs the same check as a join but with joinCheck false, which closes the inventory first and
     * skips the join-only admin alerts and the verified-join broadcast.
     */
    public boolean forceCheck(Player player) {
        return startCheck(player, false);
    }

    /**
     * Enforces detections reported by name from elsewhere. Off the server thread the names are
     * copied and the call is rescheduled onto it. Each name becomes a blocked record, and the live
     * session is passed on only if it was created for this exact Player object.
     */
    public void enforceDetection(Player player, Collection<String> detectedMods, String evidence) {
        if (!Bukkit.isPrimaryThread()) {
            List<String> safeCopy = List.copyOf(detectedMods);
            Bukkit.getScheduler().runTask(plugin,
                    () -> enforceDetection(player, safeCopy, evidence));
            return;
        }
        if (!active.get() || !player.isOnline()) {
            return;
        }
        ProbeSession current = sessions.get(player.getUniqueId());
        ProbeSession matching = current != null && current.belongsTo(player) ? current : null;
        kickDetected(player, matching, detectedMods, evidence);
    }

    /**
     * True only while a probe session exists for the UUID; a pending network detection alone does
     * not count.
     */
    public boolean isQuarantined(UUID uuid) {
        return sessions.containsKey(uuid);
    }

    public Optional<String> status(UUID uuid) {
        ProbeSession session = sessions.get(uuid);
        if (session != null) {
            // Batch number is stored zero-based, so the first batch shows as "batch 1".
            return Optional.of("checking (batch " + (session.batchNumber() + 1) + ")");
        }
        // Scans every connection with this UUID and takes the first pending entry found; with two
        // connections the one reported depends on map iteration order.
        PendingDetection pending = pendingDetections.entrySet().stream()
                .filter(entry -> entry.getKey().uuid().equals(uuid))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
        if (pending != null) {
            return Optional.of("detection pending: " + String.join(", ", pending.modNames()));
        }
        return Optional.empty();
    }

    /**
     * Cleans up after a quit. The session is removed with remove(uuid, session), so a session
     * started by a newer login under the same UUID is left alone, and the scan is failed with the
     * number of signatures validated so far. Connection state is then dropped and the quarantine
     * released whether or not a session existed.
     */
    public void handleQuit(Player player) {
        UUID uuid = player.getUniqueId();
        ProbeSession session = sessions.get(uuid);
        if (session != null && session.belongsTo(player) && sessions.remove(uuid, session)) {
            session.finish();
            cancel(session.timeoutTask());
            scanStore.fail(uuid, player.getName(),
                    TextCatalog.Key.SCAN_REASON_DISCONNECTED.id(), session.checkedCount());
        }
        ConnectionKey key = playerConnections.remove(player);
        if (key != null) {
            clearConnection(key);
            retireObservation(key);
        }
        penalizedPlayers.remove(player);
        quarantineService.release(player, QUARANTINE_REASON);
    }

    /**
     * Network-level cleanup that needs no Player: clears the connection's flags, retires its
     * observation and drops every Player mapping that pointed at it. It does not end a probe
     * session.
     */
    public void handleNetworkDisconnect(User user) {
        ConnectionKey key = connectionKey(user);
        if (key == null) {
            return;
        }
        clearConnection(key);
        retireObservation(key);
        synchronized (playerConnections) {
            playerConnections.entrySet().removeIf(entry -> entry.getValue().equals(key));
        }
    }

    /**
     * Stops new work but keeps state; shutdown both stops and clears.
     */
    public void deactivate() {
        active.set(false);
    }

    /**
     * For each live session the scan is failed with the shutdown reason, the real block is re-sent
     * over the fake sign and the quarantine released, before every map is emptied. Observations
     * are cleared in scanStore for each UUID still recorded as having a latest connection.
     */
    public void shutdown() {
        active.set(false);
        for (ProbeSession session : sessions.values()) {
            session.finish();
            cancel(session.timeoutTask());
            Player player = session.playerIdentity();
            if (player != null) {
                scanStore.fail(session.uuid(), player.getName(),
                        TextCatalog.Key.SCAN_REASON_SERVER_SHUTDOWN.id(), session.checkedCount());
                restoreFakeBlock(player, session.expectedWorldId(), session.expectedPosition());
                quarantineService.release(player, QUARANTINE_REASON);
            }
        }
        sessions.clear();
        pendingDetections.clear();
        connectionDetections.clear();
        networkFlaggedConnections.clear();
        penalizedConnections.clear();
        bypassedConnections.clear();
        playerConnections.clear();
        latestConnections.keySet().forEach(scanStore::clearObservation);
        latestConnections.clear();
        connectionSequences.clear();
        penalizedPlayers.clear();
    }

    /**
     * Called with a sign update from the client. Returns true only when the packet matches the
     * current session's connection and awaited position; the claim flips the session's awaiting
     * flag, so a response and a timeout for the same attempt cannot both proceed. Evaluation is
     * moved to the server thread.
     */
    public boolean claimSignResponse(User user, Vector3i position, boolean frontText, String[] lines) {
        ConnectionKey key = connectionKey(user);
        if (!active.get() || key == null || position == null || lines == null) {
            return false;
        }
        // A packet from a connection that is not the latest for this UUID is ignored.
        if (!activateConnection(key)) {
            return false;
        }

        ProbeSession session = sessions.get(key.uuid());
        if (session == null || !key.equals(session.connectionKey()) || !session.claimResponse(position)) {
            return false;
        }
        // Text from the back side of the sign is treated as an invalid response and goes through
        // the retry policy.
        if (!frontText) {
            Bukkit.getScheduler().runTask(plugin, () -> invalidateResponse(session, "invalid client response"));
            return true;
        }

        // Normalizes to exactly SIGN_LINES entries; missing lines become null and evaluateResponse
        // treats them as empty.
        String[] safeCopy = Arrays.copyOf(lines, SignPayloadFactory.SIGN_LINES);
        Bukkit.getScheduler().runTask(plugin, () -> evaluateResponse(session, safeCopy));
        return true;
    }

    /**
     * Normalizes the channel, records it, then checks brand payloads, registration payloads and
     * the channel name itself, returning true if any rule matched. Only the latest connection for
     * the UUID is inspected. A known source player is mapped to the connection so later lookups by
     * Player find it.
     */
    public boolean inspectPluginMessage(User user, Player sourcePlayer, String rawChannel, byte[] payload) {
        ConnectionKey connection = connectionKey(user);
        if (!active.get() || connection == null || rawChannel == null) {
            return false;
        }
        if (!activateConnection(connection)) {
            return false;
        }
        if (sourcePlayer != null) {
            playerConnections.put(sourcePlayer, connection);
        }
        if (bypassedConnections.contains(connection) && sourcePlayer == null) {
            return false;
        }
        UUID uuid = connection.uuid();
        String channel = normalizeObservedChannel(rawChannel);
        if (channel == null) {
            return false;
        }
        GateConfig current = config();
        // Recorded before any rule check, so the scan lists the channel even when nothing matches.
        scanStore.observeChannel(uuid, channel);

        boolean handled = false;
        // One brand payload can yield both a CMG signal and a legacy blocked name; both are
        // applied independently.
        if (isBrandChannel(channel)) {
            BrandInspection inspection = inspectBrandPayload(current, payload);
            String brand = inspection.brand();
            scanStore.observeBrand(uuid, brand);
            debug("Client brand for " + uuid + ": " + brand);
            Optional<CmgPassiveSignal> cmgBrand = inspection.cmgSignal();
            if (cmgBrand.isPresent()) {
                CmgPassiveSignal signal = cmgBrand.get();
                recordCmgPassiveSignal(connection, sourcePlayer, signal,
                        new CmgEvidence("brand:" + signal.modId(),
                                "client identity signal", signal.evidenceConfidence()));
                handled = true;
            }
            Optional<String> blockedBrand = inspection.legacyBlockedName();
            if (blockedBrand.isPresent()) {
                flagNetworkDetection(connection, sourcePlayer, blockedBrand.get(), "client brand");
                handled = true;
            }
        }

        // A registration payload lists the channels the client supports; each is checked as an
        // advertised channel. An empty list leaves the loader observation untouched.
        if (isRegistrationChannel(channel)) {
            List<String> advertised = normalizedRegisteredChannels(payload);
            if (!advertised.isEmpty()) {
                scanStore.updateLoader(uuid, LoaderObservation.unknown().withChannels(advertised));
            }
            // The non-short-circuit OR keeps every registered channel inspected after the first
            // hit.
            handled |= inspectRegisteredChannels(advertised,
                    registered -> inspectPassiveChannel(connection, sourcePlayer, current, registered, true));
        }

        // The channel the message arrived on is also checked as a passive signal, even when it is
        // a brand or registration channel.
        handled |= inspectPassiveChannel(connection, sourcePlayer, current, channel, false);
        debug("Client channel " + uuid + ": " + channel);
        return handled;
    }

    /**
     * Treats a single channel reported for the player as an advertised registration.
     */
    public void observeAdvertisedChannel(Player player, String rawChannel) {
        if (rawChannel == null) {
            return;
        }
        observeAdvertisedChannels(player, java.util.List.of(rawChannel));
    }

    /**
     * Applies the channels the player is listening on as one advertised registration set.
     */
    public void observeAdvertisedChannels(Player player, Collection<String> rawChannels) {
        // Empty or null input returns early. registerPlayerConnection resolves the key through
        // PacketEvents when the player is not yet mapped; channels are normalized, deduplicated
        // and capped at MAX_CHANNELS before anything is stored.
        if (!active.get() || player == null || rawChannels == null || rawChannels.isEmpty()) {
            return;
        }
        ConnectionKey connection = registerPlayerConnection(player);
        if (connection == null) {
            return;
        }
        if (!activateConnection(connection)) {
            return;
        }
        playerConnections.put(player, connection);

        List<String> channels = rawChannels.stream()
                .map(ProbeService::normalizeObservedChannel)
                .filter(Objects::nonNull)
                .distinct()
                .limit(LoaderObservation.MAX_CHANNELS)
                .toList();
        if (channels.isEmpty()) {
            return;
        }
        scanStore.updateLoader(connection.uuid(), LoaderObservation.unknown().withChannels(channels));
        GateConfig current = config();
        for (String channel : channels) {
            inspectPassiveChannel(connection, player, current, channel, true);
        }
    }

    /**
     * Checks one channel in fixed order: an exact CMG channel signal, then a legacy blocked
     * channel, then a CMG namespace signal; the first match is recorded and returns true.
     * Advertised channels get "registered-" evidence ids and descriptions so reports can tell them
     * from channels seen in traffic.
     */
    private boolean inspectPassiveChannel(ConnectionKey connection, Player sourcePlayer,
            GateConfig current, String channel, boolean advertised) {
        CmgPassiveSignal cmgDirect = current.cmgChannelSignals().get(channel);
        if (cmgDirect != null) {
            recordCmgPassiveSignal(connection, sourcePlayer, cmgDirect,
                    new CmgEvidence((advertised ? "registered-channel:" : "channel:") + channel,
                            advertised ? "registered client signal" : "passive client signal",
                            cmgDirect.evidenceConfidence()));
            return true;
        }
        String direct = current.blockedChannels().get(channel);
        if (direct != null) {
            flagNetworkDetection(connection, sourcePlayer, direct,
                    advertised ? "registered client channel" : "passive client signal");
            return true;
        }
        String namespace = ClientChannelIndex.namespaceId(channel).orElse(null);
        CmgPassiveSignal namespaceSignal = namespace == null
                ? null
                : current.cmgNamespaceSignal(namespace).orElse(null);
        if (namespaceSignal != null) {
            recordCmgPassiveSignal(connection, sourcePlayer, namespaceSignal,
                    new CmgEvidence((advertised ? "registered-namespace:" : "namespace:")
                                    + namespace,
                            advertised ? "registered client namespace" : "client namespace signal",
                            namespaceSignal.evidenceConfidence()));
            return true;
        }
        return false;
    }

    /**
     * Decodes and normalizes a raw registration payload, then applies the inspector to each
     * channel.
     */
    static boolean inspectRegisteredChannels(byte[] payload, Predicate<String> inspector) {
        return inspectRegisteredChannels(normalizedRegisteredChannels(payload), inspector);
    }

    /**
     * Applies the inspector to every channel and ORs the results; there is no early exit.
     */
    private static boolean inspectRegisteredChannels(Collection<String> registeredChannels,
            Predicate<String> inspector) {
        Objects.requireNonNull(inspector, "inspector");
        boolean handled = false;
        for (String registered : registeredChannels) {
            handled |= inspector.test(registered);
        }
        return handled;
    }

    /**
     * Compares lowercase literals because channels reach here through normalizeObservedChannel,
     * which lowercases them; both namespaced and legacy names are covered.
     */
    static boolean isRegistrationChannel(String channel) {
        return "minecraft:register".equals(channel)
                || "minecraft:unregister".equals(channel)
                || "register".equals(channel)
                || "unregister".equals(channel)
                || "mc|register".equals(channel)
                || "mc|unregister".equals(channel);
    }

    private static boolean isBrandChannel(String channel) {
        return "minecraft:brand".equals(channel) || "mc|brand".equals(channel);
    }

    /**
     * Decodes the brand string capped at MAX_BRAND_LENGTH and looks up both the CMG brand signal
     * and the legacy blocked brand in the given config.
     */
    static BrandInspection inspectBrandPayload(GateConfig config, byte[] payload) {
        Objects.requireNonNull(config, "config");
        String brand = PacketDataDecoder.minecraftString(payload, LoaderObservation.MAX_BRAND_LENGTH);
        return new BrandInspection(brand, config.cmgBrandSignal(brand),
                config.blockedBrand(brand));
    }

    /**
     * Result of one brand lookup; the compact constructor rejects null optionals so callers can
     * call isPresent without null checks.
     */
    record BrandInspection(String brand, Optional<CmgPassiveSignal> cmgSignal,
                           Optional<String> legacyBlockedName) {
        BrandInspection {
            cmgSignal = Objects.requireNonNull(cmgSignal, "cmgSignal");
            legacyBlockedName = Objects.requireNonNull(legacyBlockedName, "legacyBlockedName");
        }

        /**
         * Builds the same brand evidence shape that inspectPluginMessage records, as a standalone
         * detection record.
         */
        Optional<DetectedMod> cmgDetection() {
            return cmgSignal.map(signal -> DetectedMod.fromEvidence(signal.modId(),
                    signal.displayName(), signal.policy(), java.util.List.of(
                            new CmgEvidence("brand:" + signal.modId(),
                                    "client identity signal", signal.evidenceConfidence()))));
        }
    }

    /**
     * Decodes the registered channel list, then applies the same normalization, deduplication and
     * MAX_CHANNELS cap as observeAdvertisedChannels.
     */
    private static List<String> normalizedRegisteredChannels(byte[] payload) {
        return PacketDataDecoder.registeredChannels(payload).stream()
                .map(ProbeService::normalizeObservedChannel)
                .filter(Objects::nonNull)
                .distinct()
                .limit(LoaderObservation.MAX_CHANNELS)
                .toList();
    }

    /**
     * Trims and lowercases with Locale.ROOT, returning null for empty, over-long or
     * control-character input. Example: " Minecraft:Brand " becomes "minecraft:brand", while a
     * name holding a NUL character becomes null and is dropped by callers.
     */
    private static String normalizeObservedChannel(String rawChannel) {
        if (rawChannel == null) {
            return null;
        }
        String normalized = rawChannel.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || normalized.length() > LoaderObservation.MAX_CHANNEL_LENGTH) {
            return null;
        }
        for (int index = 0; index < normalized.length(); index++) {
            if (Character.isISOControl(normalized.charAt(index))) {
                return null;
            }
        }
        return normalized;
    }

    /**
     * Merges the observation into the connection's map by mod id, so repeated evidence accumulates
     * across messages. If a live session runs on the same connection it is updated too, and its
     * merged record, which also holds active results, is used. Whether to flag depends on the
     * merged record, not the single observation.
     */
    private void recordCmgPassiveSignal(ConnectionKey connection, Player sourcePlayer,
            CmgPassiveSignal signal, CmgEvidence evidence) {
        DetectedMod observation = DetectedMod.fromEvidence(signal.modId(),
                signal.displayName(), signal.policy(), java.util.List.of(evidence));
        ConcurrentMap<String, DetectedMod> detected = connectionDetections.computeIfAbsent(
                connection,
                ignored -> new ConcurrentHashMap<>());
        DetectedMod combined = detected.merge(signal.modId(), observation, DetectedMod::merge);
        ProbeSession session = sessions.get(connection.uuid());
        if (session != null && connection.equals(session.connectionKey())) {
            session.detect(observation);
            combined = session.detectedMod(signal.modId()).orElse(combined);
        }
        if (combined.blocked()) {
            flagNetworkDetection(connection, sourcePlayer, combined, evidence.description());
        }
    }

    /**
     * Legacy rule match: the plain name is turned into a cleaned id and display name and marked
     * blocked.
     */
    private void flagNetworkDetection(ConnectionKey connection, Player sourcePlayer,
                                      String modName, String evidence) {
        flagNetworkDetection(connection, sourcePlayer, new DetectedMod(
                safeModId(modName), safeDisplayName(modName), true), evidence);
    }

    /**
     * Merges into the pending entry on every call, but only the first flag for a connection
     * schedules a task. The task re-reads the pending entry on the server thread, so detections
     * merged before it runs are included. It gives up when the source player is unknown, offline
     * or mapped to another connection; the pending entry then stays for startCheck to consume, and
     * the flag stays set, so later signals only merge.
     */
    private void flagNetworkDetection(ConnectionKey connection, Player sourcePlayer,
                                      DetectedMod detectedMod, String evidence) {
        if (!active.get()) {
            return;
        }
        pendingDetections.merge(connection, PendingDetection.single(detectedMod, evidence),
                PendingDetection::merge);
        if (!networkFlaggedConnections.add(connection)) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!active.get()) {
                return;
            }
            PendingDetection current = pendingDetections.get(connection);
            if (current == null) {
                return;
            }
            Player player = sourcePlayer;
            if (player == null || !player.isOnline() || !connection.equals(connectionKey(player))) {
                return;
            }
            // A bypassing player drops the pending detection and the flag, and the connection is
            // marked bypassed.
            if (player.hasPermission("clientmodgate.bypass")) {
                bypassedConnections.add(connection);
                // Removes only the snapshot that was read; if another detection merged in
                // meanwhile the newer entry survives.
                pendingDetections.remove(connection, current);
                networkFlaggedConnections.remove(connection);
                return;
            }
            ProbeSession session = sessions.get(connection.uuid());
            kickDetectedKnown(player, session != null && session.belongsTo(player)
                            ? session : null,
                    current.detectedMods(), String.join(", ", current.evidence()));
        });
    }

    /**
     * Order matters: resolve the connection, honour bypass, enforce any pending network detection,
     * and only then build an active session. Returns true while a check runs or after a kick,
     * false when inactive, bypassed or when no signatures are configured.
     */
    private boolean startCheck(Player player, boolean joinCheck) {
        if (!active.get()) {
            return false;
        }
        UUID uuid = player.getUniqueId();
        ConnectionKey connection = registerPlayerConnection(player);
        if (player.hasPermission("clientmodgate.bypass")) {
            if (connection != null) {
                bypassedConnections.add(connection);
                pendingDetections.remove(connection);
                networkFlaggedConnections.remove(connection);
            }
            return false;
        }
        if (connection != null) {
            bypassedConnections.remove(connection);
        }

        GateConfig snapshot = config();
        // Consumed with remove so the kick task and startCheck cannot both use the same pending
        // entry; scan and quarantine are opened first so the kick path has them to close.
        PendingDetection pending = connection == null ? null : pendingDetections.remove(connection);
        if (pending != null) {
            scanStore.begin(player, 0);
            quarantineService.hold(player, QUARANTINE_REASON);
            kickDetectedKnown(player, null, pending.detectedMods(),
                    String.join(", ", pending.evidence()));
            return true;
        }
        // With no signatures there is no active check; passive detections were already handled
        // above.
        if (snapshot.signatures().isEmpty()) {
            return false;
        }

        ProbeSession created = new ProbeSession(uuid, player, connection, snapshot,
                snapshot.signatures(), joinCheck);
        // Seeds the session with passive detections already gathered on this connection, so the
        // final verdict sees them too.
        if (connection != null) {
            Map<String, DetectedMod> passive = connectionDetections.get(connection);
            if (passive != null) {
                passive.values().forEach(created::detect);
            }
        }
        // Inserts if the slot is free; if a session for this exact Player object exists, that
        // check continues and true is returned; otherwise the older login's session is swapped out
        // atomically and retired. The loop retries when another thread changed the slot between
        // the two calls.
        while (true) {
            ProbeSession existing = sessions.putIfAbsent(uuid, created);
            if (existing == null) {
                break;
            }
            if (existing.belongsTo(player)) {
                return true;
            }
            if (sessions.replace(uuid, existing, created)) {
                retireReplacedSession(existing);
                break;
            }
        }
        scanStore.begin(player, 0);

        // Forced checks close any open inventory before the sign editor is opened; join checks
        // skip this.
        if (!joinCheck) {
            player.closeInventory();
        }
        quarantineService.hold(player, QUARANTINE_REASON);
        player.sendActionBar(render(language.text(TextCatalog.Key.PUBLIC_VERIFICATION_ACTIONBAR), Map.of()));
        // The first batch goes out after joinDelayTicks; later batches are chained from
        // evaluateResponse and retryOrFail.
        Bukkit.getScheduler().runTaskLater(plugin, () -> sendNextBatch(created), snapshot.joinDelayTicks());
        return true;
    }

    /**
     * One send attempt. The session, player, and bypass permission are re-validated because time
     * has passed since scheduling. Groups of an unanswered batch are reused on a retry; otherwise
     * the next batch is prepared, and null or empty means every signature has been sent, so the
     * check completes. The connection is bound on first send and must match afterwards.
     */
    private void sendNextBatch(ProbeSession session) {
        if (!isCurrent(session)) {
            return;
        }
        Player player = session.playerIdentity();
        if (player == null || !player.isOnline()) {
            abandonSession(session);
            return;
        }
        if (player.hasPermission("clientmodgate.bypass")) {
            bypass(player, session);
            return;
        }

        List<ProbeGroup> groups = session.currentGroups();
        if (groups == null) {
            groups = session.prepareNextBatch(this::fallbackToken);
        }
        if (groups == null || groups.isEmpty()) {
            completeCheck(player, session);
            return;
        }

        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
        if (user == null) {
            failVerification(player, session, "network session unavailable");
            return;
        }
        ConnectionKey currentConnection = connectionKey(user);
        if (currentConnection == null || !session.bindConnection(currentConnection)) {
            failVerification(player, session, "the network session changed during the check");
            return;
        }

        // World and position are stored before any packet goes out, since claimResponse matches
        // the returned position and restoreFakeBlock needs both to undo the fake sign.
        World attemptWorld = player.getWorld();
        Vector3i position = nextPosition(session, player.getLocation(), attemptWorld);
        session.beginAttempt(attemptWorld.getUID(), position);
        // Packet order: a fake oak sign at the position, its block entity data carrying the probe
        // payload, then the editor opened for the front side; the window is closed at once or
        // after a delay, and the timeout is armed last.
        try {
            WrappedBlockState signState = WrappedBlockState.getDefaultState(
                    user.getClientVersion(), StateTypes.OAK_SIGN);
            user.sendPacket(new WrapperPlayServerBlockChange(position, signState));
            user.sendPacket(new WrapperPlayServerBlockEntityData(position, BlockEntityTypes.SIGN,
                    SignPayloadFactory.create(groups, fallbackToken())));
            user.sendPacket(new WrapperPlayServerOpenSignEditor(position, true));
            if (session.config().closeEditorDelayTicks() == 0) {
                user.sendPacket(new WrapperPlayServerCloseWindow(0));
            } else {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // Skips the close when a response was already claimed or the session has moved
                    // to another position.
                    if (!isCurrent(session) || !session.isAwaiting(position)) {
                        return;
                    }
                    try {
                        user.sendPacket(new WrapperPlayServerCloseWindow(0));
                    } catch (RuntimeException closeFailure) {
                        plugin.getLogger().warning("Could not finish the client check for "
                                + player.getName() + ": " + closeFailure.getMessage());
                    }
                }, session.config().closeEditorDelayTicks());
            }
            // The timeout is bound to this position, so a timeout left over from an earlier
            // attempt fails claimTimeout when the position differs.
            BukkitTask timeout = Bukkit.getScheduler().runTaskLater(plugin,
                    () -> handleTimeout(session, position), session.config().responseTimeoutTicks());
            session.timeoutTask(timeout);
            debug("Client check sent to " + player.getName()
                    + " (batch " + (session.batchNumber() + 1) + ")");
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not send the client check to "
                    + player.getName() + ": " + exception.getMessage());
            failVerification(player, session, "client check encoding error");
        }
    }

    /**
     * Runs on the server thread after a claimed response. Each group is decoded from the line at
     * the same index; an empty, missing or undecodable line retries the whole batch. Each probe
     * judged present by ProbeEvaluation becomes an active detection under the configured policy
     * with confidence 80. On success the real block is restored, the batch is completed and the
     * next batch is scheduled one tick later.
     */
    private void evaluateResponse(ProbeSession session, String[] responses) {
        if (!isCurrent(session)) {
            return;
        }
        Player player = session.playerIdentity();
        if (player == null || !player.isOnline()) {
            abandonSession(session);
            return;
        }
        if (player.hasPermission("clientmodgate.bypass")) {
            bypass(player, session);
            return;
        }
        cancel(session.timeoutTask());
        List<ProbeGroup> groups = session.currentGroups();
        // Groups are null when no batch is in flight, so a response arriving then is not accepted
        // as valid.
        if (groups == null) {
            failVerification(player, session, "unexpected client response");
            return;
        }

        List<DetectedMod> batchDetections = new ArrayList<>();
        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            ProbeGroup group = groups.get(groupIndex);
            // Fewer returned lines than groups yields null here, which is handled like an empty
            // line.
            String response = groupIndex < responses.length ? responses[groupIndex] : null;
            if (response == null || response.isEmpty()) {
                retryOrFail(player, session, "empty or truncated client response");
                return;
            }
            List<String> values = group.decode(response).orElse(null);
            if (values == null) {
                retryOrFail(player, session, "malformed client response");
                return;
            }
            for (int probeIndex = 0; probeIndex < group.probes().size(); probeIndex++) {
                ProbeLine probe = group.probes().get(probeIndex);
                // Relies on decode returning one value per probe in the group, in probe order.
                String value = values.get(probeIndex);
                debug(player.getName() + " / " + probe.signature().id()
                        + " -> '" + value + "' (absent='" + probe.absentText() + "')");
                if (ProbeEvaluation.isPresent(probe.signature(), probe.fallback(), value)) {
                    CmgDetectionPolicy detectionPolicy = session.config().detectionPolicy(
                            probe.signature().id());
                    batchDetections.add(DetectedMod.fromEvidence(
                            safeModId(probe.signature().id()),
                            safeDisplayName(probe.signature().displayName()),
                            detectionPolicy, List.of(new CmgEvidence(
                                    "active:" + probe.signature().id(),
                                    "active client signal",
                                    ACTIVE_EVIDENCE_CONFIDENCE))));
                }
            }
        }
        // Publish all detections from the atomic batch only after every response
        // has validated. A malformed later line must not create a partial verdict.
        batchDetections.forEach(session::detect);

        // Must run before completeBatch, which clears the expected world and position that this
        // call needs.
        restoreFakeBlock(player, session.expectedWorldId(), session.expectedPosition());
        session.completeBatch();
        Bukkit.getScheduler().runTaskLater(plugin, () -> sendNextBatch(session), 1L);
    }

    /**
     * Back-side sign edits end up here and follow the same retry policy as other bad responses.
     */
    private void invalidateResponse(ProbeSession session, String reason) {
        if (!isCurrent(session)) {
            return;
        }
        Player player = session.playerIdentity();
        if (player == null || !player.isOnline()) {
            abandonSession(session);
            return;
        }
        if (player.hasPermission("clientmodgate.bypass")) {
            bypass(player, session);
            return;
        }
        retryOrFail(player, session, reason);
    }

    private void handleTimeout(ProbeSession session, Vector3i expectedPosition) {
        // claimTimeout flips the same awaiting flag as claimResponse, so only one of the timeout
        // and a response for an attempt proceeds.
        if (!isCurrent(session) || !session.claimTimeout(expectedPosition)) {
            return;
        }
        Player player = session.playerIdentity();
        if (player == null || !player.isOnline()) {
            abandonSession(session);
            return;
        }
        if (player.hasPermission("clientmodgate.bypass")) {
            bypass(player, session);
            return;
        }
        retryOrFail(player, session, "no client response");
    }

    /**
     * Restores the real block, then retries while retryCount is below maxRetries, resending the
     * same groups two ticks later. Example: with maxRetries 2 a batch gets three attempts (counts
     * 0, 1, 2) before failVerification; the count resets when a batch completes.
     */
    private void retryOrFail(Player player, ProbeSession session, String reason) {
        cancel(session.timeoutTask());
        restoreFakeBlock(player, session.expectedWorldId(), session.expectedPosition());
        if (session.retryCount() < session.config().maxRetries()) {
            session.incrementRetry();
            debug("Retrying client check for " + player.getName() + ": " + reason);
            Bukkit.getScheduler().runTaskLater(plugin, () -> sendNextBatch(session), 2L);
            return;
        }
        failVerification(player, session, reason);
    }

    /**
     * Records the failed scan and an audit entry and alerts admins for join checks. With
     * failClosed the player is kicked; otherwise the session ends exactly like a clean check,
     * including the verified-join announcement.
     */
    private void failVerification(Player player, ProbeSession session, String reason) {
        // A verification failure is not recorded as a detection strike.
        ScanResult failed = scanStore.fail(player.getUniqueId(), player.getName(),
                failureReason(reason).id(), session.checkedCount());
        plugin.recordAudit(AuditType.PLAYER_CHECK_FAILED, null, player.getUniqueId(), player.getName(),
                language.text(TextCatalog.Key.SCAN_FAILED, Map.of(
                        "player", player.getName(),
                        "reason", language.text(failureReason(reason)))));
        notifyCheckFailed(failed, session.joinCheck());
        if (session.config().failClosed()) {
            debug("Client check rejected for " + player.getName() + ": " + reason);
            finishSession(player, session);
            player.kick(render(language.text(TextCatalog.Key.PUBLIC_KICK_VERIFICATION_FAILED), Map.of()),
                    PlayerKickEvent.Cause.PLUGIN);
            return;
        }
        debug("Client check failed open for " + player.getName() + ": " + reason);
        finishAllowed(player, session);
    }

    /**
     * Maps the internal reason strings to catalog keys; the strings must match those passed to
     * retryOrFail and failVerification, and any unknown string falls back to the invalid-response
     * key.
     */
    private static TextCatalog.Key failureReason(String reason) {
        return switch (reason) {
            case "network session unavailable" ->
                    TextCatalog.Key.SCAN_REASON_NETWORK_UNAVAILABLE;
            case "the network session changed during the check" ->
                    TextCatalog.Key.SCAN_REASON_CONNECTION_CHANGED;
            case "no client response" -> TextCatalog.Key.SCAN_REASON_NO_RESPONSE;
            case "client check encoding error" -> TextCatalog.Key.SCAN_REASON_INTERNAL_ERROR;
            case "invalid client response", "unexpected client response",
                    "empty or truncated client response",
                    "malformed client response" -> TextCatalog.Key.SCAN_REASON_INVALID_RESPONSE;
            default -> TextCatalog.Key.SCAN_REASON_INVALID_RESPONSE;
        };
    }

    /**
     * Wraps a single mod name as a blocked record.
     */
    private void kickDetected(Player player, ProbeSession session, String modName, String evidence) {
        kickDetectedKnown(player, session,
                List.of(new DetectedMod(safeModId(modName), safeDisplayName(modName), true)),
                evidence);
    }

    /**
     * Wraps each name as a blocked record before the shared kick path.
     */
    private void kickDetected(Player player, ProbeSession session, Collection<String> detectedMods,
                              String evidence) {
        kickDetectedKnown(player, session, detectedMods.stream()
                .map(name -> new DetectedMod(safeModId(name), safeDisplayName(name), true))
                .toList(), evidence);
    }

    /**
     * Merges session detections, the connection's passive detections and the supplied ones by mod
     * id, and acts only if at least one is blocked. A per-connection guard, or a per-Player guard
     * when no key is known, lets only the first call penalize. It then ends the session, completes
     * the scan, records a strike, applies the penalty, writes audits, alerts admins and kicks.
     */
    private void kickDetectedKnown(Player player, ProbeSession session,
                                   Collection<DetectedMod> detectedMods,
                                   String evidence) {
        // Uses the session's config snapshot when there is one, so a reload during a check does
        // not change the penalty rules applied to it.
        GateConfig currentConfig = session == null
                ? config()
                : session.config();
        ConnectionKey connection = session != null
                ? session.connectionKey()
                : connectionKey(player);
        Map<String, DetectedMod> connectionSnapshot = connection == null
                ? null
                : connectionDetections.get(connection);
        Collection<DetectedMod> connectionObserved = connectionSnapshot == null
                ? List.of()
                : List.copyOf(connectionSnapshot.values());
        List<DetectedMod> allDetected = mergeObservedForReport(
                session == null ? List.<DetectedMod>of() : session.detectedMods(),
                connectionObserved,
                detectedMods);
        List<String> blockedNames = allDetected.stream()
                .filter(DetectedMod::blocked)
                .map(DetectedMod::displayName)
                .distinct()
                .toList();
        if (blockedNames.isEmpty()) {
            return;
        }
        String modName = String.join(", ", blockedNames);

        if (connection != null) {
            // A second call for the same connection, for example from the network task and from
            // completeCheck, returns here without a second strike.
            if (!penalizedConnections.add(connection)) {
                return;
            }
            pendingDetections.remove(connection);
        } else if (!penalizedPlayers.add(player)) {
            return;
        }
        if (session != null) {
            finishSession(player, session);
        } else {
            // Without a matching session, still retire any live session this player holds.
            ProbeSession current = sessions.get(player.getUniqueId());
            if (current != null && current.belongsTo(player)
                    && sessions.remove(player.getUniqueId(), current)) {
                current.finish();
                cancel(current.timeoutTask());
                restoreFakeBlock(player, current.expectedWorldId(), current.expectedPosition());
                quarantineService.release(player, QUARANTINE_REASON);
            }
        }
        // The checked count is the number of validated signatures, or 0 when the kick did not come
        // from a session.
        ScanResult scan = scanStore.complete(player, allDetected,
                session == null ? 0 : session.checkedCount());
        // The strike count from the store picks the penalty step; when the schedule is not
        // progressive, applyPenalty is skipped and the sanction text says so.
        StrikeStore.StrikeResult strike = strikeStore.record(player, blockedNames,
                currentConfig.strikeResetAfter());
        PenaltyDecision penalty = currentConfig.penaltySchedule()
                .forStrikes(strike.strikeCount());
        String sanction = currentConfig.penaltySchedule().progressive()
                ? applyPenalty(player, penalty, strike.primaryMod(), currentConfig.language())
                : language.text(TextCatalog.Key.SANCTION_ACTION_PROGRESSIVE_DISABLED);
        plugin.recordAudit(AuditType.CONNECTION_BLOCKED, null, player.getUniqueId(), player.getName(),
                language.text(TextCatalog.Key.ALERT_BLOCKED, Map.of(
                        "player", player.getName(),
                        "loader", loaderName(scan, currentConfig),
                        "mods", modName,
                        "sanction", sanction)));
        // A ban that could not be saved was not placed, so it is not logged as applied.
        if (penalty.shouldBan()
                && !sanction.equals(language.text(TextCatalog.Key.SANCTION_ACTION_SAVE_FAILED))) {
            plugin.recordAudit(AuditType.SANCTION_APPLIED, null, player.getUniqueId(),
                    player.getName(), sanction);
        }
        debug(logSafe("Connection blocked: " + player.getName()
                + " -> " + modName + " (" + evidence + ", detection "
                + penalty.strikes() + ", " + sanction + ")"));
        // A kick without a session is treated as a join check for admin alerts.
        notifyBlocked(scan, sanction, currentConfig, session == null || session.joinCheck());
        player.kick(detectionMessage(modName, sanction, penalty.strikes()),
                PlayerKickEvent.Cause.PLUGIN);
    }

    /**
     * Returns the sanction text. Without a ban it is the kick text; with one, a profile ban is
     * added with the default reason plus the primary mod, expiring never or after the duration
     * from now. Any runtime failure is logged and reported with the save-failed text, which
     * kickDetectedKnown compares against.
     */
    private String applyPenalty(Player player, PenaltyDecision penalty, String primaryMod,
                                PluginLanguage selectedLanguage) {
        if (!penalty.shouldBan()) {
            return language.text(TextCatalog.Key.SANCTION_ACTION_KICK);
        }
        String reason = language.text(TextCatalog.Key.BAN_REASON_DEFAULT) + " " + primaryMod;
        try {
            ProfileBanList bans = Bukkit.getBanList(BanListType.PROFILE);
            Date expiration = penalty.permanent() ? null
                    : Date.from(Instant.now().plus(penalty.duration()));
            bans.addBan(Bukkit.createPlayerProfile(player.getUniqueId(), player.getName()),
                    reason, expiration, "ClientModGate");
            return penalty.permanent()
                    ? language.text(TextCatalog.Key.SANCTION_ACTION_PERMANENT_BAN)
                    : language.text(TextCatalog.Key.SANCTION_ACTION_REMAINING, Map.of(
                    "time", BanTimeFormatter.remaining(penalty.duration(), selectedLanguage)));
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not save the ban for "
                    + player.getName() + ": " + exception.getMessage());
            return language.text(TextCatalog.Key.SANCTION_ACTION_SAVE_FAILED);
        }
    }

    private Component detectionMessage(String modName, String sanction, int strikes) {
        return render(language.text(TextCatalog.Key.PUBLIC_KICK_DETECTED), Map.of(
                "mod", modName,
                "sanction", sanction,
                "strikes", Integer.toString(strikes)));
    }

    /**
     * After the last batch, any blocked detection goes to the kick path. Otherwise the scan
     * completes with the full signature count and the audit type is chosen: clean join, clean
     * forced check, or mods detected but allowed.
     */
    private void completeCheck(Player player, ProbeSession session) {
        List<DetectedMod> detected = session.detectedMods();
        if (detected.stream().anyMatch(DetectedMod::blocked)) {
            kickDetectedKnown(player, session, detected, "mod rule match");
            return;
        }
        ScanResult result = scanStore.complete(player, detected, session.signaturesCount());
        AuditType completedType = detected.isEmpty()
                ? session.joinCheck() ? AuditType.PLAYER_JOINED : AuditType.PLAYER_CHECK_COMPLETED
                : AuditType.MOD_DETECTED;
        plugin.recordAudit(completedType, null, player.getUniqueId(), player.getName(),
                detected.isEmpty()
                        ? language.text(TextCatalog.Key.SCAN_COMPLETE_CLEAR,
                        Map.of("player", player.getName()))
                        : language.text(TextCatalog.Key.SCAN_COMPLETE_DETECTED, Map.of(
                        "player", player.getName(),
                        "mods", modNames(detected))));
        notifyCompleted(result, session.joinCheck(), session.config());
        finishAllowed(player, session);
    }

    /**
     * Only join checks with notifications enabled are announced, filtered by the clean-join and
     * detection toggles. Detections that are neither monitored nor blocking produce no alert.
     */
    private void notifyCompleted(ScanResult result, boolean joinCheck, GateConfig snapshot) {
        if (!joinCheck || !snapshot.adminNotificationsEnabled()) {
            return;
        }
        boolean hasDetections = !result.detectedMods().isEmpty();
        if ((!hasDetections && !snapshot.adminNotifyCleanJoins())
                || (hasDetections && !snapshot.adminNotifyDetections())) {
            return;
        }
        // Detections that are neither monitored nor blocking are not broadcast.
        if (hasDetections && result.detectedMods().stream()
                .noneMatch(detected -> detected.monitored() || detected.policy().blocks())) {
            return;
        }
        TextCatalog.Key key = hasDetections
                ? TextCatalog.Key.ALERT_JOIN_DETECTED
                : TextCatalog.Key.ALERT_JOIN_CLEAR;
        notifyAdministrators(language.text(key, Map.of(
                "player", result.playerName(),
                "loader", loaderName(result, snapshot),
                "mods", modNames(result.detectedMods()))), result.uuid());
    }

    /**
     * Blocked alerts need notifications and the detection toggle on, and a join check or a kick
     * without a session.
     */
    private void notifyBlocked(ScanResult result, String sanction, GateConfig snapshot,
                               boolean joinCheck) {
        if (!joinCheck || !snapshot.adminNotificationsEnabled()
                || !snapshot.adminNotifyDetections()) {
            return;
        }
        notifyAdministrators(language.text(TextCatalog.Key.ALERT_BLOCKED, Map.of(
                "player", result.playerName(),
                "loader", loaderName(result, snapshot),
                "mods", modNames(result.detectedMods()),
                "sanction", sanction)), result.uuid());
    }

    /**
     * Reads the live config rather than the session snapshot.
     */
    private void notifyCheckFailed(ScanResult result, boolean joinCheck) {
        GateConfig snapshot = config();
        if (!joinCheck || !snapshot.adminNotificationsEnabled()
                || !snapshot.adminNotifyDetections()) {
            return;
        }
        notifyAdministrators(language.text(TextCatalog.Key.ALERT_CHECK_FAILED, Map.of(
                "player", result.playerName(),
                "reason", language.text(result.failureReason()))), result.uuid());
    }

    /**
     * The console gets the plain alert. Players with the alerts permission get it too, and those
     * who also hold admin or scan get a version that runs the player report command on click, with
     * a hover hint.
     */
    private void notifyAdministrators(String message, UUID playerId) {
        Component plain = SmallCapsText.render(AdminAlertStyle.format(message));
        Component clickable = plain
                .clickEvent(ClickEvent.runCommand("/cmg player " + playerId))
                .hoverEvent(HoverEvent.showText(SmallCapsText.render(
                        Component.text(language.text(TextCatalog.Key.ALERT_CLICK_VIEW),
                                NamedTextColor.GOLD))));
        Bukkit.getConsoleSender().sendMessage(plain);
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("clientmodgate.alerts")) {
                boolean canOpenReport = online.hasPermission("clientmodgate.admin")
                        || online.hasPermission("clientmodgate.scan");
                online.sendMessage(canOpenReport ? clickable : plain);
            }
        }
    }

    /**
     * Hides the loader type unless the config allows showing it.
     */
    private String loaderName(ScanResult result, GateConfig snapshot) {
        return snapshot.adminShowLoader()
                ? result.loader().type().displayName()
                : language.text(TextCatalog.Key.LOADER_HIDDEN);
    }

    /**
     * Distinct display names sorted case-insensitively; an empty list renders as the "none" text.
     */
    private String modNames(Collection<DetectedMod> detectedMods) {
        String joined = detectedMods.stream()
                .map(DetectedMod::displayName)
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.joining(", "));
        return joined.isEmpty() ? language.text(TextCatalog.Key.COMMON_NONE) : joined;
    }

    private void finishAllowed(Player player, ProbeSession session) {
        // Read before finishSession so the announcement decision does not depend on session
        // teardown.
        boolean announce = session.joinCheck() && session.config().announceVerifiedJoin();
        finishSession(player, session);
        // Clears the verification action bar shown when the check started.
        player.sendActionBar(Component.empty());
        if (announce) {
            Bukkit.broadcast(render(language.text(TextCatalog.Key.PUBLIC_VERIFIED_JOIN),
                    Map.of("player", player.getName())));
        }
        debug("Client check completed for " + player.getName());
    }

    /**
     * Marks the connection bypassed and drops pending network detections so no kick follows,
     * records the scan as bypassed and ends the session.
     */
    private void bypass(Player player, ProbeSession session) {
        ConnectionKey connection = session.connectionKey();
        if (connection != null) {
            bypassedConnections.add(connection);
            pendingDetections.remove(connection);
            networkFlaggedConnections.remove(connection);
        }
        scanStore.bypass(player.getUniqueId(), player.getName(), session.checkedCount());
        finishSession(player, session);
        player.sendActionBar(Component.empty());
        debug("Client check bypassed for " + player.getName());
    }

    /**
     * Removes the session only if it is still the registered one, marks it finished so late
     * responses and timeouts are rejected, cancels the timeout, puts back the real block and lifts
     * the quarantine.
     */
    private void finishSession(Player player, ProbeSession session) {
        sessions.remove(session.uuid(), session);
        session.finish();
        cancel(session.timeoutTask());
        restoreFakeBlock(player, session.expectedWorldId(), session.expectedPosition());
        quarantineService.release(player, QUARANTINE_REASON);
    }

    /**
     * Used when the player went offline mid-check: the scan fails as unavailable and all state for
     * the session's connection is dropped, since that connection is no longer usable.
     */
    private void abandonSession(ProbeSession session) {
        sessions.remove(session.uuid(), session);
        session.finish();
        cancel(session.timeoutTask());
        Player player = session.playerIdentity();
        scanStore.fail(session.uuid(), player.getName(),
                TextCatalog.Key.SCAN_REASON_UNAVAILABLE.id(), session.checkedCount());
        quarantineService.release(player, QUARANTINE_REASON);
        ConnectionKey connection = session.connectionKey();
        if (connection != null) {
            clearConnection(connection);
            retireObservation(connection);
        }
    }

    /**
     * Ends a session displaced by a newer login for the same UUID; the fake block is restored only
     * if the old Player object is still online, and the old connection's state is cleared.
     */
    private void retireReplacedSession(ProbeSession session) {
        session.finish();
        cancel(session.timeoutTask());
        Player oldPlayer = session.playerIdentity();
        scanStore.fail(session.uuid(), oldPlayer.getName(),
                TextCatalog.Key.SCAN_REASON_REPLACED.id(), session.checkedCount());
        if (oldPlayer.isOnline()) {
            restoreFakeBlock(oldPlayer, session.expectedWorldId(), session.expectedPosition());
        }
        quarantineService.release(oldPlayer, QUARANTINE_REASON);
        ConnectionKey connection = session.connectionKey();
        if (connection != null) {
            clearConnection(connection);
            retireObservation(connection);
        }
    }

    /**
     * Sends the server's real block, and for tile entities its real tile data, over the fake sign.
     * Nothing is sent when no attempt is recorded, the player is offline, or the player is now in
     * another world, since the position refers to the recorded world.
     */
    private void restoreFakeBlock(Player player, UUID worldId, Vector3i position) {
        if (worldId == null || position == null || !player.isOnline()
                || !player.getWorld().getUID().equals(worldId)) {
            return;
        }
        World world = Bukkit.getWorld(worldId);
        if (world == null) {
            return;
        }
        Location location = new Location(world, position.x, position.y, position.z);
        BlockState state = world.getBlockAt(location).getState();
        player.sendBlockChange(location, state.getBlockData());
        if (state instanceof TileState) {
            player.sendBlockUpdate(location, (TileState) state);
        }
    }

    /**
     * Tries offsets from a rotating start index. The Y below the feet is mirrored upward if it
     * reaches max height, then clamped to the world's build range. The first candidate that is not
     * a tile entity is used, so the fake sign does not replace a real block entity; if every
     * candidate is one, the first candidate is used. Example: feet at y=-62 in a world with
     * minimum -64 gives -66, clamped to -64.
     */
    private Vector3i nextPosition(ProbeSession session, Location base, World world) {
        int attempt = session.nextPositionSequence();
        Vector3i fallback = null;
        for (int index = 0; index < POSITION_OFFSETS.length; index++) {
            int[] offset = POSITION_OFFSETS[Math.floorMod(attempt + index, POSITION_OFFSETS.length)];
            int desiredY = base.getBlockY() + offset[1];
            if (desiredY >= world.getMaxHeight()) {
                desiredY = base.getBlockY() - offset[1];
            }
            desiredY = Math.max(world.getMinHeight(), Math.min(world.getMaxHeight() - 1, desiredY));
            Vector3i candidate = new Vector3i(base.getBlockX() + offset[0],
                    desiredY,
                    base.getBlockZ() + offset[2]);
            if (fallback == null) {
                fallback = candidate;
            }
            BlockState existing = world.getBlockAt(candidate.x, candidate.y, candidate.z).getState();
            if (!(existing instanceof TileState)) {
                return candidate;
            }
        }
        return fallback;
    }

    /**
     * Substitutes each <key> placeholder with an escaped value before MiniMessage parsing, so a
     * player or mod name cannot add tags. Example: a name "<red>x" is inserted as "\<red>x" and
     * renders literally.
     */
    private Component render(String template, Map<String, String> replacements) {
        String value = template;
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            value = value.replace("<" + replacement.getKey() + ">",
                    escapeMiniMessage(replacement.getValue()));
        }
        return SmallCapsText.render(miniMessage.deserialize(value));
    }

    /**
     * Clears the sign bit of a random long, writes it in base 36, left-pads with zeros and keeps
     * the last eight characters after "mg". Example: value 35 gives "z", padded to "0000000z", so
     * the token is "mg0000000z".
     */
    private String fallbackToken() {
        long value = random.nextLong() & Long.MAX_VALUE;
        String encoded = Long.toString(value, 36);
        String padded = "00000000" + encoded;
        return "mg" + padded.substring(padded.length() - 8);
    }

    static String escapeMiniMessage(String value) {
        // Backslashes are escaped first so the backslashes added for "<" are not doubled.
        return value.replace("\\", "\\\\").replace("<", "\\<");
    }

    /**
     * Cached lookup only; it never resolves a new key.
     */
    private ConnectionKey connectionKey(Player player) {
        return playerConnections.get(player);
    }

    /**
     * Returns the cached key or resolves it through PacketEvents, or null when no user or UUID is
     * available. The key is activated either way, but whether it is the latest is not checked
     * here.
     */
    private ConnectionKey registerPlayerConnection(Player player) {
        ConnectionKey existing = playerConnections.get(player);
        if (existing != null) {
            activateConnection(existing);
            return existing;
        }
        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
        ConnectionKey resolved = connectionKey(user);
        if (resolved != null) {
            playerConnections.put(player, resolved);
            activateConnection(resolved);
        }
        return resolved;
    }

    /**
     * Gives each connection a sequence number once, then atomically makes it the latest for its
     * UUID if none is recorded or it is newer. Returns whether it is now the latest. Example: old
     * A has 5 and new B has 6; B's call takes over and clears the UUID's stored observation, and
     * A's later packets return false and are ignored. A current connection with no sequence counts
     * as oldest.
     */
    private boolean activateConnection(ConnectionKey connection) {
        long sequence = connectionSequences.computeIfAbsent(connection,
                ignored -> connectionSequence.incrementAndGet());
        AtomicReference<ConnectionKey> replaced = new AtomicReference<>();
        latestConnections.compute(connection.uuid(), (uuid, current) -> {
            if (current == null || current.equals(connection)) {
                return connection;
            }
            long currentSequence = connectionSequences.getOrDefault(current, Long.MIN_VALUE);
            if (sequence > currentSequence) {
                replaced.set(current);
                return connection;
            }
            return current;
        });
        boolean latest = connection.equals(latestConnections.get(connection.uuid()));
        if (latest && replaced.get() != null) {
            // A newer connection took over this player; drop what the older one observed.
            scanStore.clearObservation(connection.uuid());
        }
        return latest;
    }

    /**
     * Clears the stored observation only if this connection is still the latest, so an old
     * connection disconnecting does not wipe a newer one's data.
     */
    private void retireObservation(ConnectionKey connection) {
        connectionSequences.remove(connection);
        if (latestConnections.remove(connection.uuid(), connection)) {
            scanStore.clearObservation(connection.uuid());
        }
    }

    /**
     * The token is the channel object, or the User itself when no channel is set; keys compare
     * tokens by identity.
     */
    private static ConnectionKey connectionKey(User user) {
        if (user == null || user.getUUID() == null) {
            return null;
        }
        Object token = user.getChannel() != null ? user.getChannel() : user;
        return new ConnectionKey(user.getUUID(), token);
    }

    /**
     * Drops every per-connection flag and detection, including the penalty guard.
     */
    private void clearConnection(ConnectionKey connection) {
        pendingDetections.remove(connection);
        connectionDetections.remove(connection);
        networkFlaggedConnections.remove(connection);
        penalizedConnections.remove(connection);
        bypassedConnections.remove(connection);
    }

    /**
     * Deferred tasks call this first; the identity comparison stops tasks of a replaced session.
     */
    private boolean isCurrent(ProbeSession session) {
        return active.get() && sessions.get(session.uuid()) == session && !session.isFinished();
    }

    /**
     * Reads the live config on each call.
     */
    private void debug(String message) {
        if (config().debug()) {
            plugin.getLogger().info("[debug] " + logSafe(message));
        }
    }

    /**
     * Replaces control characters with '?' and stops at 1000 characters, keeping each log entry on
     * one line.
     */
    private static String logSafe(String value) {
        StringBuilder safe = new StringBuilder(Math.min(value.length(), 1000));
        for (int index = 0; index < value.length() && safe.length() < 1000; index++) {
            char character = value.charAt(index);
            safe.append(Character.isISOControl(character) ? '?' : character);
        }
        return safe.toString();
    }

    /**
     * Entries from the first collection are put as they are, and a later duplicate id there
     * overwrites the earlier one; entries from the second are combined by id with
     * DetectedMod.merge. Insertion order is kept.
     */
    private static List<DetectedMod> mergeDetected(Collection<DetectedMod> first,
                                                   Collection<DetectedMod> second) {
        Map<String, DetectedMod> merged = new LinkedHashMap<>();
        for (DetectedMod detected : first) {
            merged.put(detected.id(), detected);
        }
        for (DetectedMod detected : second) {
            merged.merge(detected.id(), detected, DetectedMod::merge);
        }
        return List.copyOf(merged.values());
    }

    @SafeVarargs
    static List<DetectedMod> mergeObservedForReport(Collection<DetectedMod>... observations) {
        List<DetectedMod> merged = List.of();
        for (Collection<DetectedMod> group : observations) {
            merged = mergeDetected(merged, Objects.requireNonNull(group, "observations group"));
        }
        return merged;
    }

    /**
     * Builds a lowercase id from the cleaned display name. Example: "Écran Mod!" loses its accent
     * under NFKD, becomes "ecran-mod-" and is trimmed to "ecran-mod". Text with no usable
     * characters becomes "unknown-" plus the name's hash in base 36; an id starting with an
     * underscore gets a "mod-" prefix; the result is cut to 64 characters.
     */
    private String safeModId(String value) {
        String display = safeDisplayName(value);
        String normalized = Normalizer.normalize(display, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]+", "-")
                .replaceAll("^-+|-+$", "");
        if (normalized.isEmpty()) {
            normalized = "unknown-" + Integer.toUnsignedString(display.hashCode(), 36);
        }
        if (!Character.isLetterOrDigit(normalized.charAt(0))) {
            normalized = "mod-" + normalized;
        }
        return normalized.substring(0, Math.min(normalized.length(), 64));
    }

    /**
     * Null or blank input gives the catalog's unknown-mod text; otherwise control characters
     * become '?', length is capped at 160 and the result is trimmed.
     */
    private String safeDisplayName(String value) {
        if (value == null || value.isBlank()) {
            return language.text(TextCatalog.Key.COMMON_UNKNOWN_MOD);
        }
        StringBuilder safe = new StringBuilder(Math.min(value.length(), 160));
        for (int index = 0; index < value.length() && safe.length() < 160; index++) {
            char character = value.charAt(index);
            safe.append(Character.isISOControl(character) ? '?' : character);
        }
        String result = safe.toString().trim();
        return result.isEmpty() ? language.text(TextCatalog.Key.COMMON_UNKNOWN_MOD) : result;
    }

    private static void cancel(BukkitTask task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Immutable accumulation of network detections and their evidence for one connection.
     */
    private record PendingDetection(List<DetectedMod> detectedMods, List<String> evidence) {
        private PendingDetection {
            detectedMods = List.copyOf(detectedMods);
            evidence = List.copyOf(evidence);
        }

        private static PendingDetection single(DetectedMod detectedMod, String evidence) {
            return new PendingDetection(List.of(detectedMod), List.of(evidence));
        }

        private List<String> modNames() {
            return detectedMods.stream()
                    .map(DetectedMod::displayName)
                    .distinct()
                    .toList();
        }

        /**
         * Evidence keeps first-seen order without repeats, mods are combined by id, and both lists
         * are capped at 32 entries.
         */
        private PendingDetection merge(PendingDetection other) {
            List<String> reasons = new ArrayList<>(this.evidence);
            for (String reason : other.evidence) {
                if (!reasons.contains(reason)) {
                    reasons.add(reason);
                }
            }
            return new PendingDetection(
                    ProbeService.mergeDetected(detectedMods, other.detectedMods).stream().limit(32).toList(),
                    reasons.stream().limit(32).toList());
        }
    }

    /**
     * Identifies one network connection: the UUID plus the token compared by identity, so two
     * connections of one player never compare equal even if their token objects are equal by
     * value. hashCode uses identityHashCode to stay consistent with equals.
     */
    private static final class ConnectionKey {
        private final UUID uuid;
        private final Object token;

        private ConnectionKey(UUID uuid, Object token) {
            this.uuid = uuid;
            this.token = token;
        }

        private UUID uuid() {
            return uuid;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ConnectionKey key
                    && uuid.equals(key.uuid)
                    && token == key.token;
        }

        @Override
        public int hashCode() {
            return 31 * uuid.hashCode() + System.identityHashCode(token);
        }
    }

    /**
     * Mutable probe state for one player, guarded by the session's own monitor; final fields are
     * read without locking. cursor is the next signature to send, validatedCount the number
     * confirmed by completed batches.
     */
    private static final class ProbeSession {
        private final UUID uuid;
        private final Player playerIdentity;
        private ConnectionKey connectionKey;
        private final GateConfig config;
        private final List<ProbeSignature> signatures;
        private final Map<String, DetectedMod> detectedMods = new LinkedHashMap<>();
        private final boolean joinCheck;
        private int cursor;
        private int validatedCount;
        private int batchNumber;
        private int retryCount;
        private int positionSequence;
        private List<ProbeGroup> currentGroups;
        private UUID expectedWorldId;
        private Vector3i expectedPosition;
        private boolean awaiting;
        private boolean finished;
        private BukkitTask timeoutTask;

        private ProbeSession(UUID uuid, Player playerIdentity, ConnectionKey connectionKey,
                             GateConfig config, List<ProbeSignature> signatures, boolean joinCheck) {
            this.uuid = uuid;
            this.playerIdentity = playerIdentity;
            this.connectionKey = connectionKey;
            this.config = config;
            this.signatures = List.copyOf(signatures);
            this.joinCheck = joinCheck;
        }

        /**
         * Takes up to PROBES_PER_PANEL signatures from cursor and splits them into groups of at
         * most MAX_PROBES, each probe with its own fresh token and each group with a fresh token
         * wrapped in tildes. The cursor moves ahead at once, but validatedCount only on
         * completeBatch, so a batch in flight is not counted as checked.
         */
        private synchronized List<ProbeGroup> prepareNextBatch(Supplier<String> fallbackSupplier) {
            if (currentGroups != null) {
                return currentGroups;
            }
            if (cursor >= signatures.size()) {
                return null;
            }
            int end = Math.min(cursor + SignPayloadFactory.PROBES_PER_PANEL, signatures.size());
            List<ProbeGroup> prepared = new ArrayList<>(SignPayloadFactory.SIGN_LINES);
            for (int groupStart = cursor; groupStart < end; groupStart += ProbeGroup.MAX_PROBES) {
                int groupEnd = Math.min(groupStart + ProbeGroup.MAX_PROBES, end);
                List<ProbeLine> probes = new ArrayList<>(groupEnd - groupStart);
                for (int i = groupStart; i < groupEnd; i++) {
                    probes.add(new ProbeLine(signatures.get(i), fallbackSupplier.get()));
                }
                prepared.add(new ProbeGroup(probes, "~" + fallbackSupplier.get() + "~"));
            }
            cursor = end;
            currentGroups = List.copyOf(prepared);
            return currentGroups;
        }

        /**
         * The first connection bound wins; a session created without a key binds on its first
         * send.
         */
        private synchronized boolean bindConnection(ConnectionKey connection) {
            if (connectionKey == null) {
                connectionKey = connection;
                return true;
            }
            return connectionKey.equals(connection);
        }

        /**
         * Marks a new attempt as awaiting a response at this world and position.
         */
        private synchronized void beginAttempt(UUID worldId, Vector3i position) {
            expectedWorldId = worldId;
            expectedPosition = position;
            awaiting = true;
        }

        /**
         * One-shot claim: it succeeds only once per attempt and only for the awaited position.
         */
        private synchronized boolean claimResponse(Vector3i position) {
            if (finished || !awaiting || !position.equals(expectedPosition)) {
                return false;
            }
            awaiting = false;
            return true;
        }

        private synchronized boolean claimTimeout(Vector3i position) {
            return claimResponse(position);
        }

        private synchronized boolean isAwaiting(Vector3i position) {
            return !finished && awaiting && position.equals(expectedPosition);
        }

        /**
         * Ends a batch: checked count catches up with the cursor, the retry count resets and the
         * attempt position is cleared.
         */
        private synchronized void completeBatch() {
            validatedCount = cursor;
            currentGroups = null;
            retryCount = 0;
            batchNumber++;
            expectedWorldId = null;
            expectedPosition = null;
        }

        private synchronized void detect(DetectedMod detectedMod) {
            detectedMods.merge(detectedMod.id(), detectedMod, DetectedMod::merge);
        }

        private synchronized Optional<DetectedMod> detectedMod(String modId) {
            return Optional.ofNullable(detectedMods.get(modId));
        }

        private synchronized List<DetectedMod> detectedMods() {
            return List.copyOf(detectedMods.values());
        }

        /**
         * validatedCount equals the cursor at the last completed batch; the cap keeps it within
         * the signature count.
         */
        private synchronized int checkedCount() {
            return Math.min(validatedCount, signatures.size());
        }

        private int signaturesCount() {
            return signatures.size();
        }

        private synchronized void incrementRetry() {
            retryCount++;
        }

        /**
         * Post-increment, so the first attempt uses 0 and each later call returns the next number.
         */
        private synchronized int nextPositionSequence() {
            return positionSequence++;
        }

        /**
         * Clearing awaiting makes any late response or timeout fail its claim.
         */
        private synchronized void finish() {
            finished = true;
            awaiting = false;
        }

        private synchronized boolean isFinished() {
            return finished;
        }

        private synchronized List<ProbeGroup> currentGroups() {
            return currentGroups;
        }

        private synchronized Vector3i expectedPosition() {
            return expectedPosition;
        }

        private synchronized UUID expectedWorldId() {
            return expectedWorldId;
        }

        private synchronized int retryCount() {
            return retryCount;
        }

        private synchronized BukkitTask timeoutTask() {
            return timeoutTask;
        }

        private synchronized void timeoutTask(BukkitTask task) {
            timeoutTask = task;
        }

        private synchronized int batchNumber() {
            return batchNumber;
        }

        private UUID uuid() {
            return uuid;
        }

        private boolean belongsTo(Player player) {
            // Identity comparison; a reconnect yields a different Player object, so an old session
            // never matches it.
            return playerIdentity == player;
        }

        private Player playerIdentity() {
            return playerIdentity;
        }

        private synchronized ConnectionKey connectionKey() {
            return connectionKey;
        }

        private GateConfig config() {
            return config;
        }

        private boolean joinCheck() {
            return joinCheck;
        }
    }
}
