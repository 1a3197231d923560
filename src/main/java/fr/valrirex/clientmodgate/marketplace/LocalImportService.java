/*
 * Turns a named JAR or ZIP in the imports directory into a generated rule file in the sibling
 * plugins directory. importArchive validates the name and shares one future per name through
 * activeImports, so repeat requests for an in-flight name join the same work. Each import runs
 * importSafely on a two-thread daemon pool. The worker checks the file, hashes it before and after
 * ModArchiveInspector reads it so that a change in between fails the import, and derives the rule
 * id from that hash. install holds the service lock, writes through a temporary file and a move,
 * and accepts an identical existing rule as success; close cancels pending futures and interrupts
 * the pool.
 */
package fr.valrirex.clientmodgate.marketplace;

import fr.valrirex.clientmodgate.config.cmg.CmgPluginCodec;
import fr.valrirex.clientmodgate.config.cmg.CmgPluginDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Turns regular files in the plugin-owned {@code imports} directory into checked CMG rules.
 */
public final class LocalImportService implements AutoCloseable {

    /**
     * Subdirectory of the data directory that holds the archives; also used as the label in the
     * unsafe-directory message.
     */
    public static final String DIRECTORY_NAME = "imports";

    /**
     * Hex characters of the SHA-256 digest kept in the rule id, so "local_" plus 20 hex digits
     * gives a 26-character id.
     */
    private static final int HASH_PREFIX_LENGTH = 20;
    /**
     * Longest archive name validateFileName accepts.
     */
    private static final int MAX_FILE_NAME_LENGTH = 255;

    /**
     * volatile so worker threads see the value from updateSettings; importChecked and fingerprint
     * read it on each use, so a replacement during an import applies to the reads after it.
     */
    private volatile MarketplaceSettings settings;
    private final Path importsDirectory;
    private final Path pluginsDirectory;
    private final ExecutorService executor;
    private final ModArchiveInspector inspector = new ModArchiveInspector();
    private final CmgPluginCodec codec = new CmgPluginCodec();
    /**
     * Maps a validated file name to its running import; entries are removed when the future
     * completes.
     */
    private final Map<String, CompletableFuture<LocalImportResult>> activeImports =
            new ConcurrentHashMap<>();
    /**
     * Set once by close; checked at entry and again before install so queued or running work
     * stops.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /** Creates a service using the settings loaded from the plugin data directory. */
    public LocalImportService(Path dataDirectory) throws IOException {
        // Loads settings from the data directory, creating the directory if needed, before
        // delegating.
        this(dataDirectory, loadSettings(dataDirectory));
    }

    public LocalImportService(Path dataDirectory, MarketplaceSettings settings) throws IOException {
        // At most two imports run at once, and pool threads do not keep the JVM alive.
        this(dataDirectory, settings, Executors.newFixedThreadPool(2, daemonThreads()));
    }

    /**
     * Accepts any executor; the service shuts it down in close.
     */
    LocalImportService(
            Path dataDirectory, MarketplaceSettings settings, ExecutorService executor)
            throws IOException {
        this.settings = Objects.requireNonNull(settings, "settings");
        this.executor = Objects.requireNonNull(executor, "executor");
        // safeDirectory creates a missing directory and rejects a symbolic link or non-directory.
        Path root = safeDirectory(Objects.requireNonNull(dataDirectory, "dataDirectory"));
        this.importsDirectory = safeDirectory(root.resolve(DIRECTORY_NAME));
        // Only normalized here; ensurePluginsDirectory creates it on the first install.
        this.pluginsDirectory = root.resolve("plugins").toAbsolutePath().normalize();
        // Both directories must be direct children of the data directory.
        if (!importsDirectory.getParent().equals(root) || !pluginsDirectory.getParent().equals(root)) {
            throw new IOException("Local import directories escape the plugin data directory");
        }
    }

    public MarketplaceSettings settings() { return settings; }

    /** Replaces the settings used by later listings and imports. */
    public void updateSettings(MarketplaceSettings updated) {
        this.settings = Objects.requireNonNull(updated, "updated");
    }

    public Path importsDirectory() { return importsDirectory; }

