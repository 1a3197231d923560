/*
 * Holds one player's scan outcome as an immutable record whose compact constructor validates and
 * normalizes every field, so each instance keeps status, completion time, failure reason and
 * detected mods consistent with one another. The static factories pick the status for the caller:
 * inProgress leaves the end time unset, completed derives CLEAN, DETECTED or BLOCKED from the
 * mods, and failed and bypassed carry no mods. The with-methods copy a result with one field
 * changed by calling the same constructor, so every check runs again on the copy.
 */
package fr.valrirex.clientmodgate.scan;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Validated result of a player scan, in progress or finished. */
public record ScanResult(
        UUID uuid,
        String playerName,
        ScanStatus status,
        Instant startedAt,
        Instant completedAt,
        LoaderObservation loader,
        List<DetectedMod> detectedMods,
        int checkedSignatures,
        String failureReason
) {

    /**
     * The player name limit is checked after trimming and rejects the value. An over-long failure
     * reason is cut short instead. More than this many mods is rejected.
     */
    private static final int MAX_PLAYER_NAME_LENGTH = 64;
    private static final int MAX_FAILURE_REASON_LENGTH = 512;
    private static final int MAX_DETECTED_MODS = 4096;

    public ScanResult {
        Objects.requireNonNull(uuid, "uuid");
        playerName = validText(playerName, "playerName", MAX_PLAYER_NAME_LENGTH);
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(startedAt, "startedAt");
        Objects.requireNonNull(loader, "loader");
        Objects.requireNonNull(detectedMods, "detectedMods");
        if (checkedSignatures < 0) {
            throw new IllegalArgumentException("checkedSignatures must not be negative");
        }
        // Because complete() is false only for IN_PROGRESS, an in-progress scan must have a null
        // completedAt and every other status must have one. For example, CLEAN with a null end
        // time throws.
        if (status.complete() != (completedAt != null)) {
            throw new IllegalArgumentException("completedAt does not match scan status");
        }
        if (completedAt != null && completedAt.isBefore(startedAt)) {
            throw new IllegalArgumentException("completedAt is before startedAt");
        }
        if (detectedMods.size() > MAX_DETECTED_MODS) {
            throw new IllegalArgumentException("Too many detected mods");
        }

        // Sorting a copy leaves the caller's list untouched and gives a stored order by id. The
        // set then catches a repeated id, such as two entries with the same id.
        List<DetectedMod> sortedMods = new ArrayList<>(detectedMods);
        sortedMods.sort(Comparator.comparing(DetectedMod::id));
        Set<String> seenIds = new HashSet<>();
        for (DetectedMod detectedMod : sortedMods) {
            if (!seenIds.add(detectedMod.id())) {
                throw new IllegalArgumentException("Duplicate detected mod id: " + detectedMod.id());
            }
        }
        // The stored list is an unmodifiable copy, so later changes to the caller's list cannot
        // reach the record.
        detectedMods = List.copyOf(sortedMods);
        // A null reason becomes empty and whitespace is trimmed before the length check. A
        // 600-character reason keeps only its first 512 characters.
        failureReason = failureReason == null ? "" : failureReason.trim();
        if (failureReason.length() > MAX_FAILURE_REASON_LENGTH) {
            failureReason = failureReason.substring(0, MAX_FAILURE_REASON_LENGTH);
        }
        // Together with the next check, a non-empty reason is present exactly when the status is
        // FAILED.
        if (status == ScanStatus.FAILED && failureReason.isEmpty()) {
            throw new IllegalArgumentException("A failed scan requires a reason");
        }
        if (status != ScanStatus.FAILED && !failureReason.isEmpty()) {
            throw new IllegalArgumentException("Only a failed scan may contain a failure reason");
        }
        if (status == ScanStatus.CLEAN && !detectedMods.isEmpty()) {
            throw new IllegalArgumentException("A clean scan cannot contain detected mods");
        }
        if ((status == ScanStatus.IN_PROGRESS || status == ScanStatus.FAILED || status == ScanStatus.BYPASSED)
                && !detectedMods.isEmpty()) {
            throw new IllegalArgumentException(status + " cannot contain detected mods");
        }
        // DETECTED means at least one mod was found and none of them is blocked.
        if (status == ScanStatus.DETECTED
                && (detectedMods.isEmpty() || detectedMods.stream().anyMatch(DetectedMod::blocked))) {
            throw new IllegalArgumentException("DETECTED requires only allowed detected mods");
        }
        // BLOCKED needs at least one blocked mod, and allowed mods may appear next to it.
        if (status == ScanStatus.BLOCKED && detectedMods.stream().noneMatch(DetectedMod::blocked)) {
            throw new IllegalArgumentException("BLOCKED requires at least one blocked mod");
        }
    }

    public static ScanResult inProgress(
            UUID uuid,
            String playerName,
            Instant startedAt,
            LoaderObservation loader,
            int checkedSignatures) {
        return new ScanResult(
                uuid,
                playerName,
                ScanStatus.IN_PROGRESS,
                startedAt,
                null,
                loader,
                List.of(),
                checkedSignatures,
                ""
        );
    }

    public static ScanResult completed(
            UUID uuid,
            String playerName,
            Instant startedAt,
            Instant completedAt,
            LoaderObservation loader,
            List<DetectedMod> detectedMods,
            int checkedSignatures) {
        // The status follows the same rules the constructor enforces. No mods gives CLEAN, any
        // blocked mod gives BLOCKED, and otherwise the result is DETECTED. For example, two mods
        // with one blocked yields BLOCKED.
        ScanStatus status = detectedMods.isEmpty()
                ? ScanStatus.CLEAN
                : detectedMods.stream().anyMatch(DetectedMod::blocked)
                ? ScanStatus.BLOCKED
                : ScanStatus.DETECTED;
        return new ScanResult(
                uuid,
                playerName,
                status,
                startedAt,
                completedAt,
                loader,
                detectedMods,
                checkedSignatures,
                ""
        );
    }

    /**
     * The constructor rejects a blank or null reason here and needs a non-null completedAt,
     * because FAILED counts as complete.
     */
    public static ScanResult failed(
            UUID uuid,
            String playerName,
            Instant startedAt,
            Instant completedAt,
            LoaderObservation loader,
            int checkedSignatures,
            String failureReason) {
        return new ScanResult(
                uuid,
                playerName,
                ScanStatus.FAILED,
                startedAt,
                completedAt,
                loader,
                List.of(),
                checkedSignatures,
                failureReason
        );
    }

    public static ScanResult bypassed(
            UUID uuid,
            String playerName,
            Instant startedAt,
            Instant completedAt,
            LoaderObservation loader,
            int checkedSignatures) {
        return new ScanResult(
                uuid,
                playerName,
                ScanStatus.BYPASSED,
                startedAt,
                completedAt,
                loader,
                List.of(),
                checkedSignatures,
                ""
        );
    }

    /**
     * Because this rebuilds through the constructor, the copy keeps the current status and mods
     * and is validated again.
     */
    public ScanResult withLoader(LoaderObservation updatedLoader) {
        return new ScanResult(
                uuid,
                playerName,
                status,
                startedAt,
                completedAt,
                updatedLoader,
                detectedMods,
                checkedSignatures,
                failureReason
        );
    }

    /**
     * A negative count throws here, as it does at construction.
     */
    public ScanResult withCheckedSignatures(int checked) {
        return new ScanResult(
                uuid,
                playerName,
                status,
                startedAt,
                completedAt,
                loader,
                detectedMods,
                checked,
                failureReason
        );
    }

    public List<DetectedMod> blockedMods() {
        // Returns the blocked subset in the stored id order as an unmodifiable list.
        return detectedMods.stream().filter(DetectedMod::blocked).toList();
    }

    /**
     * Returns the trimmed value, so "  Steve  " is stored as "Steve". A value that is empty after
     * trimming, too long, or holds an inner control character such as a tab is rejected.
     */
    private static String validText(String value, String field, int maximumLength) {
        Objects.requireNonNull(value, field);
        String trimmed = value.trim();
        if (trimmed.isEmpty() || trimmed.length() > maximumLength) {
            throw new IllegalArgumentException("Invalid " + field);
        }
        for (int index = 0; index < trimmed.length(); index++) {
            if (Character.isISOControl(trimmed.charAt(index))) {
                throw new IllegalArgumentException(field + " contains control characters");
            }
        }
        return trimmed;
    }
}
