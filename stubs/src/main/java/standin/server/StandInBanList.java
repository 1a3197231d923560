// Stand-in for the Paper server: the profile ban list, kept in memory, with expiry.
package standin.server;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.BanEntry;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.profile.PlayerProfile;

/** Entries match on the profile's unique id (its name when it has none); an expired entry counts as none. */
final class StandInBanList implements ProfileBanList {

    /** A player profile: a unique id and a name, either of which may be missing. */
    record Profile(UUID getUniqueId, String getName) implements PlayerProfile {
    }

    private record Entry(PlayerProfile getBanTarget, Date getCreated, String getSource, Date getExpiration,
                         String getReason) implements BanEntry<PlayerProfile> {
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    private static String key(final PlayerProfile profile) {
        Objects.requireNonNull(profile, "profile");
        return profile.getUniqueId() != null ? profile.getUniqueId().toString()
                : "name:" + Objects.requireNonNull(profile.getName(), "profile name").toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public synchronized BanEntry<PlayerProfile> getBanEntry(final PlayerProfile target) {
        dropExpired();
        return entries.get(key(target));
    }

    @Override
    public synchronized BanEntry<PlayerProfile> addBan(final PlayerProfile target, final String reason,
                                                       final Date expires, final String source) {
        final Entry entry = new Entry(target, new Date(), source == null ? "Server" : source, expires, reason);
        entries.put(key(target), entry);
        return entry;
    }

    @Override
    public synchronized Set<BanEntry<PlayerProfile>> getEntries() {
        dropExpired();
        return new LinkedHashSet<>(entries.values());
    }

    @Override
    public boolean isBanned(final PlayerProfile target) {
        return getBanEntry(target) != null;
    }

    @Override
    public synchronized void pardon(final PlayerProfile target) {
        entries.remove(key(target));
    }

    private void dropExpired() {
        final Date now = new Date();
        for (final Iterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
            final Date expiration = it.next().getExpiration();
            if (expiration != null && !expiration.after(now)) {
                it.remove();
            }
        }
    }
}
