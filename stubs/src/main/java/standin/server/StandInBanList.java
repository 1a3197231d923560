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

/** Entries match on the profile's unique id (its name when it has none); an expired entry counts as none. */
final class StandInBanList implements ProfileBanList {

    /** A player profile: a unique id and a name, either of which may be missing. */
    record Profile(UUID getUniqueId, String getName) implements PlayerProfile {
    }

    private record Entry(PlayerProfile getBanTarget, Date getCreated, String getSource, Date getExpiration,
                         String getReason) implements BanEntry<PlayerProfile> {
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();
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
                final Object uuid = map.get("uuid");
                final Object expires = map.get("expires");
                final Profile profile = new Profile(uuid == null ? null : UUID.fromString(uuid.toString()),
                        (String) map.get("name"));
                entries.put(key(profile), new Entry(profile, new Date(((Number) map.get("created")).longValue()),
                        (String) map.get("source"), expires == null ? null : new Date(((Number) expires).longValue()),
                        (String) map.get("reason")));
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
            map.put("uuid", target.getUniqueId() == null ? null : target.getUniqueId().toString());
            map.put("name", target.getName());
            map.put("created", entry.getCreated().getTime());
            map.put("source", entry.getSource());
            map.put("expires", entry.getExpiration() == null ? null : entry.getExpiration().getTime());
            map.put("reason", entry.getReason());
            list.add(map);
        }
        try {
            Files.writeString(file, new Yaml().dump(list));
        } catch (final IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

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
        save();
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
