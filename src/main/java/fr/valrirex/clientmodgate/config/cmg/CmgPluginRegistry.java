package fr.valrirex.clientmodgate.config.cmg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Builds the rule catalog from the bundled definitions and the {@code .cmg} files, and projects it
 * into the settings keys GateConfig reads.
 */
public final class CmgPluginRegistry {

    /** Longer names would make DetectedMod reject a passive detection. */
    private static final int MAX_SIGNAL_NAME_LENGTH = 160;

    private final CmgPluginCodec codec = new CmgPluginCodec();

    /**
     * Bundled definitions first, in declaration order, then every regular, non-symlink
     * {@code *.cmg} file directly in {@code pluginsDirectory}, by file name. Staged {@code .tmp}
     * files are never read. A missing directory holds no rules. Any unreadable rule file throws,
     * so the catalog is complete or not built at all.
     *
     * <p>The first definition of an id wins: marketplace migration can leave two files with one
     * id, which must not stop every later reload, so a repeat is only reported.</p>
     *
     * @param policies the administrator's {@code cmg-policy} section, or null
     */
    public CatalogSnapshot load(Path pluginsDirectory, ConfigurationSection policies, Consumer<String> warning)
            throws IOException {
        Map<String, CmgPluginDefinition> definitions = new LinkedHashMap<>();
        BundledCmgPlugins.all().forEach(definition -> definitions.put(definition.id(), definition));
        for (Path file : ruleFiles(pluginsDirectory)) {
            CmgPluginDefinition definition = codec.read(file);
            if (definitions.putIfAbsent(definition.id(), definition) != null) {
                warning.accept("CMG rule " + file.getFileName() + " was ignored: the id '"
                        + definition.id() + "' is already installed.");
            }
        }
        Map<String, CmgPolicyMode> effective = new LinkedHashMap<>();
        for (CmgPluginDefinition definition : definitions.values()) {
            Object override = policies == null ? null : policies.get(definition.id());
            // Resolved the way GateConfig resolves it: an unparseable override is ALLOW, not the
            // rule's default, so the catalog, the probes and the passive signals agree.
            effective.put(definition.id(), override == null ? definition.defaultPolicy()
                    : CmgPolicyMode.parse(override).orElse(CmgPolicyMode.ALLOW));
        }
        return new CatalogSnapshot(List.copyOf(definitions.values()), effective);
    }

    private static List<Path> ruleFiles(Path directory) throws IOException {
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(directory)) {
            return files
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".cmg"))
                    .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        }
    }

    /**
     * Writes {@code signatures.<id>} for the active probes and the {@code cmg-channel-signals},
     * {@code cmg-namespace-signals} and {@code cmg-brand-signals} sections for passive detection,
     * replacing whatever the target held under those keys. GateConfig applies {@code cmg-policy}
     * to signatures itself but not to passive signals, so those carry the effective policy.
     * Channels, aliases and brand fragments claimed by an earlier rule stay with it.
     */
    public static void project(CatalogSnapshot catalog, ConfigurationSection target, Consumer<String> warning) {
        ConfigurationSection signatures = target.createSection("signatures");
        ConfigurationSection channels = target.createSection("cmg-channel-signals");
        ConfigurationSection namespaces = target.createSection("cmg-namespace-signals");
        ConfigurationSection brands = target.createSection("cmg-brand-signals");
        for (CmgPluginDefinition definition : catalog.definitions()) {
            ConfigurationSection signature = signatures.createSection(definition.id());
            signature.set("display-name", definition.displayName());
            signature.set("type", definition.type().name());
            signature.set("key", definition.translationKey());
            signature.set("policy", definition.defaultPolicy().name());
            signature.set("minimum-confidence", definition.minimumConfidence());
            signature.set("required-evidence-count", definition.requiredEvidenceCount());
            CmgPolicyMode policy = catalog.policy(definition.id());
            definition.channels().forEach(channel -> signal(channels, channel, definition, policy, warning));
            definition.aliases().forEach(alias -> signal(namespaces, alias, definition, policy, warning));
            definition.brandFragments().forEach(fragment -> signal(brands, fragment, definition, policy, warning));
        }
    }

    private static void signal(ConfigurationSection section, String key, CmgPluginDefinition definition,
            CmgPolicyMode policy, Consumer<String> warning) {
        if (section.contains(key)) {
            warning.accept("CMG rule '" + definition.id() + "' shares '" + key
                    + "' with an earlier rule, which keeps it.");
            return;
        }
        String name = definition.displayName();
        ConfigurationSection item = section.createSection(key);
        item.set("mod-id", definition.id());
        item.set("display-name", name.length() > MAX_SIGNAL_NAME_LENGTH
                ? name.substring(0, MAX_SIGNAL_NAME_LENGTH).strip() : name);
        item.set("policy", policy.name());
        item.set("minimum-confidence", definition.minimumConfidence());
        item.set("required-evidence-count", definition.requiredEvidenceCount());
    }

    /**
     * The live catalog: every rule in display order and its effective policy. Deeply immutable, so
     * it can be published through a volatile field and read from any thread.
     */
    public record CatalogSnapshot(List<CmgPluginDefinition> definitions, Map<String, CmgPolicyMode> policies) {

        public CatalogSnapshot {
            definitions = List.copyOf(definitions);
            policies = Map.copyOf(policies);
        }

        /** The effective policy; an id outside the catalog is allowed, as in GateConfig. */
        public CmgPolicyMode policy(String id) {
            return id == null ? CmgPolicyMode.ALLOW : policies.getOrDefault(id, CmgPolicyMode.ALLOW);
        }

        public long blockedCount() {
            return policies.values().stream().filter(CmgPolicyMode::blocks).count();
        }

        public long monitoredCount() {
            return policies.values().stream().filter(CmgPolicyMode::monitors).count();
        }

        /** Every rule id, mapped to whether its effective policy blocks. */
        public Map<String, Boolean> blockedPlugins() {
            Map<String, Boolean> blocked = new LinkedHashMap<>();
            definitions.forEach(definition -> blocked.put(definition.id(), policy(definition.id()).blocks()));
            return Map.copyOf(blocked);
        }

        public boolean contains(String id) {
            return policies.containsKey(Objects.requireNonNull(id, "id"));
        }
    }
}
