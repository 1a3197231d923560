/*
 * Holds one detected mod: a normalized id, a display name, a policy mode, 1 to 32 evidence
 * entries, and two threshold numbers. The compact constructor enforces these shapes and also
 * passes the mode and thresholds to `CmgDetectionPolicy` for its own checks. Confidence, evidence
 * count and descriptions, threshold status and blocking are not stored; each call rebuilds a
 * `CmgEvidenceAssessment` from the stored fields. `merge` combines two detections of the same id
 * into a new instance.
 */
package fr.valrirex.clientmodgate.scan;

import fr.valrirex.clientmodgate.config.cmg.CmgDetectionPolicy;
import fr.valrirex.clientmodgate.config.cmg.CmgEvidence;
import fr.valrirex.clientmodgate.config.cmg.CmgEvidenceAssessment;
import fr.valrirex.clientmodgate.config.cmg.CmgPolicyMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/** One detected mod with its evidence and detection policy. */
public record DetectedMod(String id, String displayName,
        CmgPolicyMode policy, List<CmgEvidence> observations,
        int minimumConfidence, int requiredEvidenceCount) {
    /**
     * Applied after trim and lowercase, so " Foo-Bar " is accepted as "foo-bar". Ids may be 1 to
     * 64 characters and must start with a letter or digit.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");
    private static final int MAX_DISPLAY_NAME_LENGTH = 160;
    private static final int MAX_EVIDENCE = 32;

    public DetectedMod {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(policy, "policy");
        id = id.trim().toLowerCase(Locale.ROOT);
        displayName = displayName.trim();
        if (!SAFE_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid detected mod id: " + id);
        }
        if (displayName.isEmpty() || displayName.length() > MAX_DISPLAY_NAME_LENGTH) {
            throw new IllegalArgumentException("Invalid detected mod display name");
        }
        for (int index = 0; index < displayName.length(); index++) {
            if (Character.isISOControl(displayName.charAt(index))) {
                throw new IllegalArgumentException(
                        "Detected mod display name contains control characters");
            }
        }
        // `List.copyOf` snapshots the list and throws on null elements, and the size check then
        // runs on that copy.
        observations = List.copyOf(Objects.requireNonNull(observations, "observations"));
        if (observations.isEmpty() || observations.size() > MAX_EVIDENCE) {
            throw new IllegalArgumentException(
                    "Detected mod must contain between 1 and "
                            + MAX_EVIDENCE + " observations");
        }
        // Built only so its constructor can apply its own checks; the instance is not kept.
        new CmgDetectionPolicy(policy, minimumConfidence, requiredEvidenceCount);
    }

    /**
     * Builds a detection from a single blocked flag, with one fixed evidence entry and thresholds
     * of 100 and 1.
     */
    public DetectedMod(String id, String displayName, boolean blocked) {
        this(id, displayName, CmgPolicyMode.fromBlocked(blocked),
                List.of(new CmgEvidence("legacy", "detected", 100)), 100, 1);
    }

    public static DetectedMod fromEvidence(String id, String displayName,
            CmgDetectionPolicy policy, Collection<CmgEvidence> evidence) {
        Objects.requireNonNull(policy, "policy");
        // The evidence collection is copied here too, so a null collection or a null element fails
        // immediately.
        return new DetectedMod(id, displayName, policy.mode(), List.copyOf(evidence),
                policy.minimumConfidence(), policy.requiredEvidenceCount());
    }

    public int confidence() {
        return assessment().confidence();
    }

    public int evidenceCount() {
        return assessment().evidence().size();
    }

    public List<String> evidence() {
        return assessment().evidence().stream().map(CmgEvidence::description).toList();
    }

    public boolean meetsThreshold() {
        return assessment().meetsThreshold();
    }

    /**
     * A blocking mode alone is not enough; the assessment must also meet its thresholds.
     */
    public boolean blocked() {
        return policy.blocks() && meetsThreshold();
    }

    public boolean monitored() {
        return policy.monitors();
    }

    /**
     * Keeps this instance's display name. Picks the mode with the higher ordinal, and takes the
     * larger value of each threshold.
     */
    public DetectedMod merge(DetectedMod other) {
        Objects.requireNonNull(other, "other");
        if (!id.equals(other.id)) {
            throw new IllegalArgumentException("Cannot merge detections for different mod IDs");
        }
        List<CmgEvidence> combined = new ArrayList<>(observations);
        combined.addAll(other.observations);
        CmgPolicyMode stricter = policy.ordinal() >= other.policy.ordinal() ? policy : other.policy;
        // The evidence kept is whatever the assessment returns for the combined list, computed
        // under the merged policy. The constructor then requires that list to hold 1 to 32
        // entries; otherwise it throws.
        return new DetectedMod(id, displayName, stricter, CmgEvidenceAssessment.assess(
                new CmgDetectionPolicy(stricter, Math.max(minimumConfidence, other.minimumConfidence),
                        Math.max(requiredEvidenceCount, other.requiredEvidenceCount)),
                combined).evidence(), Math.max(minimumConfidence, other.minimumConfidence),
                Math.max(requiredEvidenceCount, other.requiredEvidenceCount));
    }

    /**
     * Built fresh on each call, so every derived getter repeats the assessment.
     */
    private CmgEvidenceAssessment assessment() {
        return CmgEvidenceAssessment.assess(new CmgDetectionPolicy(
                policy, minimumConfidence, requiredEvidenceCount), observations);
    }
}
