/*
 * Keeps per-player, per-mod strike counters in strikes.yml inside the plugin data folder; the file
 * is loaded once in the constructor and rewritten after every record or reset. Detected mod names
 * are folded into canonical keys by canonicalize, de-duplicated, and passed to recordCanonical,
 * which raises each counter up to a cap of 6, optionally restarts it after a reset window, and
 * reports the mod with the highest count. The read methods (summary, findPlayer, knownPlayers,
 * details) only query the in-memory configuration, so they see new strikes even when saving to
 * disk failed.
 */
package fr.valrirex.clientmodgate.penalty;

import fr.valrirex.clientmodgate.ClientModGatePlugin;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Stores strike counts per player and mod signature.
 */
public final class StrikeStore {
    private final ClientModGatePlugin plugin;
    private final File file;
    /**
     * In-memory copy of strikes.yml that every method reads and writes; save() only flushes it to
     * the file.
     */
    private final YamlConfiguration data;

    public StrikeStore(ClientModGatePlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "strikes.yml");
        // A missing file loads as an empty configuration, so the first recorded strike creates the
        // players section.
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Duration.ZERO makes detectionHistoryExpired return false, so counts from this overload never
     * restart.
     */
    public StrikeResult record(Player player, Collection<String> detectedMods) {
        return record(player, detectedMods, Duration.ZERO);
    }

    public StrikeResult record(Player player, Collection<String> detectedMods, Duration resetAfter) {
        // Insertion order is kept, and names that map to the same key count once; for example
        // "Meteor" and "Baritone" both become meteor-baritone, and the first display name wins.
        Map<String, CanonicalMod> canonicalMods = new LinkedHashMap<>();
        for (String detectedMod : detectedMods) {
            CanonicalMod canonical = canonicalize(detectedMod);
            canonicalMods.putIfAbsent(canonical.key(), canonical);
        }

        // Empty input still records a strike under the synthetic unknown key, so recordCanonical
        // always gets at least one mod and its primary is never left null.
        if (canonicalMods.isEmpty()) {
            canonicalMods.put("unknown", new CanonicalMod("unknown", "Unknown modification"));
        }

        return recordCanonical(player.getUniqueId(), player.getName(), canonicalMods, resetAfter);
    }

    public StrikeResult recordExact(UUID uuid, String playerName, Map<String, String> detectedMods) {
        return recordExact(uuid, playerName, detectedMods, Duration.ZERO);
    }

    public StrikeResult recordExact(UUID uuid, String playerName, Map<String, String> detectedMods, Duration resetAfter) {
        Map<String, CanonicalMod> canonicalMods = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : detectedMods.entrySet()) {
            // Only the map values are canonicalized; the map keys are ignored.
            CanonicalMod canonical = canonicalize(entry.getValue());
            if (!canonical.key().isBlank()) {
                canonicalMods.putIfAbsent(canonical.key(), canonical);
            }
        }

        if (canonicalMods.isEmpty()) {
            canonicalMods.put("unknown", new CanonicalMod("unknown", "Unknown modification"));
        }

