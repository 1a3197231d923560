package fr.valrirex.clientmodgate.config.cmg;

import fr.valrirex.clientmodgate.config.ProbeType;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * One CMG rule: a mod, how an active probe recognises it, which passive signals name it, and
 * the policy it gets unless the administrator overrides it under {@code cmg-policy}.
 *
 * <p>Ids, aliases, channels and brand fragments become settings keys, where a dot would open a
 * nested section, so none of them may contain one. Generated rules (marketplace and local
 * imports) are marked {@code generated}; bundled rules are not.</p>
 */
public record CmgPluginDefinition(
        String id,
        String displayName,
        String targetMinecraftVersion,
        CmgPolicyMode defaultPolicy,
        boolean generated,
        ProbeType type,
        String translationKey,
        List<String> aliases,
        List<String> channels,
        List<String> brandFragments,
        int minimumConfidence,
        int requiredEvidenceCount
) {
    /** The rule used for DetectedMod ids and passive mod ids. */
    private static final Pattern SAFE_ID = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");
    /** The same rule GateConfig applies to a signature key. */
    private static final Pattern SAFE_KEY = Pattern.compile("[A-Za-z0-9_.:/-]{1,200}");
    private static final Pattern SAFE_CHANNEL = Pattern.compile("[a-z0-9_-]{1,64}:[a-z0-9_/-]{1,128}");
    private static final Pattern SAFE_FRAGMENT = Pattern.compile("[a-z0-9_-]{1,64}");
    /** MarketplaceService trims names to this length before building a rule. */
    private static final int MAX_DISPLAY_NAME_LENGTH = 256;

    /**
     * Display names and versions are stripped; everything else must already be in its stored
     * form, so a decoded rule equals the one that was encoded.
     */
    public CmgPluginDefinition {
        Objects.requireNonNull(id, "id");
        displayName = Objects.requireNonNull(displayName, "displayName").strip();
        targetMinecraftVersion = Objects.requireNonNull(targetMinecraftVersion, "targetMinecraftVersion").strip();
        Objects.requireNonNull(defaultPolicy, "defaultPolicy");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(translationKey, "translationKey");
        aliases = List.copyOf(aliases);
        channels = List.copyOf(channels);
        brandFragments = List.copyOf(brandFragments);
        require(SAFE_ID.matcher(id).matches(), "Invalid CMG rule id: " + id);
        require(singleLine(displayName, MAX_DISPLAY_NAME_LENGTH), "Invalid display name for " + id);
        require(singleLine(targetMinecraftVersion, 64), "Invalid target version for " + id);
        require(SAFE_KEY.matcher(translationKey).matches(), "Invalid probe key for " + id);
        require(aliases.stream().allMatch(SAFE_ID.asMatchPredicate()), "Invalid alias for " + id);
        require(channels.stream().allMatch(SAFE_CHANNEL.asMatchPredicate()), "Invalid channel for " + id);
        require(brandFragments.stream().allMatch(SAFE_FRAGMENT.asMatchPredicate()),
                "Invalid brand fragment for " + id);
        // Builds the thresholds through CmgDetectionPolicy so both places apply the same bounds.
        new CmgDetectionPolicy(defaultPolicy, minimumConfidence, requiredEvidenceCount);
    }

    /**
     * An unconditional rule: {@code blocked} picks BLOCK or ALLOW the way
     * {@link CmgPolicyMode#fromBlocked} does, and there are no thresholds, so one observation of
     * any confidence is enough.
     */
    public CmgPluginDefinition(
            String id,
            String displayName,
            String targetMinecraftVersion,
            boolean blocked,
            boolean generated,
            ProbeType type,
            String translationKey,
            List<String> aliases,
            List<String> channels,
            List<String> brandFragments) {
        this(id, displayName, targetMinecraftVersion, CmgPolicyMode.fromBlocked(blocked), generated, type,
                translationKey, aliases, channels, brandFragments, 0, 1);
    }

    /** The name a generated rule is stored under in the plugins directory. */
    public String fileName() {
        return id + ".cmg";
    }

    /** Non-empty, at most {@code maximum} characters, and no control characters such as a line break. */
    private static boolean singleLine(String value, int maximum) {
        return !value.isEmpty() && value.length() <= maximum && value.chars().noneMatch(Character::isISOControl);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
