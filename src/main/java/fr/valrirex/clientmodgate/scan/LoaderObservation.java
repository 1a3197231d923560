/*
 * Represents what a client reported about itself: a brand string and a set of channel names. The
 * constructor cleans the brand by turning control characters into '?', capping it at 256
 * characters and trimming it. It normalizes channels by trimming and lowercasing them, silently
 * dropping empty, over-long or control-bearing ones, and keeping at most 1024. The `with*` and
 * `merge` methods return new instances and never replace a brand that is already set. `type`
 * infers the loader from brand tokens first and from channel namespaces second.
 */
package fr.valrirex.clientmodgate.scan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Normalized client brand and channels observed from a player. */
public record LoaderObservation(String rawBrand, Set<String> channels) {
    public static final int MAX_BRAND_LENGTH = 256;
    public static final int MAX_CHANNEL_LENGTH = 256;
    public static final int MAX_CHANNELS = 1024;

    public LoaderObservation {
        rawBrand = sanitizeBrand(rawBrand);
        Objects.requireNonNull(channels, "channels");
        LinkedHashSet<String> normalizedChannels = new LinkedHashSet<>();
        for (String channel : channels) {
            String normalized = normalizeChannel(channel);
            // Once 1024 channels are kept, the rest are skipped rather than rejected, so which
            // ones survive depends on the input set's iteration order.
            if (normalized == null || normalizedChannels.size() >= MAX_CHANNELS) continue;
            normalizedChannels.add(normalized);
        }
        // `Set.copyOf` gives an unmodifiable set without a defined order; `sortedChannels`
        // provides a stable order.
        channels = Set.copyOf(normalizedChannels);
    }

    public static LoaderObservation unknown() {
        return new LoaderObservation("", Set.of());
    }

    public static LoaderObservation fromBrand(String brand) {
        return unknown().withBrand(brand);
    }

    public static LoaderObservation fromChannel(String channel) {
        return unknown().withChannel(channel);
    }

    public LoaderObservation withBrand(String brand) {
        String sanitized = sanitizeBrand(brand);
        // The first non-empty brand wins. For example, `fromBrand("fabric").withBrand("forge")`
        // still reports "fabric", and a blank brand never clears one.
        if (sanitized.isEmpty() || !rawBrand.isEmpty()) return this;
        return new LoaderObservation(sanitized, channels);
    }

    public LoaderObservation withChannel(String channel) {
        String normalized = normalizeChannel(channel);
        // Invalid channels, duplicates and channels beyond the cap return this same instance.
        if (normalized == null || channels.contains(normalized)
                || channels.size() >= MAX_CHANNELS) return this;
        // Each added channel copies the whole set, so `withChannels` performs one copy per new
        // channel.
        LinkedHashSet<String> updated = new LinkedHashSet<>(channels);
        updated.add(normalized);
        return new LoaderObservation(rawBrand, updated);
    }

    public LoaderObservation withChannels(Collection<String> observedChannels) {
        Objects.requireNonNull(observedChannels, "observedChannels");
        LoaderObservation updated = this;
        for (String channel : observedChannels) updated = updated.withChannel(channel);
        return updated;
    }

    public LoaderObservation merge(LoaderObservation other) {
        Objects.requireNonNull(other, "other");
        // This instance's brand is kept when it is non-empty, and channels are unioned up to the
        // cap.
        return withBrand(other.rawBrand).withChannels(other.channels);
    }

    public LoaderType type() {
        LoaderType brandType = inferBrand(rawBrand);
        LoaderType channelType = inferChannels(channels);
        // A brand naming a specific loader decides the result. For example, brand "vanilla" with a
        // "fabric:registry/sync" channel yields FABRIC, because a vanilla or unknown brand falls
        // through to the channels.
        if (brandType != LoaderType.UNKNOWN && brandType != LoaderType.VANILLA) {
            return brandType;
        }
        if (channelType != LoaderType.UNKNOWN) return channelType;
        return brandType;
    }

    public List<String> sortedChannels() {
        return channels.stream().sorted().toList();
    }

    private static LoaderType inferBrand(String brand) {
        if (brand == null || brand.isBlank()) return LoaderType.UNKNOWN;
        String normalized = brand.toLowerCase(Locale.ROOT);
        Set<String> tokens = new LinkedHashSet<>();
        // The brand is split on whitespace, comma, semicolon, slash and pipe. For example, "Forge,
        // Fabric" gives the tokens "forge" and "fabric", and `strongest` then returns FORGE.
        for (String token : normalized.split("[\\s,;/|]+")) {
            if (!token.isBlank()) tokens.add(token);
        }
        return strongest(tokens);
    }

    private static LoaderType inferChannels(Collection<String> observedChannels) {
        List<String> namespaces = new ArrayList<>();
        for (String channel : observedChannels) {
            int separator = channel.indexOf(':');
            // The namespace is the text before the first colon. A channel with no colon is
            // compared as a whole, so "fml|hs" stays "fml|hs".
            namespaces.add(separator < 0 ? channel : channel.substring(0, separator));
        }
        return strongest(new LinkedHashSet<>(namespaces));
    }

    /**
     * Checks run in a fixed priority, so a set holding both "fabric" and "forge" resolves to
     * FORGE.
     */
    private static LoaderType strongest(Set<String> values) {
        if (containsAny(values, "neoforge", "neo_forge")) return LoaderType.NEOFORGE;
        if (containsAny(values, "forge", "fml", "fml2", "fml3")) return LoaderType.FORGE;
        if (containsAny(values, "quilt", "quilt_loader", "qsl")) return LoaderType.QUILT;
        if (containsAny(values, "fabric", "fabricloader", "fabric_loader")) return LoaderType.FABRIC;
        if (containsAny(values, "vanilla")) return LoaderType.VANILLA;
        return LoaderType.UNKNOWN;
    }

    private static boolean containsAny(Set<String> values, String... candidates) {
        for (String candidate : candidates) if (values.contains(candidate)) return true;
        return false;
    }

    private static String sanitizeBrand(String brand) {
        if (brand == null) return "";
        StringBuilder safe = new StringBuilder(Math.min(brand.length(), MAX_BRAND_LENGTH));
        // The cap counts characters before trimming. Control characters become '?' rather than
        // being removed, so a trailing newline survives the trim as '?'.
        for (int index = 0; index < brand.length() && safe.length() < MAX_BRAND_LENGTH; index++) {
            char character = brand.charAt(index);
            safe.append(Character.isISOControl(character) ? '?' : character);
        }
        return safe.toString().trim();
    }

    private static String normalizeChannel(String channel) {
        if (channel == null) return null;
        String normalized = channel.trim().toLowerCase(Locale.ROOT);
        // The length limit applies after trimming. Control characters make the whole channel be
        // dropped rather than replaced.
        if (normalized.isEmpty() || normalized.length() > MAX_CHANNEL_LENGTH) return null;
        for (int index = 0; index < normalized.length(); index++) {
            if (Character.isISOControl(normalized.charAt(index))) return null;
        }
        return normalized;
    }
}
