// Stand-in for the Paper server: the profile ban list, with expiry, kept in the server folder across restarts.
package standin.server;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.BanEntry;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.profile.PlayerProfile;
import org.yaml.snakeyaml.Yaml;

/** Entries match on the profile's unique id; an expired entry counts as none. */
final class StandInBanList implements ProfileBanList {

    /** A player profile: a unique id and a name, either of which may be missing. */
    record Profile(UUID getUniqueId, String getName) implements PlayerProfile {
    }

    private record Entry(PlayerProfile getBanTarget, String getSource, Date getExpiration, String getReason)
            implements BanEntry<PlayerProfile> {
    }

    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    /** As a real server's ban list, the entries outlive a restart: one YAML list of maps. */
    private final Path file;

    StandInBanList(final Path file) {
        this.file = Objects.requireNonNull(file, "file");
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            final Object loaded = new Yaml().load(reader);
            for (final Object item : loaded instanceof List<?> list ? list : List.of()) {
                final Map<?, ?> map = (Map<?, ?>) item;
                final Object expires = map.get("expires");
                final Profile profile = new Profile(UUID.fromString(String.valueOf(map.get("uuid"))),
                        (String) map.get("name"));
                entries.put(profile.getUniqueId(), new Entry(profile, (String) map.get("source"),
                        expires == null ? null : new Date(((Number) expires).longValue()), (String) map.get("reason")));
            }
        } catch (final IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private void save() {
        final List<Map<String, Object>> list = new ArrayList<>();
        for (final Entry entry : entries.values()) {
            final Map<String, Object> map = new LinkedHashMap<>();
            final PlayerProfile target = entry.getBanTarget();
            map.put("uuid", target.getUniqueId().toString());
            map.put("name", target.getName());
            map.put("source", entry.getSource());
            map.put("expires", entry.getExpiration() == null ? null : entry.getExpiration().getTime());
            map.put("reason", entry.getReason());
            list.add(map);
        }
        try {
            // The list is written as YAML in the given file, whereas a Paper server keeps profile
            // bans in banned-players.json as JSON.
            Files.writeString(file, new Yaml().dump(list));
        } catch (final IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static UUID key(final PlayerProfile profile) {
        return Objects.requireNonNull(Objects.requireNonNull(profile, "profile").getUniqueId(), "profile unique id");
    }

    @Override
    public synchronized BanEntry<PlayerProfile> getBanEntry(final PlayerProfile target) {
        dropExpired();
        return entries.get(key(target));
    }

    @Override
    public synchronized BanEntry<PlayerProfile> addBan(final PlayerProfile target, final String reason,
                                                       final Date expires, final String source) {
        final Entry entry = new Entry(target, source == null ? "Server" : source, expires, reason);
        entries.put(key(target), entry);
        save();
        return entry;
    }

    @Override
    public synchronized Set<BanEntry<PlayerProfile>> getEntries() {
        dropExpired();
        return new LinkedHashSet<>(entries.values());
    }

    @Override
    public synchronized void pardon(final PlayerProfile target) {
        if (entries.remove(key(target)) != null) {
            save();
        }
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
