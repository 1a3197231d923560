/*
 * Builds a read-only index of client channel names, grouped by namespace. Each channel is trimmed
 * and lowercased, and its namespace is taken from a modern `ns:path` or legacy `ns|path` form;
 * channels matching neither are dropped. Each namespace gets a display name and a role: loader,
 * protocol, or client component as the default. The resulting `ObservedChannelNamespace` list is
 * sorted by raw id, and the role queries filter it while keeping that order.
 */
package fr.valrirex.clientmodgate.scan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conservative channel-only index for client surfaces beyond formal mod IDs. */
public final class ClientChannelIndex {
    /**
     * Each whole string must match: a namespace of 1 to 128 characters, a colon, then a non-empty
     * path. For example, "Foo:bar/baz" normalizes to "foo:bar/baz" and yields "foo".
     */
    private static final Pattern MODERN_CHANNEL = Pattern.compile(
            "([a-z0-9_.-]{1,128}):[a-z0-9/._-]+");
    /**
     * Same idea with a pipe separator, and the path may itself contain pipes. For example,
     * "fml|hs" yields "fml".
     */
    private static final Pattern LEGACY_CHANNEL = Pattern.compile(
            "([a-z0-9_.-]{1,128})\\|[a-z0-9/._|-]+");

    /**
     * `role` checks loader names before protocol names, so a namespace found in both would be
     * classed as a loader.
     */
    private static final Set<String> LOADER_NAMESPACES = Set.of(
            "fabric", "fabricloader", "fabric_loader",
            "neoforge", "neo_forge", "forge", "fml", "fml2", "fml3", "quilt",
            "quilt_loader", "qsl");
    private static final Set<String> PROTOCOL_NAMESPACES = Set.of(
            "minecraft", "mc", "bungeecord", "bungee", "velocity", "paper",
            "spigot", "bukkit");
    /**
     * Fixed labels take priority; any other namespace is titled by `displayName`.
     */
    private static final Map<String, String> DISPLAY_NAMES = Map.ofEntries(
            Map.entry("axiom", "Axiom"),
            Map.entry("bookshelfinspector", "Bookshelf Inspector"),
            Map.entry("controlify", "Controlify"),
            Map.entry("cutthrough", "Cut Through"),
            Map.entry("easyshulkerboxes", "Easy Shulker Boxes"),
            Map.entry("elytratrails", "Elytra Trails"),
            Map.entry("fabric", "Fabric"),
            Map.entry("fabric-menu-api-v1", "Fabric Menu API v1"),
            Map.entry("forgeconfigapiport", "Forge Config API Port"),
            Map.entry("horseman", "Horseman"),
            Map.entry("iteminteractions", "Item Interactions"),
            Map.entry("jamlib", "JamLib"),
            Map.entry("libjf-config-network-v0", "LibJF Config Network v0"),
            Map.entry("minecraft", "Minecraft"),
            Map.entry("pickupnotifications", "Pickup Notifications"),
            Map.entry("pneumonocore", "PneumonoCore"),
            Map.entry("puzzleslib", "Puzzles Lib"),
            Map.entry("skinshuffle", "Skin Shuffle"),
            Map.entry("spectrelib", "SpectreLib"));

    private final List<ObservedChannelNamespace> observations;

    private ClientChannelIndex(List<ObservedChannelNamespace> observations) {
        this.observations = List.copyOf(observations);
    }

    public static ClientChannelIndex from(LoaderObservation observation) {
        Objects.requireNonNull(observation, "observation");
        return fromChannels(observation.channels());
    }

    static ClientChannelIndex fromChannels(Collection<String> channels) {
        Objects.requireNonNull(channels, "channels");
        // Channels keep input order within a group, but `ObservedChannelNamespace` later dedupes
        // and sorts them.
        Map<String, List<String>> grouped = new LinkedHashMap<>();
        for (String channel : channels) {
            // Null entries and strings that are not channel-shaped, such as "brand" with no
            // separator, are skipped rather than rejected.
            if (channel == null) continue;
            String normalized = channel.trim().toLowerCase(Locale.ROOT);
            String namespace = namespaceId(normalized).orElse(null);
            if (namespace != null) grouped.computeIfAbsent(namespace, ignored -> new ArrayList<>())
                    .add(normalized);
        }
        List<ObservedChannelNamespace> indexed = grouped.entrySet().stream()
                .map(entry -> new ObservedChannelNamespace(
                        entry.getKey(), displayName(entry.getKey()),
                        role(entry.getKey()), entry.getValue()))
                .sorted(Comparator.comparing(ObservedChannelNamespace::rawId))
                .toList();
        return new ClientChannelIndex(indexed);
    }

    public List<ObservedChannelNamespace> all() {
        return observations;
    }

    public List<ObservedChannelNamespace> clientComponents() {
        return withRole(ObservedChannelNamespace.Role.CLIENT_COMPONENT);
    }

    public List<ObservedChannelNamespace> loaderSignals() {
        return withRole(ObservedChannelNamespace.Role.LOADER);
    }

    public List<ObservedChannelNamespace> protocolSignals() {
        return withRole(ObservedChannelNamespace.Role.PROTOCOL);
    }

    public boolean isEmpty() {
        return observations.isEmpty();
    }

    private List<ObservedChannelNamespace> withRole(ObservedChannelNamespace.Role role) {
        return observations.stream().filter(value -> value.role() == role).toList();
    }

    /**
     * Returns empty for null or any string that neither pattern fully matches. The modern form is
     * tried first.
     */
    public static Optional<String> namespaceId(String channel) {
        if (channel == null) return Optional.empty();
        String normalized = channel.trim().toLowerCase(Locale.ROOT);
        Matcher modern = MODERN_CHANNEL.matcher(normalized);
        if (modern.matches()) return Optional.of(modern.group(1));
        Matcher legacy = LEGACY_CHANNEL.matcher(normalized);
        return legacy.matches() ? Optional.of(legacy.group(1)) : Optional.empty();
    }

    private static ObservedChannelNamespace.Role role(String namespace) {
        if (LOADER_NAMESPACES.contains(namespace)) return ObservedChannelNamespace.Role.LOADER;
        if (PROTOCOL_NAMESPACES.contains(namespace)) return ObservedChannelNamespace.Role.PROTOCOL;
        return ObservedChannelNamespace.Role.CLIENT_COMPONENT;
    }

    private static String displayName(String namespace) {
        String known = DISPLAY_NAMES.get(namespace);
        if (known != null) return known;
        StringBuilder result = new StringBuilder(namespace.length());
        // Splits on runs of hyphen, underscore and dot, and capitalizes each token. For example,
        // "cut_through-v2" becomes "Cut Through v2", because tokens like "v2" keep their
        // lowercase.
        for (String token : namespace.split("[-_.]+")) {
            if (token.isBlank()) continue;
            if (!result.isEmpty()) result.append(' ');
            if (token.matches("v\\d+")) {
                result.append(token);
            } else {
                result.append(Character.toUpperCase(token.charAt(0)))
                    .append(token.substring(1));
            }
        }
        // A namespace made only of separators, such as "..", produces no tokens, so the raw
        // namespace is returned.
        return result.isEmpty() ? namespace : result.toString();
    }
}
