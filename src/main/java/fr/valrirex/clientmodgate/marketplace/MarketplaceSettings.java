/*
 * Holds, validates and loads the settings of the marketplace browser, read from a small YAML
 * subset. prepareSettingsFile settles which file to use, moving an old root-level copy into the
 * config directory or renaming it to a backup. loadOrCreate writes the bundled file when nothing
 * exists at that path. load then flattens the text into dotted keys and takes defaults() for any
 * key that is missing. Every result passes through the compact constructor, whose range and text
 * checks throw IllegalArgumentException, which load rewraps as IOException. A non-blank
 * environment variable overrides the CurseForge key written in the file.
 */
package fr.valrirex.clientmodgate.marketplace;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Administrator-editable configuration for the built-in marketplace browser.
 */
public record MarketplaceSettings(
        String targetMinecraftVersion,
        int pageSize,
        int connectTimeoutSeconds,
        int requestTimeoutSeconds,
        int downloadTimeoutSeconds,
        int maxJsonBytes,
        int maxArchiveBytes,
        int maxExpandedBytes,
        int maxArchiveEntries,
        int maxEntryBytes,
        String userAgent,
        boolean modrinthEnabled,
        boolean curseForgeEnabled,
        String curseForgeApiKey,
        int curseForgeGameId,
        int curseForgeClassId
) {
    public static final String FILE_NAME = "marketplaces.yml";
    public static final String CONFIG_DIRECTORY = "config";
    /**
     * Name of the environment variable whose non-blank value replaces curseforge.api-key from the
     * file, so the key can stay out of the YAML.
     */
    public static final String CURSEFORGE_API_KEY_ENV = "CLIENTMODGATE_CURSEFORGE_API_KEY";
    /**
     * Matches the well-known bcrypt hash layout: "$2a$", "$2b$" or "$2y$", a two-digit cost, "$",
     * then 53 characters of the bcrypt alphabet.
     */
    private static final Pattern BCRYPT_CREDENTIAL = Pattern
            .compile("\\$2[aby]\\$\\d{2}\\$[./A-Za-z0-9]{53}");

    /**
     * Runs on every construction, including defaults() and load, so no instance exists with an
     * out-of-range number or a blank version or user agent.
     */
    public MarketplaceSettings {
        targetMinecraftVersion = requireText(targetMinecraftVersion, "targetMinecraftVersion");
        pageSize = bounded(pageSize, 1, 28, "pageSize");
        connectTimeoutSeconds = bounded(connectTimeoutSeconds, 1, 30, "connectTimeoutSeconds");
        requestTimeoutSeconds = bounded(requestTimeoutSeconds, 1, 60, "requestTimeoutSeconds");
        downloadTimeoutSeconds = bounded(downloadTimeoutSeconds, 5, 180, "downloadTimeoutSeconds");
        maxJsonBytes = bounded(maxJsonBytes, 16 * 1024, 8 * 1024 * 1024, "maxJsonBytes");
        maxArchiveBytes = bounded(maxArchiveBytes, 1024 * 1024, 256 * 1024 * 1024, "maxArchiveBytes");
        // The lower bound is the already checked maxArchiveBytes, so the expanded limit is never
        // below the archive limit; with 64 MiB archives, maxExpandedBytes must lie between 64 MiB
        // and 512 MiB.
        maxExpandedBytes = bounded(
                maxExpandedBytes,
                maxArchiveBytes,
                512 * 1024 * 1024,
                "maxExpandedBytes");
        maxArchiveEntries = bounded(maxArchiveEntries, 10, 50_000, "maxArchiveEntries");
        maxEntryBytes = bounded(maxEntryBytes, 1024, 16 * 1024 * 1024, "maxEntryBytes");
        userAgent = requireText(userAgent, "userAgent");
        // requireText has already stripped the value, so surrounding spaces do not count toward
        // the 512-character limit.
        userAgent = requireHeaderValue(userAgent, "userAgent", 512);
        // A null key becomes empty, meaning "no key": the header and placeholder checks are
        // skipped, and sourceEnabled reports CurseForge as off.
        curseForgeApiKey = Objects.requireNonNullElse(curseForgeApiKey, "").strip();
        if (!curseForgeApiKey.isEmpty()) {
            curseForgeApiKey = requireHeaderValue(
                    curseForgeApiKey,
                    "curseForgeApiKey",
                    512);
            validateCurseForgeCredential(curseForgeApiKey);
        }
        // The IDs are only checked for being positive; there is no upper bound.
        if (curseForgeGameId <= 0 || curseForgeClassId <= 0) {
            throw new IllegalArgumentException("CurseForge game and class IDs must be positive");
        }
    }

    /**
     * These values must themselves pass the constructor's bounds, and load uses each of them as
     * the fallback for a missing key.
     */
    public static MarketplaceSettings defaults() {
        return new MarketplaceSettings(
                "26.1.2",
                28,
                5,
                12,
                45,
                2 * 1024 * 1024,
                64 * 1024 * 1024,
                128 * 1024 * 1024,
                10_000,
                16 * 1024 * 1024,
                "ClientModGate/1.0 (Paper server plugin)",
                true,
                true,
                "",
                432,
                6);
    }

    public static MarketplaceSettings loadOrCreate(Path path) throws IOException {
        Objects.requireNonNull(path, "path");
        // NOFOLLOW_LINKS makes a symlink count as existing, so no file is written over it, and
        // load then rejects it as not a regular file.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            try (InputStream bundled = MarketplaceSettings.class
                    .getResourceAsStream("/" + FILE_NAME)) {
                if (bundled == null) {
                    throw new IOException("Bundled marketplaces.yml is missing");
                }
                // The bundled bytes are copied unchanged, so the new file is parsed by load
                // exactly as any hand-edited file would be.
                atomicWrite(path, bundled.readAllBytes());
            }
        }
        return load(path);
    }

    /**
     * Returns the configuration path that should be used for this server.
     *
     * <p>A current {@code config/marketplaces.yml} takes precedence over an obsolete root copy.
     * When both files exist, the root copy is preserved as a unique backup.</p>
     *
     * @param dataDirectory plugin data directory
     * @return the exact configuration path to load
     * @throws IOException if the directory or either file cannot be prepared safely
     */
    public static synchronized Path prepareSettingsFile(Path dataDirectory) throws IOException {
        Objects.requireNonNull(dataDirectory, "dataDirectory");
        // An absolute, normalized root makes the returned path independent of the working
        // directory.
        Path root = dataDirectory.toAbsolutePath().normalize();
        Path configDirectory = root.resolve(CONFIG_DIRECTORY);
        Path target = configDirectory.resolve(FILE_NAME);
        Path legacy = root.resolve(FILE_NAME);
        Files.createDirectories(configDirectory);
        if (!Files.exists(legacy, LinkOption.NOFOLLOW_LINKS)) {
            return target;
        }
        if (!Files.isRegularFile(legacy, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Legacy " + FILE_NAME + " is not a regular file");
        }
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            // The legacy file is moved rather than copied, so a later call finds no root file and
            // returns at the first check.
            atomicMove(legacy, target);
            return target;
        }
        if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Configured " + FILE_NAME + " is not a regular file");
        }
        // When both files exist, the config copy wins and the root copy is renamed to the first
        // free backup name; the settings in it are not read.
        atomicMove(legacy, availableLegacyBackup(root));
        return target;
    }

    public static MarketplaceSettings load(Path path) throws IOException {
        return load(path, System.getenv());
    }

    /**
     * Takes the environment as a map so the CurseForge override can be supplied directly instead
     * of coming from the process environment.
     */
    static MarketplaceSettings load(Path path, Map<String, String> environment)
            throws IOException {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(environment, "environment");
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException(FILE_NAME + " is not a regular file");
        }
        String raw = Files.readString(path, StandardCharsets.UTF_8);
        // The limit counts UTF-16 characters of the decoded text and is checked only after the
        // whole file has been read.
        if (raw.length() > 128 * 1024) {
            throw new IOException(FILE_NAME + " is too large");
        }
        Map<String, String> values = flattenSimpleYaml(raw);
        MarketplaceSettings defaults = defaults();
        try {
            return new MarketplaceSettings(
                    value(values, "target-minecraft-version", defaults.targetMinecraftVersion()),
                    integer(values, "page-size", defaults.pageSize()),
                    integer(values, "network.connect-timeout-seconds", defaults.connectTimeoutSeconds()),
                    integer(values, "network.request-timeout-seconds", defaults.requestTimeoutSeconds()),
                    integer(values, "network.download-timeout-seconds", defaults.downloadTimeoutSeconds()),
                    integer(values, "limits.max-json-bytes", defaults.maxJsonBytes()),
                    integer(values, "limits.max-archive-bytes", defaults.maxArchiveBytes()),
                    integer(values, "limits.max-expanded-bytes", defaults.maxExpandedBytes()),
                    integer(values, "limits.max-archive-entries", defaults.maxArchiveEntries()),
                    integer(values, "limits.max-entry-bytes", defaults.maxEntryBytes()),
                    value(values, "network.user-agent", defaults.userAgent()),
                    bool(values, "modrinth.enabled", defaults.modrinthEnabled()),
                    bool(values, "curseforge.enabled", defaults.curseForgeEnabled()),
                    curseForgeCredential(values, environment, defaults.curseForgeApiKey()),
                    integer(values, "curseforge.game-id", defaults.curseForgeGameId()),
                    integer(values, "curseforge.class-id", defaults.curseForgeClassId()));
        } catch (IllegalArgumentException exception) {
            // Callers see one exception type, and its message names the file and the setting that
            // failed.
            throw new IOException("Invalid " + FILE_NAME + ": " + exception.getMessage(), exception);
        }
    }

    public boolean sourceEnabled(MarketplaceSource source) {
        return switch (source) {
            case MODRINTH -> modrinthEnabled;
            // CurseForge counts as enabled only when its flag is true and a non-blank key is
            // present.
            case CURSEFORGE -> curseForgeEnabled && !curseForgeApiKey.isBlank();
        };
    }

    /**
     * Shows only whether a key is set, never the key itself, and leaves out the network and size
     * limits.
     */
    @Override
    public String toString() {
        return "MarketplaceSettings["
                + "targetMinecraftVersion=" + targetMinecraftVersion
                + ", pageSize=" + pageSize
                + ", modrinthEnabled=" + modrinthEnabled
                + ", curseForgeEnabled=" + curseForgeEnabled
                + ", curseForgeApiKey="
                + (curseForgeApiKey.isBlank() ? "<empty>" : "<redacted>")
                + "]";
    }

    /**
     * Accepts top-level "key: value", a top-level "section:" with nothing after the colon, and
     * two-space-indented "key: value" lines stored as "section.key"; for example "network:"
     * followed by "  user-agent: X" yields "network.user-agent" = "X".
     */
    private static Map<String, String> flattenSimpleYaml(String raw) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        String section = "";
        int lineNumber = 0;
        // \R splits on any line break, and blank pieces, including the trailing ones kept by the
        // -1 limit, are skipped below.
        for (String original : raw.split("\\R", -1)) {
            lineNumber++;
            String withoutComment = stripComment(original);
            if (withoutComment.isBlank()) {
                continue;
            }
            int indent = leadingSpaces(withoutComment);
            // Only zero or two spaces are accepted, which caps nesting at one level.
            if (indent != 0 && indent != 2) {
                throw new IOException("Unsupported indentation on line " + lineNumber);
            }
            String line = withoutComment.strip();
            int colon = line.indexOf(':');
            // The first colon splits the line, so values may contain colons but keys cannot; a
            // line with no colon, or one starting with a colon, is rejected.
            if (colon <= 0) {
                throw new IOException("Invalid setting on line " + lineNumber);
            }
            String key = line.substring(0, colon).strip();
            String rawValue = line.substring(colon + 1).strip();
            if (!key.matches("[a-z0-9-]+")) {
                throw new IOException("Invalid setting name on line " + lineNumber);
            }
            // An empty value opens a section, and only a top-level line may do so.
            if (rawValue.isEmpty()) {
                if (indent != 0) {
                    throw new IOException("Nested sections are limited to one level");
                }
                section = key;
                continue;
            }
            String path = indent == 0 ? key : section + "." + key;
            // Rejects an indented entry that comes before any section, or after a top-level scalar
            // has cleared the section.
            if (indent == 2 && section.isBlank()) {
                throw new IOException("Setting without a section on line " + lineNumber);
            }
            // putIfAbsent rejects a repeated dotted key anywhere in the file, including a section
            // header repeated later with the same child key.
            if (values.putIfAbsent(path, unquote(rawValue)) != null) {
                throw new IOException("Duplicate setting: " + path);
            }
            // A top-level scalar ends the current section, so indented lines after it are rejected
            // rather than joined to the earlier section.
            if (indent == 0) {
                section = "";
            }
        }
        return values;
    }

    /**
     * A '#' outside quotes starts a comment, and quote characters toggle quoting with no escapes;
     * `user-agent: "a#b" # x` keeps `user-agent: "a#b" `.
     */
    private static String stripComment(String line) {
        boolean single = false;
        boolean doubled = false;
        for (int index = 0; index < line.length(); index++) {
            char value = line.charAt(index);
            if (value == '\'' && !doubled) {
                single = !single;
            } else if (value == '"' && !single) {
                doubled = !doubled;
            } else if (value == '#' && !single && !doubled) {
                return line.substring(0, index);
            }
        }
        return line;
    }

    private static int leadingSpaces(String value) throws IOException {
        int count = 0;
        while (count < value.length() && value.charAt(count) == ' ') {
            count++;
        }
        // Only a tab directly after the leading spaces is detected here.
        if (count < value.length() && value.charAt(count) == '\t') {
            throw new IOException("Tabs are not supported in " + FILE_NAME);
        }
        return count;
    }

    /**
     * Removes one matching pair of outer single or double quotes without processing escapes;
     * `"abc'` and a lone `"` are returned unchanged.
     */
    private static String unquote(String value) {
        if (value.length() >= 2) {
            char first = value.charAt(0);
            char last = value.charAt(value.length() - 1);
            if (first == '"' && last == '"' || first == '\'' && last == '\'') {
                return value.substring(1, value.length() - 1);
            }
        }
        return value;
    }

    private static String value(Map<String, String> values, String key, String fallback) {
        return values.getOrDefault(key, fallback);
    }

    private static String curseForgeCredential(
            Map<String, String> values,
            Map<String, String> environment,
            String fallback) {
        // A non-blank environment value beats the file, which beats the fallback; a blank
        // environment value is ignored.
        String external = environment.get(CURSEFORGE_API_KEY_ENV);
        if (external != null && !external.isBlank()) {
            return external;
        }
        return value(values, "curseforge.api-key", fallback);
    }

    private static int integer(Map<String, String> values, String key, int fallback) {
        String value = values.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            // Text that is not a decimal integer, or that overflows int, ends up as an
            // IllegalArgumentException that load rewraps.
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(key + " must be an integer");
        }
    }

    private static boolean bool(Map<String, String> values, String key, boolean fallback) {
        String value = values.get(key);
        if (value == null) {
            return fallback;
        }
        // Only true or false, in any letter case, are accepted; a value such as "yes" is rejected.
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new IllegalArgumentException(key + " must be true or false");
        };
    }

    /**
     * Both bounds are inclusive.
     */
    private static int bounded(int value, int minimum, int maximum, String name) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(
                    name + " must be between " + minimum + " and " + maximum);
        }
        return value;
    }

    private static String requireText(String value, String name) {
        // A null value raises NullPointerException with the field name, not
        // IllegalArgumentException.
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value.strip();
    }

    /**
     * The length limit counts characters, and a character below 0x20 (CR, LF or tab) or DEL is
     * rejected, so the value cannot break an HTTP header line.
     */
    private static String requireHeaderValue(String value, String name, int maximum) {
        if (value.length() > maximum) {
            throw new IllegalArgumentException(name + " is too long");
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character < 0x20 || character == 0x7F) {
                throw new IllegalArgumentException(name + " contains unsupported characters");
            }
        }
        return value;
    }

    private static void validateCurseForgeCredential(String value) {
        if (BCRYPT_CREDENTIAL.matcher(value).matches()) {
            throw new IllegalArgumentException(
                    "curseForgeApiKey must be a raw CurseForge API key, not a bcrypt hash");
        }
        // Upper-casing makes the three placeholder words match in any case; the ${...} and <...>
        // template forms are matched as written.
        String normalized = value.toUpperCase(Locale.ROOT);
        if (normalized.equals("YOUR_CURSEFORGE_API_KEY")
                || normalized.equals("CHANGE_ME")
                || normalized.equals("CHANGEME")
                || value.startsWith("${") && value.endsWith("}")
                || value.startsWith("<") && value.endsWith(">")) {
            throw new IllegalArgumentException("curseForgeApiKey is still a placeholder");
        }
    }

    private static void atomicWrite(Path destination, byte[] bytes) throws IOException {
        Path parent = destination.toAbsolutePath().normalize().getParent();
        if (parent == null) {
            throw new IOException("Configuration path has no parent");
        }
        Files.createDirectories(parent);
        // The temporary file is created in the destination's own directory, so the move is a
        // rename within one file system.
        Path temporary = Files.createTempFile(parent, FILE_NAME, ".tmp");
        try {
            Files.write(temporary, bytes);
            try {
                Files.move(temporary, destination,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Without REPLACE_EXISTING this move fails if the destination exists; loadOrCreate
                // calls it only after finding nothing at the path.
                Files.move(temporary, destination);
            }
        } finally {
            // After a successful move the temporary file is gone, so this deletes something only
            // when writing or moving failed.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Returns ".legacy.bak" if free, otherwise the first free name from ".legacy.bak.1" to
     * ".legacy.bak.1000"; once all 1001 names are taken it throws.
     */
    private static Path availableLegacyBackup(Path root) throws IOException {
        Path first = root.resolve(FILE_NAME + ".legacy.bak");
        if (!Files.exists(first, LinkOption.NOFOLLOW_LINKS)) {
            return first;
        }
        for (int index = 1; index <= 1000; index++) {
            Path candidate = root.resolve(
                    FILE_NAME + ".legacy.bak." + index);
            if (!Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
                return candidate;
            }
        }
        throw new IOException("Too many legacy " + FILE_NAME + " backups");
    }

    /**
     * Neither move replaces an existing file, and both callers pass only destinations they have
     * found not to exist.
     */
    private static void atomicMove(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, destination);
        }
    }
}
