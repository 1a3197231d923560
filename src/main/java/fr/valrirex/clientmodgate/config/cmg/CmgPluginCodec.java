package fr.valrirex.clientmodgate.config.cmg;

import fr.valrirex.clientmodgate.config.ProbeType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reads and writes {@code .cmg} rule files. Stateless, so one instance may serve several threads.
 *
 * <p>A rule file is UTF-8 text, one {@code field: value} per line; blank lines and lines starting
 * with {@code #} are skipped. Every field below must appear exactly once, in any order, and no
 * other field is accepted:</p>
 * <pre>
 * format: 1
 * file: my-mod.cmg                    (the file's own name; a renamed file is refused)
 * id: my-mod                          ([a-z0-9][a-z0-9_-]{0,63})
 * name: My Mod
 * target-minecraft-version: 26.1.2
 * policy: BLOCK                       (ALLOW, MONITOR or BLOCK: the default policy)
 * generated: false                    (true for marketplace and local-import rules)
 * type: TRANSLATE                     (TRANSLATE or KEYBIND)
 * key: key.mymod.open                 (translation key or keybind id probed on the client)
 * aliases: mymod, my-mod              (comma-separated mod namespaces, may be empty)
 * channels: mymod:sync                (comma-separated plugin channels, may be empty)
 * brand-fragments:                    (comma-separated client-brand words, may be empty)
 * minimum-confidence: 0               (0..100)
 * required-evidence-count: 1          (1..32)
 * </pre>
 * <p>Any deviation makes {@link #read} throw, so a broken file rejects the whole reload.</p>
 */
public final class CmgPluginCodec {

    private static final String FORMAT_VERSION = "1";
    private static final List<String> FIELDS = List.of(
            "format", "file", "id", "name", "target-minecraft-version", "policy", "generated", "type", "key",
            "aliases", "channels", "brand-fragments", "minimum-confidence", "required-evidence-count");

    public CmgPluginCodec() {
    }

    /**
     * Decodes a rule file. A file that is not a regular file, is not UTF-8, breaks the format, was
     * encoded for another file name or describes an invalid rule throws CmgFormatException.
     */
    public CmgPluginDefinition read(Path file) throws IOException {
        Objects.requireNonNull(file, "file");
        String fileName = file.getFileName().toString();
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new CmgFormatException("CMG rule " + fileName + " is not a regular file");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String line : Files.readString(file, StandardCharsets.UTF_8).split("\n", -1)) {
            String trimmed = line.strip();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            int colon = trimmed.indexOf(':');
            String field = colon < 0 ? trimmed : trimmed.substring(0, colon).strip();
            if (colon < 0 || !FIELDS.contains(field)) {
                throw new CmgFormatException("CMG rule " + fileName + " has an unknown line: " + trimmed);
            }
            if (fields.putIfAbsent(field, trimmed.substring(colon + 1).strip()) != null) {
                throw new CmgFormatException("CMG rule " + fileName + " repeats the field " + field);
            }
        }
        for (String field : FIELDS) {
            if (!fields.containsKey(field)) {
                throw new CmgFormatException("CMG rule " + fileName + " lacks the field " + field);
            }
        }
        if (!FORMAT_VERSION.equals(fields.get("format"))) {
            throw new CmgFormatException("CMG rule " + fileName + " has an unsupported format: "
                    + fields.get("format"));
        }
        // The name is part of the content, so a copied or renamed file must be re-encoded.
        if (!fileName.equals(fields.get("file"))) {
            throw new CmgFormatException("CMG rule " + fileName + " was written for " + fields.get("file"));
        }
        try {
            return new CmgPluginDefinition(
                    fields.get("id"),
                    fields.get("name"),
                    fields.get("target-minecraft-version"),
                    CmgPolicyMode.valueOf(fields.get("policy")),
                    bool(fields.get("generated")),
                    ProbeType.valueOf(fields.get("type")),
                    fields.get("key"),
                    list(fields.get("aliases")),
                    list(fields.get("channels")),
                    list(fields.get("brand-fragments")),
                    Integer.parseInt(fields.get("minimum-confidence")),
                    Integer.parseInt(fields.get("required-evidence-count")));
        } catch (IllegalArgumentException exception) {
            // NumberFormatException and bad enum names are IllegalArgumentExceptions too.
            throw new CmgFormatException("CMG rule " + fileName + " is invalid: " + exception.getMessage(),
                    exception);
        }
    }

    /** The content of a rule file that will be stored under {@code fileName}. */
    public byte[] encode(CmgPluginDefinition definition, String fileName) {
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(fileName, "fileName");
        if (fileName.isBlank() || fileName.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Invalid CMG file name");
        }
        String text = "# ClientModGate CMG rule\n"
                + "format: " + FORMAT_VERSION + "\n"
                + "file: " + fileName + "\n"
                + "id: " + definition.id() + "\n"
                + "name: " + definition.displayName() + "\n"
                + "target-minecraft-version: " + definition.targetMinecraftVersion() + "\n"
                + "policy: " + definition.defaultPolicy().name() + "\n"
                + "generated: " + definition.generated() + "\n"
                + "type: " + definition.type().name() + "\n"
                + "key: " + definition.translationKey() + "\n"
                + "aliases: " + String.join(", ", definition.aliases()) + "\n"
                + "channels: " + String.join(", ", definition.channels()) + "\n"
                + "brand-fragments: " + String.join(", ", definition.brandFragments()) + "\n"
                + "minimum-confidence: " + definition.minimumConfidence() + "\n"
                + "required-evidence-count: " + definition.requiredEvidenceCount() + "\n";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static boolean bool(String value) {
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new IllegalArgumentException("generated must be true or false");
        };
    }

    private static List<String> list(String value) {
        return value.isEmpty() ? List.of() : Arrays.stream(value.split(",", -1)).map(String::strip).toList();
    }
}
