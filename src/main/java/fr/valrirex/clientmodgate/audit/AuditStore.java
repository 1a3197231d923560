package fr.valrirex.clientmodgate.audit;

import fr.valrirex.clientmodgate.ClientModGatePlugin;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The activity log, newest entry first, kept in audit.yml in the data folder so it survives a
 * restart. Every clean join adds an entry, so only the newest MAX_ENTRIES are kept, and the file
 * is written on a thread of its own: a burst of entries is saved once, off the server thread.
 */
public final class AuditStore {
    /** About 36 pages of 28 lines. */
    static final int MAX_ENTRIES = 1000;

    private final ClientModGatePlugin plugin;
    private final File file;
    /** Newest first. Guarded by this. */
    private final Deque<AuditEntry> entries = new ArrayDeque<>();
    private final ExecutorService writer;
    private final Object writeLock = new Object();
    private boolean writeQueued;
    private boolean closed;

    /**
     * The file is read once here. A missing or unreadable file gives an empty log, and a malformed
     * entry is skipped.
     */
    public AuditStore(ClientModGatePlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.file = new File(plugin.getDataFolder(), "audit.yml");
        load();
        // The Bukkit scheduler is not usable here: the store is built in onLoad and closed in
        // onDisable.
        this.writer = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "ClientModGate audit writer");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Adds an entry stamped now. After close, entries are ignored.
     */
    public void record(AuditType type, UUID actorId, String actorName, UUID subjectId, String subjectName,
            String detail) {
        AuditEntry entry = new AuditEntry(Instant.now(), type, actorId, actorName, subjectId, subjectName, detail);
        synchronized (this) {
            if (closed) {
                return;
            }
            entries.addFirst(entry);
            while (entries.size() > MAX_ENTRIES) {
                entries.removeLast();
            }
            // One pending write covers every entry added before it runs.
            if (!writeQueued) {
                writeQueued = true;
                writer.execute(this::writeQueued);
            }
        }
    }

    /** An unmodifiable snapshot, newest first. */
    public synchronized List<AuditEntry> list() {
        return List.copyOf(entries);
    }

    /**
     * Lets the pending write finish, then writes the file once more so nothing recorded before the
     * call is lost. Later calls do nothing.
     */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        writer.shutdown();
        try {
            writer.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        write();
    }

    private void writeQueued() {
        synchronized (this) {
            writeQueued = false;
        }
        write();
    }

    /**
     * Entries are stored under their position, 0 being the newest. Failures are logged and never
     * thrown; the next write tries again with the whole log.
     */
    private void write() {
        synchronized (writeLock) {
            List<AuditEntry> snapshot = list();
            YamlConfiguration data = new YamlConfiguration();
            for (int index = 0; index < snapshot.size(); index++) {
                AuditEntry entry = snapshot.get(index);
                String path = "entries." + index;
                data.set(path + ".time", entry.occurredAt().toString());
                data.set(path + ".type", entry.type().name());
                if (entry.actorId() != null) {
                    data.set(path + ".actor-id", entry.actorId().toString());
                }
                data.set(path + ".actor", entry.actorName());
                if (entry.subjectId() != null) {
                    data.set(path + ".subject-id", entry.subjectId().toString());
                }
                data.set(path + ".subject", entry.subjectName());
                data.set(path + ".detail", entry.detail());
            }
            if (!plugin.getDataFolder().isDirectory() && !plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("Could not create the ClientModGate data directory.");
                return;
            }
            try {
                data.save(file);
            } catch (IOException exception) {
                plugin.getLogger().warning("Could not save audit.yml: " + exception.getMessage());
            }
        }
    }

    private void load() {
        ConfigurationSection stored = YamlConfiguration.loadConfiguration(file).getConfigurationSection("entries");
        if (stored == null) {
            return;
        }
        List<String> positions = stored.getKeys(false).stream()
                .filter(key -> key.matches("\\d{1,9}"))
                .sorted(Comparator.comparingInt(Integer::parseInt))
                .toList();
        for (String position : positions) {
            if (entries.size() >= MAX_ENTRIES) {
                break;
            }
            try {
                entries.addLast(new AuditEntry(
                        Instant.parse(stored.getString(position + ".time", "")),
                        AuditType.valueOf(stored.getString(position + ".type", "")),
                        uuid(stored.getString(position + ".actor-id")),
                        stored.getString(position + ".actor"),
                        uuid(stored.getString(position + ".subject-id")),
                        stored.getString(position + ".subject"),
                        stored.getString(position + ".detail")));
            } catch (RuntimeException ignored) {
                // Skip malformed historical entries, such as an unknown type or a bad time.
            }
        }
    }

    private static UUID uuid(String value) {
        return value == null || value.isBlank() ? null : UUID.fromString(value);
    }
}
