/*
 * Describes one channel namespace seen from a client: its raw id, display name, role, and the
 * channels observed under it. The compact constructor normalizes the id, then rejects ids outside
 * the namespace pattern, display names that are blank or longer than 160 characters, and any
 * channel that does not begin with the id followed by ':' or '|'. The accepted channels are
 * deduplicated and sorted, and at least one is required.
 */
package fr.valrirex.clientmodgate.scan;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/** A channel namespace observed from a client, with the channels seen under it. */
public record ObservedChannelNamespace(
        String rawId, String displayName, Role role, List<String> observations) {
    /**
     * Same characters and length as the namespace group in `ClientChannelIndex`'s patterns, so ids
     * taken from channels there pass.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[a-z0-9_.-]{1,128}");
    private static final int MAX_DISPLAY_NAME_LENGTH = 160;

    public ObservedChannelNamespace {
        Objects.requireNonNull(rawId, "rawId");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(observations, "observations");
        rawId = rawId.trim().toLowerCase(Locale.ROOT);
        displayName = displayName.trim();
        if (!SAFE_ID.matcher(rawId).matches()) {
            throw new IllegalArgumentException("Invalid observed namespace: " + rawId);
        }
        if (displayName.isEmpty() || displayName.length() > MAX_DISPLAY_NAME_LENGTH) {
            throw new IllegalArgumentException("Invalid observed namespace display name");
        }
        LinkedHashSet<String> normalizedObservations = new LinkedHashSet<>();
        for (String observation : observations) {
            // A null channel throws here instead of being skipped.
            Objects.requireNonNull(observation, "observation");
            String normalized = observation.trim().toLowerCase(Locale.ROOT);
            // Including the separator in the prefix means that with id "fabric",
            // "fabric:registry/sync" passes but "fabricx:foo" is rejected.
            if (normalized.isEmpty() || normalized.length() > LoaderObservation.MAX_CHANNEL_LENGTH
                    || (!normalized.startsWith(rawId + ":") && !normalized.startsWith(rawId + "|"))) {
                throw new IllegalArgumentException(
                        "Observation does not belong to namespace " + rawId);
            }
            for (int index = 0; index < normalized.length(); index++) {
                if (Character.isISOControl(normalized.charAt(index))) {
                    throw new IllegalArgumentException(
                            "Observed namespace evidence contains control characters");
                }
            }
            normalizedObservations.add(normalized);
        }
        // Duplicates that differ only in case or surrounding spaces collapse into one entry before
        // sorting.
        observations = normalizedObservations.stream().sorted().toList();
        // Checked after the loop, so an empty input list reaches this rejection.
        if (observations.isEmpty()) {
            throw new IllegalArgumentException("An observed namespace requires evidence");
        }
    }

    public boolean clientComponent() {
        return role == Role.CLIENT_COMPONENT;
    }

    public enum Role {
        CLIENT_COMPONENT,
        LOADER,
        PROTOCOL
    }
}
