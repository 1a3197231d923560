/*
 * Builds an immutable, validated settings snapshot from a Bukkit `FileConfiguration`. `load` reads
 * each section, clamps numbers into fixed ranges, drops malformed entries and reports each drop
 * through the `warning` consumer, then hands everything to the record constructor, which freezes
 * every collection. The `signatures` section is read twice: once into probe definitions and once
 * into per-id detection policies, which may be overridden by a separate `cmg-policy` section. The
 * lookup methods then answer policy, passive-signal and blocked-brand questions against the
 * normalized keys stored at load time.
 */
package fr.valrirex.clientmodgate.config;

import fr.valrirex.clientmodgate.config.cmg.CmgDetectionPolicy;
import fr.valrirex.clientmodgate.config.cmg.CmgPassiveSignal;
import fr.valrirex.clientmodgate.config.cmg.CmgPolicyMode;
import fr.valrirex.clientmodgate.i18n.PluginLanguage;
import fr.valrirex.clientmodgate.penalty.PenaltySchedule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Neutral, validated plugin settings.
 */
public record GateConfig(
        PluginLanguage language,
        int joinDelayTicks,
        int closeEditorDelayTicks,
        int responseTimeoutTicks,
        int maxRetries,
        boolean failClosed,
        PenaltySchedule penaltySchedule,
        Duration strikeResetAfter,
        boolean debug,
        boolean announceVerifiedJoin,
        boolean adminNotificationsEnabled,
        boolean adminNotifyCleanJoins,
        boolean adminNotifyDetections,
        boolean adminShowLoader,
        List<ProbeSignature> signatures,
        Map<String, CmgDetectionPolicy> detectionPolicies,
        Set<String> blockedSignatureIds,
        Map<String, String> blockedChannels,
        Map<String, String> blockedBrandSubstrings,
        Map<String, CmgPassiveSignal> cmgChannelSignals,
        Map<String, CmgPassiveSignal> cmgNamespaceSignals,
        Map<String, CmgPassiveSignal> cmgBrandSignals
) {
    /**
     * A key needs 1 to 200 characters from letters, digits and `_ . : / -`; the empty default read
     * for a missing key therefore fails.
     */
    private static final Pattern SAFE_KEY = Pattern.compile("[A-Za-z0-9_.:/-]{1,200}");

    /**
     * Null scalars fail fast, and the `copyOf` calls make every collection unmodifiable and reject
     * null elements. Map.copyOf and Set.copyOf do not keep the insertion order built by the
     * readers, so iteration order over these fields is unspecified.
     */
    public GateConfig {
        language = Objects.requireNonNull(language, "language");
        penaltySchedule = Objects.requireNonNull(penaltySchedule, "penaltySchedule");
        strikeResetAfter = Objects.requireNonNull(strikeResetAfter, "strikeResetAfter");
        signatures = List.copyOf(signatures);
        detectionPolicies = Map.copyOf(detectionPolicies);
        blockedSignatureIds = Set.copyOf(blockedSignatureIds);
        blockedChannels = Map.copyOf(blockedChannels);
        blockedBrandSubstrings = Map.copyOf(blockedBrandSubstrings);
        cmgChannelSignals = Map.copyOf(cmgChannelSignals);
        cmgNamespaceSignals = Map.copyOf(cmgNamespaceSignals);
        cmgBrandSignals = Map.copyOf(cmgBrandSignals);
    }

    /**
     * Bad values never abort loading: they are clamped or skipped, and a message is passed to
     * `warning` instead.
     */
    public static GateConfig load(FileConfiguration source, Consumer<String> warning) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(warning, "warning");

        String configuredLanguage = source.getString("language", "en");
        // An unknown language code falls back to English after one warning.
        PluginLanguage language = PluginLanguage.find(configuredLanguage).orElseGet(() -> {
            warning.accept("Unsupported language '" + configuredLanguage + "'; English will be used.");
            return PluginLanguage.EN;
        });

        int joinDelay = bounded(source.getInt("settings.join-delay-ticks", 10), 0, 200);
        boolean quietCheck = source.getBoolean("settings.quiet-check", true);
        // Quiet checks force the close delay to 0 whatever the configured value; otherwise it is
        // clamped to 0..20.
        int closeDelay = quietCheck ? 0 : bounded(source.getInt("settings.close-interface-delay-ticks", 0), 0, 20);
        // The lower bound `closeDelay + 1` keeps the timeout after the close delay: with
        // quiet-check off and a close delay of 20, a configured timeout of 10 becomes 21.
        int timeout = bounded(source.getInt("settings.response-timeout-ticks", 40), closeDelay + 1, 400);
        int retries = bounded(source.getInt("settings.max-retries", 1), 0, 5);
        List<ProbeSignature> signatures = readSignatures(source.getConfigurationSection("signatures"), warning);
        // Both readers skip disabled entries, but only `readSignatures` checks type and key, so an
        // enabled id dropped there can still receive a policy here.
        Map<String, CmgDetectionPolicy> policies = readDetectionPolicies(
                source.getConfigurationSection("signatures"), source.getConfigurationSection("cmg-policy"), warning);
        // Ids whose mode blocks are copied out of the policies, so this set and
        // `isSignatureBlocked` give the same answer for every id loaded.
        Set<String> blockedSignatures = policies.entrySet().stream()
                .filter(entry -> entry.getValue().mode().blocks())
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        return new GateConfig(
                language,
                joinDelay,
                closeDelay,
                timeout,
                retries,
                source.getBoolean("settings.fail-closed", true),
                PenaltySchedule.load(source, warning),
                Duration.ofDays(bounded(source.getInt("bans.reset-after-days", 90), 0, 3650)),
                source.getBoolean("settings.debug", false),
                source.getBoolean("settings.announce-verified-join", true),
                source.getBoolean("admin-notifications.enabled", true),
                source.getBoolean("admin-notifications.clean-joins", true),
                source.getBoolean("admin-notifications.detections", true),
                source.getBoolean("admin-notifications.show-loader", true),
                signatures,
                policies,
                blockedSignatures,
                readStringMap(source.getConfigurationSection("blocked-channels"), true, warning),
                readStringMap(source.getConfigurationSection("blocked-brand-substrings"), false, warning),
                readPassiveSignals(source.getConfigurationSection("cmg-channel-signals"), warning),
                readPassiveSignals(source.getConfigurationSection("cmg-namespace-signals"), warning),
                readPassiveSignals(source.getConfigurationSection("cmg-brand-signals"), warning)
        );
    }

    /**
     * Null and unknown ids both resolve to the allowed policy, so callers never get null.
     */
    public CmgDetectionPolicy detectionPolicy(String signatureId) {
        return signatureId == null ? CmgDetectionPolicy.allowed()
                : detectionPolicies.getOrDefault(signatureId, CmgDetectionPolicy.allowed());
    }

    public CmgPolicyMode signaturePolicy(String signatureId) {
        return detectionPolicy(signatureId).mode();
    }

    public boolean isSignatureBlocked(String signatureId) {
        return signaturePolicy(signatureId).blocks();
    }

    public boolean isSignatureMonitored(String signatureId) {
        return signaturePolicy(signatureId).monitors();
    }

    /**
     * The lookup is trimmed and lower-cased to match keys stored lower-cased by
     * `readPassiveSignals`, and it is an exact match, not a substring match.
     */
    public Optional<CmgPassiveSignal> cmgNamespaceSignal(String namespace) {
        return namespace == null ? Optional.empty()
                : Optional.ofNullable(cmgNamespaceSignals.get(namespace.trim().toLowerCase(Locale.ROOT)));
    }

    public Optional<CmgPassiveSignal> cmgBrandSignal(String brand) {
        if (brand == null) {
            return Optional.empty();
        }
        String normalized = brand.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return Optional.empty();
        }
        // Because the stored map has unspecified order, when several fragments match one brand,
        // which signal is returned is not fixed by their order in the file.
        return cmgBrandSignals.entrySet().stream()
                .filter(entry -> containsDelimitedBrandFragment(normalized, entry.getKey()))
                .map(Map.Entry::getValue)
                .findFirst();
    }

    /**
     * Matches only whole tokens: the fragment must not be bordered by a letter or digit on either
     * side. With brand "a-forge" and fragment "forge", the match at index 2 follows '-' and
     * reaches the end, so the result is true; "forgeless" fails on the right boundary and has no
     * later match.
     */
    private static boolean containsDelimitedBrandFragment(String brand, String fragment) {
        String expected = fragment.trim().toLowerCase(Locale.ROOT);
        if (expected.isEmpty()) {
            return false;
        }
        int index;
        // Each new search starts one past the last hit, so a later occurrence with clean
        // boundaries can still succeed. The loop stops once the remaining text is shorter than the
        // fragment.
        for (int from = 0; from <= brand.length() - expected.length(); from = index + 1) {
            index = brand.indexOf(expected, from);
            if (index < 0) {
                return false;
            }
            int end = index + expected.length();
            boolean leftBoundary = index == 0 || !Character.isLetterOrDigit(brand.charAt(index - 1));
            boolean rightBoundary = end == brand.length() || !Character.isLetterOrDigit(brand.charAt(end));
            if (leftBoundary && rightBoundary) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike `cmgBrandSignal`, this is a plain substring test with no boundary check or trim. For
     * example, any brand containing "abc" matches the key "abc", even inside a longer word.
     */
    public Optional<String> blockedBrand(String brand) {
        if (brand == null) {
            return Optional.empty();
        }
        String normalized = brand.toLowerCase(Locale.ROOT);
        return blockedBrandSubstrings.entrySet().stream()
                .filter(entry -> normalized.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .findFirst();
    }

    /**
     * A missing section yields an empty list plus a warning. Disabled entries are skipped
     * silently, and malformed ones are skipped with a warning.
     */
    private static List<ProbeSignature> readSignatures(ConfigurationSection section, Consumer<String> warning) {
        List<ProbeSignature> result = new ArrayList<>();
        if (section == null) {
            warning.accept("No mods are installed.");
            return result;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection item = section.getConfigurationSection(id);
            if (item == null || !item.getBoolean("enabled", true)) {
                continue;
            }

            // The display name defaults to the id, and the type is read case-insensitively with
            // TRANSLATE as the default, so "keybind" yields KEYBIND.
            String displayName = item.getString("display-name", id);
            String rawType = item.getString("type", "TRANSLATE");
            String key = item.getString("key", "").trim();
            ProbeType type;
            try {
                type = ProbeType.valueOf(rawType.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                warning.accept("Mod rule '" + id + "' was ignored because its format is unsupported.");
                continue;
            }
            if (!SAFE_KEY.matcher(key).matches()) {
                warning.accept("Mod rule '" + id + "' was ignored because its definition is invalid.");
                continue;
            }
            result.add(new ProbeSignature(id, displayName, type, key));
        }
        return result;
    }

    private static Map<String, CmgDetectionPolicy> readDetectionPolicies(
            ConfigurationSection signatures, ConfigurationSection policies, Consumer<String> warning) {
        Map<String, CmgDetectionPolicy> result = new LinkedHashMap<>();
        if (signatures == null) {
            return result;
        }
        for (String id : signatures.getKeys(false)) {
            ConfigurationSection signature = signatures.getConfigurationSection(id);
            if (signature == null || !signature.getBoolean("enabled", true)) {
                continue;
            }
            // An entry under `cmg-policy` takes precedence over the signature's own `policy` key,
            // which is only consulted when the former is absent.
            Object rawPolicy = policies == null ? null : policies.get(id);
            if (rawPolicy == null) {
                rawPolicy = signature.get("policy");
            }
            // A missing policy means ALLOW without a warning; an unparseable one means ALLOW with
            // a warning.
            CmgPolicyMode mode = rawPolicy == null ? CmgPolicyMode.ALLOW : CmgPolicyMode.parse(rawPolicy)
                    .orElseGet(() -> {
                        warning.accept("CMG policy '" + id
                                + "' was ignored: ALLOW, MONITOR, BLOCK, true, or false is required.");
                        return CmgPolicyMode.ALLOW;
                    });
            // Out-of-range values are clamped, not rejected: a confidence of 150 becomes 100 and
            // an evidence count of 0 becomes 1.
            int minimumConfidence = bounded(signature.getInt("minimum-confidence", 80), 0, 100);
            int requiredEvidence = bounded(signature.getInt("required-evidence-count", 1), 1, 32);
            result.put(id, new CmgDetectionPolicy(mode, minimumConfidence, requiredEvidence));
        }
        // Report every unparseable entry under `cmg-policy` that the loop above did not read
        // (and report) already, such as those of ids with no signature.
        if (policies != null) {
            for (String id : policies.getKeys(false)) {
                // A null value here means the loop fell back to the signature's own `policy`, so
                // this entry was never reported there.
                if (CmgPolicyMode.parse(policies.get(id)).isEmpty()
                        && (policies.get(id) == null || !result.containsKey(id))) {
                    warning.accept("CMG policy '" + id
                            + "' was ignored: ALLOW, MONITOR, BLOCK, true, or false is required.");
                }
            }
        }
        return result;
    }

    private static Map<String, CmgPassiveSignal> readPassiveSignals(
            ConfigurationSection section, Consumer<String> warning) {
        Map<String, CmgPassiveSignal> result = new LinkedHashMap<>();
        if (section == null) {
            return result;
        }
        for (String rawKey : section.getKeys(false)) {
            // Each signal must be a nested section; a scalar value under the key is rejected.
            ConfigurationSection item = section.getConfigurationSection(rawKey);
            if (item == null) {
                warning.accept("Invalid passive CMG signal ignored: " + rawKey);
                continue;
            }
            String modId = item.getString("mod-id", "").trim().toLowerCase(Locale.ROOT);
            String displayName = item.getString("display-name", "").trim();
            CmgPolicyMode mode = CmgPolicyMode.parse(item.get("policy")).orElse(null);
            // A mod id must start with a letter or digit and be at most 64 characters after
            // lower-casing. A display name and a parseable policy are both required.
            if (!modId.matches("[a-z0-9][a-z0-9_-]{0,63}") || displayName.isEmpty() || mode == null) {
                warning.accept("Invalid passive CMG signal ignored: " + rawKey);
                continue;
            }
            // The numbers are passed through unclamped, so any IllegalArgumentException from the
            // constructors drops the entry with the same warning.
            try {
                CmgDetectionPolicy policy = new CmgDetectionPolicy(mode,
                        item.getInt("minimum-confidence", 80),
                        item.getInt("required-evidence-count", 1));
                CmgPassiveSignal signal = new CmgPassiveSignal(modId, displayName, policy,
                        item.getInt("evidence-confidence", 80));
                // Keys are lower-cased but not trimmed. Keys differing only by case collapse, and
                // the later entry wins.
                result.put(rawKey.toLowerCase(Locale.ROOT), signal);
            } catch (IllegalArgumentException exception) {
                warning.accept("Invalid passive CMG signal ignored: " + rawKey);
            }
        }
        return result;
    }

    /**
     * Keys are lower-cased and trimmed, and a value falls back to the raw key when no string is
     * found. With `channelKeys`, a key must contain ':', so " NS:Chan " is stored as "ns:chan"
     * while "chan" is rejected.
     */
    private static Map<String, String> readStringMap(ConfigurationSection section, boolean channelKeys,
                                                     Consumer<String> warning) {
        Map<String, String> result = new LinkedHashMap<>();
        if (section == null) {
            return result;
        }
        for (String rawKey : section.getKeys(false)) {
            String key = rawKey.toLowerCase(Locale.ROOT).trim();
            String value = section.getString(rawKey, rawKey).trim();
            if (key.isEmpty() || value.isEmpty() || (channelKeys && !key.contains(":"))) {
                warning.accept("Invalid entry ignored in '" + section.getCurrentPath() + "': " + rawKey);
                continue;
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Clamps into the inclusive range: bounded(500, 0, 200) gives 200 and bounded(-3, 0, 200)
     * gives 0. It assumes minimum is not above maximum.
     */
    private static int bounded(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
