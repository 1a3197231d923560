package fr.valrirex.clientmodgate.penalty;

import io.papermc.paper.ban.BanListType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.BanEntry;
import org.bukkit.Bukkit;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.profile.PlayerProfile;

/**
 * Reads and lifts the bans ClientModGate put on the server's profile ban list, and clears strikes.
 * Only entries whose source is ClientModGate count, so bans given by other means are left to the
 * server's own commands.
 */
public final class SanctionService {
    /** The source ProbeService writes on every ban it adds. */
    static final String BAN_SOURCE = "ClientModGate";

    private final StrikeStore strikeStore;

    public SanctionService(StrikeStore strikeStore) {
        this.strikeStore = Objects.requireNonNull(strikeStore, "strikeStore");
    }

    /**
     * An expired entry can stay in the list until the server drops it, so it counts as no ban.
     */
    public Optional<BanInfo> activeBan(UUID uuid) {
        return findActiveBan(uuid);
    }

    /** Shared with BanCountdownListener, which has no service instance. */
    static Optional<BanInfo> findActiveBan(UUID uuid) {
        Objects.requireNonNull(uuid, "uuid");
        // Looked up directly: callers ask once per listed player, so a walk of the list each time
        // would cost the list's size per row.
        return Optional.ofNullable(banList().getBanEntry(Bukkit.createPlayerProfile(uuid)))
                .filter(entry -> BAN_SOURCE.equals(entry.getSource()) && active(entry, Instant.now()))
                .map(entry -> new BanInfo(
                        Objects.requireNonNullElse(entry.getReason(), ""),
                        entry.getExpiration() == null ? null : entry.getExpiration().toInstant(),
                        entry.getExpiration() == null));
    }

    /**
     * One entry per banned player; a profile without a name is listed under its UUID text.
     */
    public List<StoredBan> knownBans() {
        Instant now = Instant.now();
        Map<UUID, StoredBan> bans = new LinkedHashMap<>();
        for (BanEntry<PlayerProfile> entry : ownBans(banList())) {
            PlayerProfile profile = entry.getBanTarget();
            if (profile.getUniqueId() != null && active(entry, now)) {
                String name = profile.getName() == null ? profile.getUniqueId().toString() : profile.getName();
                bans.putIfAbsent(profile.getUniqueId(), new StoredBan(profile.getUniqueId(), name));
            }
        }
        return List.copyOf(bans.values());
    }

    /**
     * Returns true only when an active ban was lifted. Expired ClientModGate entries for the same
     * player are removed as well, but do not count as a change.
     */
    public boolean unban(UUID uuid) {
        Objects.requireNonNull(uuid, "uuid");
        ProfileBanList bans = banList();
        Instant now = Instant.now();
        boolean removed = false;
        for (BanEntry<PlayerProfile> entry : ownBans(bans)) {
            if (uuid.equals(entry.getBanTarget().getUniqueId())) {
                removed |= active(entry, now);
                bans.pardon(entry.getBanTarget());
            }
        }
        return removed;
    }

    public void resetStrikes(UUID uuid) {
        strikeStore.reset(Objects.requireNonNull(uuid, "uuid"));
    }

    public void clearAll(UUID uuid) {
        unban(uuid);
        resetStrikes(uuid);
    }

    private static ProfileBanList banList() {
        return Bukkit.getBanList(BanListType.PROFILE);
    }

    /** A copy, so entries can be pardoned while walking it. */
    private static List<BanEntry<PlayerProfile>> ownBans(ProfileBanList bans) {
        List<BanEntry<PlayerProfile>> own = new ArrayList<>();
        for (BanEntry<PlayerProfile> entry : bans.getEntries()) {
            if (BAN_SOURCE.equals(entry.getSource()) && entry.getBanTarget() != null) {
                own.add(entry);
            }
        }
        return own;
    }

    /** A ban without an expiration is permanent. */
    private static boolean active(BanEntry<PlayerProfile> entry, Instant now) {
        return entry.getExpiration() == null || entry.getExpiration().toInstant().isAfter(now);
    }

    public record StoredBan(UUID uuid, String name) {
        public StoredBan {
            Objects.requireNonNull(uuid, "uuid");
            Objects.requireNonNull(name, "name");
        }
    }

    /**
     * The expiration is null for a permanent ban; the reason is empty when the entry has none.
     */
    public record BanInfo(String reason, Instant expiration, boolean permanent) {
        public BanInfo {
            Objects.requireNonNull(reason, "reason");
        }
    }
}
