/*
 * Describes one sign line holding one to five probes, each surrounded by the delimiter, and splits
 * the client's rendered text back into one value per probe. The constructor rejects a delimiter
 * that appears in any probe's absent text, so splitting an absent probe's text cannot break the
 * line apart.
 */
package fr.valrirex.clientmodgate.probe;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Combines one to five probes into one sign line separated by delimiters.
 */
public record ProbeGroup(List<ProbeLine> probes, String delimiter) {
    public static final int MAX_PROBES = 5;
    public static final int MAX_RESPONSE_LENGTH = 384;

    public ProbeGroup {
        probes = List.copyOf(Objects.requireNonNull(probes, "probes"));
        delimiter = Objects.requireNonNull(delimiter, "delimiter");
        if (probes.isEmpty() || probes.size() > MAX_PROBES) {
            throw new IllegalArgumentException("A sign line must contain between one and five probes");
        }
        if (delimiter.isEmpty() || delimiter.length() > 32 || delimiter.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Invalid probe delimiter");
        }
        for (ProbeLine probe : probes) {
            if (probe.absentText().contains(delimiter)) {
                throw new IllegalArgumentException("The delimiter collides with an absent probe value");
            }
        }
    }

    /**
     * Decodes the exact response generated for this group; malformed responses yield an empty result.
     */
    public Optional<List<String>> decode(String response) {
        if (response == null || response.length() > MAX_RESPONSE_LENGTH) {
            return Optional.empty();
        }
        // A limit of -1 keeps trailing empty strings, so with two probes "DaDbD" splits into "",
        // "a", "b", "".
        String[] parts = response.split(Pattern.quote(delimiter), -1);
        // The response must start and end with the delimiter and yield exactly the probe count
        // plus two parts. A rendered value that contains the delimiter changes the count, and the
        // whole line is rejected.
        if (parts.length != probes.size() + 2 || !parts[0].isEmpty() || !parts[parts.length - 1].isEmpty()) {
            return Optional.empty();
        }
        // Values are returned in probe order, without the two outer empty parts.
        return Optional.of(List.of(parts).subList(1, parts.length - 1));
    }
}
