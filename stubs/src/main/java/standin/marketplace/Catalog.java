// Stand-in for the Modrinth / CurseForge web APIs: the catalog of made-up mods, packed into jars when it loads.
package standin.marketplace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reads {@code marketplace/catalog.txt} from the class path and packs every project's entries
 * (kept as text beside it) into a jar. Sizes and hashes are computed from those packed bytes, so
 * the APIs report exactly what the download hosts serve.
 */
final class Catalog {
    private static final String ROOT = "/marketplace/";
    /** Fixed entry times keep the packed bytes, and so the hashes, the same from one start to the next. */
    private static final long ENTRY_TIME = Instant.parse("2026-01-01T00:00:00Z").toEpochMilli();

    private final List<Project> projects;

    private Catalog(final List<Project> projects) {
        this.projects = List.copyOf(projects);
    }

    static Catalog load() throws IOException {
        final List<Project> projects = new ArrayList<>();
        for (final String line : resource("catalog.txt").split("\\R")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            final String[] fields = line.split("\\s*\\|\\s*", -1);
            if (fields.length != 12) {
                throw new IOException("Catalog line needs 12 fields: " + line);
            }
            final String folder = fields[0].strip();
            final String version = fields[5];
            final Archive archive = pack(folder + "-" + version + ".jar", folder, list(fields[11]));
            projects.add(new Project(
                    folder,
                    fields[1],
                    Long.parseLong(fields[2]),
                    list(fields[3]),
                    list(fields[4]),
                    version,
                    Instant.parse(fields[6]),
                    Long.parseLong(fields[7]),
                    CurseDownload.valueOf(fields[8].toUpperCase(Locale.ROOT)),
                    fields[9],
                    fields[10].strip(),
                    archive));
        }
        return new Catalog(projects);
    }

    List<Project> projects() {
        return projects;
    }

    Optional<Project> byModrinthId(final String id) {
        return projects.stream().filter(project -> project.modrinthId().equals(id)).findFirst();
    }

    Optional<Project> byCurseForgeId(final long id) {
        return projects.stream().filter(project -> project.curseForgeId() == id).findFirst();
    }

    /**
     * Every word of the query must appear, ignoring case, in the name, the summary or the folder
     * name. A blank query matches everything.
     */
    static boolean matches(final Project project, final String query) {
        final String haystack = (project.name() + " " + project.summary() + " " + project.folder())
                .toLowerCase(Locale.ROOT);
        return Arrays.stream(Objects.requireNonNullElse(query, "").toLowerCase(Locale.ROOT).split("\\s+"))
                .filter(word -> !word.isEmpty())
                .allMatch(haystack::contains);
    }

    private static Archive pack(final String fileName, final String folder, final List<String> entries)
            throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            for (final String entry : entries) {
                final ZipEntry zipEntry = new ZipEntry(entry);
                zipEntry.setTime(ENTRY_TIME);
                zip.putNextEntry(zipEntry);
                zip.write(resource(folder + "/" + entry).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        final byte[] packed = bytes.toByteArray();
        return new Archive(fileName, packed, digest("SHA-512", packed), digest("SHA-1", packed), digest("MD5", packed));
    }

    private static String resource(final String name) throws IOException {
        try (InputStream input = Catalog.class.getResourceAsStream(ROOT + name)) {
            if (input == null) {
                throw new IOException("Missing stand-in marketplace resource " + ROOT + name);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> list(final String field) {
        return Arrays.stream(field.split(",")).map(String::strip).filter(value -> !value.isEmpty()).toList();
    }

    private static String digest(final String algorithm, final byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (final NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** How CurseForge hands out the file: in its listing, through /download-url, or not at all. */
    enum CurseDownload { LISTED, LOOKUP, RESTRICTED }

    record Archive(String fileName, byte[] bytes, String sha512, String sha1, String md5) {
    }

    record Project(
            String folder,
            String modrinthId,
            long curseForgeId,
            List<String> loaders,
            List<String> gameVersions,
            String version,
            Instant published,
            long downloads,
            CurseDownload curseDownload,
            String name,
            String summary,
            Archive archive) {

        /** One version per project; its ID is derived from the project's so it stays 8 characters. */
        String modrinthVersionId() {
            return "v" + modrinthId.substring(1);
        }

        long curseForgeFileId() {
            return curseForgeId * 10 + 1;
        }

        /** CurseForge's CDN splits the file ID into thousands and the rest. */
        String curseForgePath() {
            return "/files/" + curseForgeFileId() / 1000 + "/" + curseForgeFileId() % 1000 + "/" + archive.fileName();
        }

        String modrinthPath() {
            return "/data/" + modrinthId + "/versions/" + modrinthVersionId() + "/" + archive.fileName();
        }
    }
}