        return recordCanonical(uuid, playerName, canonicalMods, resetAfter);
    }

    private StrikeResult recordCanonical(
            UUID uuid,
            String playerName,
            Map<String, CanonicalMod> canonicalMods,
            Duration resetAfter
    ) {
        // A null window throws here, before anything is written.
        Duration safeResetAfter = Objects.requireNonNull(resetAfter, "resetAfter");
        // One timestamp is shared by every mod in this call, so they all get the same
        // last-detected value.
        Instant detectedAt = Instant.now();
        String playerPath = "players." + uuid;
        // Overwritten on every strike, so the stored name follows the player's latest name.
        data.set(playerPath + ".name", playerName);

        CanonicalMod primary = null;
        int highestCount = 0;
        for (CanonicalMod mod : canonicalMods.values()) {
            String modPath = playerPath + ".mods." + mod.key();
            // Negative stored counts are clamped to 0.
            int previous = Math.max(0, data.getInt(modPath + ".count", 0));
            // With a 7-day window, a mod last seen 8 days ago at count 4 restarts here and ends
            // this call at 1.
            if (detectionHistoryExpired(data.getString(modPath + ".last-detected", ""), safeResetAfter, detectedAt)) {
                previous = 0;
            }
            // Counts saturate at 6: 5 becomes 6, and 6 stays 6.
            int count = previous >= 6 ? 6 : previous + 1;
            data.set(modPath + ".display-name", mod.displayName());
            data.set(modPath + ".count", count);
            data.set(modPath + ".last-detected", detectedAt.toString());
            // The strict comparison means ties keep the earliest mod in insertion order as the
            // primary.
            if (count > highestCount) {
                highestCount = count;
                primary = mod;
            }
        }
        // Saved once after every mod of the call has been updated.
        save();
        return new StrikeResult(primary.displayName(), highestCount);
    }

    /**
     * Returns true only when resetAfter is positive and the stored instant plus resetAfter is not
     * after now, so reaching the boundary exactly counts as expired: stored 10:00, window 1h, now
     * 11:00 gives expired. Null, blank or unparseable timestamps never expire.
     */
    static boolean detectionHistoryExpired(String storedInstant, Duration resetAfter, Instant now) {
        Objects.requireNonNull(resetAfter, "resetAfter");
        Objects.requireNonNull(now, "now");
        if (resetAfter.isZero() || resetAfter.isNegative() || storedInstant == null || storedInstant.isBlank()) {
            return false;
        }
        try {
            return !Instant.parse(storedInstant).plus(resetAfter).isAfter(now);
        } catch (DateTimeException exception) {
            // An unparseable timestamp never expires the record.
            return false;
        }
    }

    public String summary(Player player) {
        return summary(player.getUniqueId());
    }

    public String summary(UUID uuid) {
        ConfigurationSection mods = data.getConfigurationSection("players." + uuid + ".mods");
        if (mods == null || mods.getKeys(false).isEmpty()) {
            return "no recorded detection";
        }

        // Builds "name=count" entries, sorts them by plain case-sensitive string order and joins
        // them with ", ", for example "Freecam=2, Wurst Client=1".
        return mods.getKeys(false).stream()
                .map(key -> mods.getString(key + ".display-name", key) + "=" + mods.getInt(key + ".count", 0))
                .sorted()
                .reduce((left, right) -> left + ", " + right)
                .orElse("no recorded detection");
    }

    public void reset(Player player) {
        reset(player.getUniqueId());
    }

    public void reset(UUID uuid) {
        // Nulling the path removes the whole player subtree, name included, so the player also
        // drops out of findPlayer and knownPlayers.
        data.set("players." + uuid, null);
        save();
    }

    /**
     * Input that parses as a UUID but has no stored name falls through to name matching. Name
     * matching ignores case and returns the first match in section key order.
     */
    public Optional<StoredPlayer> findPlayer(String input) {
        try {
            UUID uuid = UUID.fromString(input);
            String name = data.getString("players." + uuid + ".name");
            if (name != null) {
                return Optional.of(new StoredPlayer(uuid, name));
            }
        } catch (IllegalArgumentException ignored) {
            // Fall back to recorded player-name matching below.
        }

        ConfigurationSection players = data.getConfigurationSection("players");
        if (players == null) {
            return Optional.empty();
        }
        for (String rawUuid : players.getKeys(false)) {
            String name = players.getString(rawUuid + ".name");
            if (name != null && name.equalsIgnoreCase(input)) {
                try {
                    return Optional.of(new StoredPlayer(UUID.fromString(rawUuid), name));
                } catch (IllegalArgumentException ignored) {
                    // Skip malformed historical entries.
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Returns every player with a persisted sanction record, ordered by name.
     */
    public List<StoredPlayer> knownPlayers() {
        ConfigurationSection players = data.getConfigurationSection("players");
        if (players == null) {
            return List.of();
        }
        List<StoredPlayer> result = new ArrayList<>();
        for (String rawUuid : players.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(rawUuid);
                // Falls back to the UUID string when no name is stored.
                String name = players.getString(rawUuid + ".name", rawUuid);
                result.add(new StoredPlayer(uuid, name));
            } catch (IllegalArgumentException ignored) {
                // Skip malformed historical entries.
            }
        }
        result.sort(Comparator.comparing(StoredPlayer::name, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(result);
    }

    /**
     * Empty when either the name or the mods section is missing. Counts are clamped to at least 0,
     * and missing timestamps become an empty string.
     */
    public Optional<PlayerSanctions> details(UUID uuid) {
        String playerPath = "players." + uuid;
        String name = data.getString(playerPath + ".name");
        ConfigurationSection mods = data.getConfigurationSection(playerPath + ".mods");
        if (name == null || mods == null) {
            return Optional.empty();
        }

        List<ModStrike> strikes = new ArrayList<>();
        for (String key : mods.getKeys(false)) {
            strikes.add(new ModStrike(
                    key,
                    mods.getString(key + ".display-name", key),
                    Math.max(0, mods.getInt(key + ".count", 0)),
                    mods.getString(key + ".last-detected", "")
            ));
        }
        strikes.sort(Comparator.comparing(ModStrike::displayName, String.CASE_INSENSITIVE_ORDER));
        return Optional.of(new PlayerSanctions(uuid, name, strikes));
    }

    private void save() {
        // If the folder cannot be created, the save is skipped but the in-memory data is kept, so
        // the next save tries again.
        if (!plugin.getDataFolder().isDirectory() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create the ClientModGate data directory.");
            return;
        }
        try {
            data.save(file);
        } catch (IOException exception) {
            // IO failures are logged, not thrown, so callers still receive their strike result.
            plugin.getLogger().warning("Could not save strikes.yml: " + exception.getMessage());
        }
    }

    /**
     * Strips accents by decomposing to NFD and dropping combining marks, then lower-cases with
     * Locale.ROOT. Known families are matched by substring in the order listed, so a name
     * containing both "wurst" and "fabric" maps to wurst. Otherwise the key becomes a slug, for
     * example "Mod Menü!" becomes "mod-menu". A name with no letters or digits gets the key
     * unknown but keeps its own display name.
     */
    static CanonicalMod canonicalize(String displayName) {
        String normalized = Normalizer.normalize(displayName, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
        if (normalized.contains("wurst")) {
            return new CanonicalMod("wurst", "Wurst Client");
        }
        if (normalized.contains("fabric")) {
            return new CanonicalMod("fabric", "Fabric API");
        }
        if (normalized.contains("meteor") || normalized.contains("baritone")) {
            return new CanonicalMod("meteor-baritone", "Meteor Client / Baritone");
        }
        if (normalized.contains("liquidbounce")) {
            return new CanonicalMod("liquidbounce", "LiquidBounce");
        }
        // Both words may appear anywhere, in any order.
        if (normalized.contains("advanced") && normalized.contains("xray")) {
            return new CanonicalMod("advanced-xray", "Advanced XRay");
        }
        if (normalized.contains("xtoxray")) {
            return new CanonicalMod("xtoxray", "XtoXray");
        }
        if (normalized.contains("freecam")) {
            return new CanonicalMod("freecam", "Freecam");
        }
        if (normalized.contains("fdp")) {
            return new CanonicalMod("fdpclient", "FDPClient");
        }
        if (normalized.contains("aoba")) {
            return new CanonicalMod("aoba", "Aoba Client");
        }

        String key = normalized
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-+|-+$)", "");
        return new CanonicalMod(key.isEmpty() ? "unknown" : key, displayName);
    }

    /**
     * primaryMod is the display name of the mod with the highest new count; strikeCount is that
     * count, from 1 to 6.
     */
    public record StrikeResult(String primaryMod, int strikeCount) {
    }

    public record StoredPlayer(UUID uuid, String name) {
    }

    public record PlayerSanctions(UUID uuid, String name, List<ModStrike> strikes) {
        public PlayerSanctions {
            // The copy makes strikes unmodifiable and rejects null elements.
            strikes = List.copyOf(strikes);
        }
    }

    public record ModStrike(String id, String displayName, int count, String lastDetected) {
    }

    /**
     * key is the storage path segment under mods, and displayName is the text that summaries show.
     */
    record CanonicalMod(String key, String displayName) {
    }
}