    /** Lists only regular root-level JAR/ZIP files, without following symbolic links. */
    public List<LocalImportArchive> listArchives() throws IOException {
        // Reports closure as an IOException, while importArchive returns a failure result instead.
        ensureOpenForListing();
        // The directory check throws ImportFailure, which is rewrapped to fit this method's
        // IOException contract.
        try { requireSafeExistingDirectory(importsDirectory, DIRECTORY_NAME); }
        catch (ImportFailure failure) { throw new IOException(failure.getMessage(), failure); }
        List<LocalImportArchive> archives = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(importsDirectory)) {
            for (Path entry : stream) {
                String fileName = entry.getFileName().toString();
                // Filters by extension first, then skips links and anything that is not a regular
                // file, without following links.
                if (!archiveName(fileName) || Files.isSymbolicLink(entry)
                        || !Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) continue;
                try {
                    // Attributes are read again without following links; a file that vanished
                    // since the check is skipped by the catch below.
                    BasicFileAttributes attributes = Files.readAttributes(
                            entry, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    if (!attributes.isRegularFile()) continue;
                    archives.add(new LocalImportArchive(
                            fileName, attributes.size(), attributes.lastModifiedTime().toInstant(),
                            attributes.size() <= settings.maxArchiveBytes()));
                } catch (NoSuchFileException ignored) {}
            }
        }
        // Case-insensitive, so "B.jar" and "a.zip" list as a.zip, then B.jar.
        archives.sort(Comparator.comparing(
                LocalImportArchive::fileName, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(archives);
    }

    /**
     * Shares the service lock with close, so a future cannot be registered while close is clearing
     * the map.
     */
    public synchronized CompletableFuture<LocalImportResult> importArchive(String fileName) {
        // Never throws: closure or a bad name yields an already completed failure result.
        if (closed.get()) return CompletableFuture.completedFuture(LocalImportResult.failure(
                LocalImportError.CLOSED, "The local import service is closed."));
        final String normalized;
        try { normalized = validateFileName(fileName); }
        catch (ImportFailure failure) {
            return CompletableFuture.completedFuture(
                    LocalImportResult.failure(failure.error, failure.getMessage()));
        }
        CompletableFuture<LocalImportResult> future;
        try {
            // Two requests for "mod.jar" while one is running get the same future; names differing
            // only in case are separate keys.
            future = activeImports.computeIfAbsent(normalized, name ->
                    CompletableFuture.supplyAsync(() -> importSafely(name), executor));
        } catch (RejectedExecutionException exception) {
            return CompletableFuture.completedFuture(LocalImportResult.failure(
                    LocalImportError.CLOSED, "The local import service is closed."));
        }
        // remove(key, value) drops only this future, so a later import registered under the same
        // name is kept; if the future already finished, this runs at once.
        future.whenComplete((ignored, throwable) -> activeImports.remove(normalized, future));
        return future;
    }

    @Override
    public synchronized void close() {
        // compareAndSet lets the body run once however often close is called.
        if (!closed.compareAndSet(false, true)) return;
        // Cancelling completes these futures as cancelled; the running tasks are only stopped
        // through the interrupts sent by shutdownNow.
        activeImports.values().forEach(future -> future.cancel(true));
        activeImports.clear();
        executor.shutdownNow();
    }

    /**
     * Turns ImportFailure and runtime exceptions into a failure result, so the future completes
     * normally.
     */
    private LocalImportResult importSafely(String fileName) {
        try {
            return LocalImportResult.success(
                    importChecked(fileName), "The local mod rule was installed.");
        } catch (ImportFailure failure) {
            return LocalImportResult.failure(failure.error, failure.getMessage());
        } catch (RuntimeException ignored) {
            return LocalImportResult.failure(LocalImportError.STORAGE,
                    "The local mod rule could not be generated.");
        }
    }

    /**
     * Steps run in order: containment, file checks, first hash, inspection, second hash,
     * definition; nothing is written until both hashes agree.
     */
    private LocalImportInstallation importChecked(String fileName) throws ImportFailure {
        if (closed.get()) {
            throw failure(LocalImportError.CLOSED, "The local import service is closed.");
        }
        // Resolved and normalized again so the source stays a direct child of importsDirectory.
        Path source = importsDirectory.resolve(fileName).toAbsolutePath().normalize();
        if (!source.getParent().equals(importsDirectory)) {
            throw failure(LocalImportError.INVALID_NAME, "The archive name is outside the imports directory.");
        }
        requireArchive(source);
        // Hashing also enforces the size limit on the bytes read, so a file that grew past it
        // after requireArchive fails with TOO_LARGE.
        Fingerprint before = fingerprint(source);
        ModArchiveInspection inspection;
        try { inspection = inspector.inspect(source, settings); }
        catch (MarketplaceException exception) {
            throw failure(mapInspectionError(exception.error()), exception.getMessage(), exception);
        }
        Fingerprint after = fingerprint(source);
        // The record equality compares both digest and byte count.
        if (!before.equals(after)) throw failure(
                LocalImportError.FILE_CHANGED, "The source archive changed while it was being inspected.");
        // Rechecked after the inspection so a close or interrupt during it stops the import before
        // anything is written.
        ensureImportActive();
        // Identical archive bytes always give the same id, so reimporting an unchanged file
        // targets the same rule file.
        String ruleId = "local_" + before.sha256().substring(0, HASH_PREFIX_LENGTH);
        CmgPluginDefinition definition;
        try {
            definition = new CmgPluginDefinition(
                    ruleId, inspection.displayName(), settings.targetMinecraftVersion(), true, true,
                    inspection.probeType(), inspection.translationKey(), List.of(), List.of(), List.of());
        } catch (IllegalArgumentException exception) {
            // Any argument rejected by the definition constructor is reported under this code.
            throw failure(LocalImportError.NO_RELIABLE_FINGERPRINT,
                    "The archive metadata cannot be represented as a safe mod rule.", exception);
        }
        return install(fileName, inspection, definition);
    }

    /**
     * Holds the service lock, so across both workers only one install runs at a time and the
     * exists check, write and move are not interleaved.
     */
    private synchronized LocalImportInstallation install(
            String fileName, ModArchiveInspection inspection, CmgPluginDefinition definition)
            throws ImportFailure {
        ensureImportActive();
        try {
            ensurePluginsDirectory();
            Path destination = pluginsDirectory.resolve(definition.fileName()).toAbsolutePath().normalize();
            // Rejects a definition file name that would leave the plugins directory after
            // normalization.
            if (!destination.getParent().equals(pluginsDirectory)) {
                throw failure(LocalImportError.STORAGE, "The generated rule path is unsafe.");
            }
            // An existing entry is never overwritten; it is accepted only if it decodes to the
            // same definition.
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                return existing(fileName, inspection, definition, destination);
            }
            byte[] encoded = codec.encode(definition, definition.fileName());
            // Created beside the destination so the move stays on one filesystem and can be
            // atomic.
            Path temporary = Files.createTempFile(
                    pluginsDirectory, ".local-import-", ".tmp");
            try {
                // WRITE without CREATE relies on the temp file created just above.
                Files.write(temporary, encoded,
                        StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                try {
                    // No REPLACE_EXISTING is given; a destination that appeared meanwhile raises
                    // FileAlreadyExistsException, handled below.
                    Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    // Falls back to a plain move when the filesystem cannot move atomically.
                    Files.move(temporary, destination);
                }
            } catch (FileAlreadyExistsException exception) {
                return existing(fileName, inspection, definition, destination);
            } finally {
                // After a successful move the temp path is gone, so this removes only leftovers of
                // a failed write or move.
                Files.deleteIfExists(temporary);
            }
            return installation(fileName, inspection, definition, destination, true);
        } catch (ImportFailure failure) {
            throw failure;
        } catch (IOException exception) {
            // Any I/O error while creating, writing or moving the rule maps to STORAGE.
            throw failure(LocalImportError.STORAGE, "The generated local mod rule could not be saved.", exception);
        }
    }

    private void ensureImportActive() throws ImportFailure {
        // The interrupt comes from shutdownNow in close; isInterrupted reads the flag without
        // clearing it.
        if (!closed.get() && !Thread.currentThread().isInterrupted()) return;
        throw failure(LocalImportError.CLOSED, "The local import service is closed.");
    }

    private LocalImportInstallation existing(
            String fileName, ModArchiveInspection inspection, CmgPluginDefinition expected, Path destination)
            throws ImportFailure {
        // A link or non-file at the destination is refused rather than read through.
        if (Files.isSymbolicLink(destination) || !Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)) {
            throw failure(LocalImportError.FILE_CONFLICT, "The destination rule path is not a regular file.");
        }
        try {
            CmgPluginDefinition decoded = codec.read(destination);
            // A matching rule from an earlier import counts as success with installedNow false;
            // any other content under this id is a conflict.
            if (!decoded.equals(expected)) {
                throw failure(LocalImportError.FILE_CONFLICT,
                        "A different mod rule already uses this local archive identifier.");
            }
            return installation(fileName, inspection, expected, destination, false);
        } catch (ImportFailure failure) {
            throw failure;
        } catch (IOException | IllegalArgumentException exception) {
            throw failure(LocalImportError.FILE_CONFLICT,
                    "The existing destination rule cannot be authenticated.", exception);
        }
    }

    /**
     * installedNow is true when this call wrote the file and false when it found it already
     * present.
     */
    private static LocalImportInstallation installation(
            String fileName, ModArchiveInspection inspection, CmgPluginDefinition definition,
            Path destination, boolean installedNow) {
        return new LocalImportInstallation(
                fileName, definition.id(), inspection.modId(), definition.displayName(),
                inspection.loader(), destination, installedNow);
    }

    /**
     * Rechecks the imports directory on every import because it may have changed since
     * construction.
     */
    private void requireArchive(Path source) throws ImportFailure {
        try {
            requireSafeExistingDirectory(importsDirectory, DIRECTORY_NAME);
            // Tested separately so a missing file reports NOT_FOUND rather than UNSAFE_FILE.
            if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS)) {
                throw failure(LocalImportError.NOT_FOUND, "The selected archive no longer exists.");
            }
            if (Files.isSymbolicLink(source) || !Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
                throw failure(LocalImportError.UNSAFE_FILE, "The selected archive is not a safe regular file.");
            }
            long size = Files.readAttributes(source, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).size();
            // A file exactly at the limit passes; one byte more fails.
            if (size > settings.maxArchiveBytes()) {
                throw failure(LocalImportError.TOO_LARGE, "The selected archive exceeds the configured size limit.");
            }
        } catch (ImportFailure failure) {
            throw failure;
        } catch (NoSuchFileException exception) {
            throw failure(LocalImportError.NOT_FOUND, "The selected archive no longer exists.", exception);
        } catch (IOException exception) {
            throw failure(LocalImportError.UNSAFE_FILE, "The selected archive could not be validated.", exception);
        }
    }

    /**
     * Reads the file once, computing SHA-256 and counting bytes, and stops as soon as the count
     * exceeds the limit.
     */
    private Fingerprint fingerprint(Path source) throws ImportFailure {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException exception) {
            throw failure(LocalImportError.STORAGE, "SHA-256 is unavailable.", exception);
        }
        long size = 0L;
        byte[] buffer = new byte[16 * 1024];
        try (InputStream input = Files.newInputStream(
                source, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // Counted before hashing, so with a 20000-byte limit a second full 16384-byte read
                // brings size to 32768 and fails before those bytes are digested.
                size += read;
                if (size > settings.maxArchiveBytes()) {
                    throw failure(LocalImportError.TOO_LARGE, "The selected archive exceeds the configured size limit.");
                }
                digest.update(buffer, 0, read);
            }
        } catch (ImportFailure failure) {
            throw failure;
        } catch (NoSuchFileException exception) {
            throw failure(LocalImportError.NOT_FOUND, "The selected archive no longer exists.", exception);
        } catch (IOException exception) {
            throw failure(LocalImportError.UNSAFE_FILE, "The selected archive could not be read safely.", exception);
        }
        // Lowercase hex, 64 characters for SHA-256.
        return new Fingerprint(HexFormat.of().formatHex(digest.digest()), size);
    }

    private void ensurePluginsDirectory() throws IOException, ImportFailure {
        // An existing plugins path must be a real directory; a missing one is created.
        if (Files.exists(pluginsDirectory, LinkOption.NOFOLLOW_LINKS)) {
            requireSafeExistingDirectory(pluginsDirectory, "plugins");
        } else safeDirectory(pluginsDirectory);
    }

    private void ensureOpenForListing() throws IOException {
        if (closed.get()) throw new IOException("The local import service is closed");
    }

    private static Path safeDirectory(Path path) throws IOException {
        Path normalized = path.toAbsolutePath().normalize();
        // An existing path must be a real directory and is not recreated.
        if (Files.exists(normalized, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.isSymbolicLink(normalized)
                    || !Files.isDirectory(normalized, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException(normalized + " is not a safe directory");
            }
            return normalized;
        }
        Files.createDirectories(normalized);
        // The same check runs after creation, so a path that ends up as a link or non-directory is
        // rejected in both branches.
        if (Files.isSymbolicLink(normalized)
                || !Files.isDirectory(normalized, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException(normalized + " is not a safe directory");
        }
        return normalized;
    }

    private static MarketplaceSettings loadSettings(Path dataDirectory) throws IOException {
        Path root = safeDirectory(Objects.requireNonNull(dataDirectory, "dataDirectory"));
        // The settings file is placed inside the validated root.
        return MarketplaceSettings.loadOrCreate(MarketplaceSettings.prepareSettingsFile(root));
    }

    private static void requireSafeExistingDirectory(Path path, String name)
            throws IOException, ImportFailure {
        if (Files.isSymbolicLink(path) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw failure(LocalImportError.UNSAFE_FILE, "The " + name + " directory is not safe.");
        }
    }

    private static String validateFileName(String value) throws ImportFailure {
        // Rejects null, blank, over 255 characters, "." and "..", any separator or NUL, and names
        // without a .jar or .zip suffix.
        if (value == null || value.isBlank() || value.length() > MAX_FILE_NAME_LENGTH
                || value.equals(".") || value.equals("..")
                || value.contains("/") || value.contains("\\") || value.indexOf('\0') >= 0
                || !archiveName(value)) {
            throw failure(LocalImportError.INVALID_NAME, "Invalid local archive name.");
        }
        // Also rejects any ISO control character, such as a tab or newline inside the name.
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                throw failure(LocalImportError.INVALID_NAME, "Invalid local archive name.");
            }
        }
        Path parsed;
        // Path.of throws InvalidPathException for characters the platform forbids, mapped here to
        // INVALID_NAME.
        try { parsed = Path.of(value); } catch (RuntimeException exception) {
            throw failure(LocalImportError.INVALID_NAME, "Invalid local archive name.", exception);
        }
        // The name must parse as a single relative element equal to itself, so "mod.jar" passes.
        if (parsed.isAbsolute() || parsed.getNameCount() != 1
                || !parsed.getFileName().toString().equals(value)) {
            throw failure(LocalImportError.INVALID_NAME, "Invalid local archive name.");
        }
        // Returned unchanged, with no trimming or case folding.
        return value;
    }

    private static boolean archiveName(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        // Case-insensitive, so "Mod.JAR" matches; Locale.ROOT keeps the result independent of the
        // default locale.
        return lower.endsWith(".jar") || lower.endsWith(".zip");
    }

    private static LocalImportError mapInspectionError(MarketplaceError error) {
        // Only NO_RELIABLE_FINGERPRINT keeps its meaning; every other inspection error becomes
        // INVALID_ARCHIVE.
        return error == MarketplaceError.NO_RELIABLE_FINGERPRINT
                ? LocalImportError.NO_RELIABLE_FINGERPRINT : LocalImportError.INVALID_ARCHIVE;
    }

    private static ImportFailure failure(LocalImportError error, String message) {
        return new ImportFailure(error, message, null);
    }

    private static ImportFailure failure(
            LocalImportError error, String message, Throwable cause) {
        return new ImportFailure(error, message, cause);
    }

    private static ThreadFactory daemonThreads() {
        return task -> {
            Thread thread = new Thread(task, "ClientModGate-local-import");
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Digest and byte count, compared before and after inspection.
     */
    private record Fingerprint(String sha256, long size) {}

    /**
     * Checked failure whose error code and message importSafely copies into the result.
     */
    private static final class ImportFailure extends Exception {
        private final LocalImportError error;

        private ImportFailure(LocalImportError error, String message, Throwable cause) {
            super(message, cause);
            this.error = Objects.requireNonNull(error, "error");
        }
    }
}
