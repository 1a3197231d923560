/*
 * Combines observations into one score. assess() keeps one entry per id and sorts the entries by
 * id. It treats the entries as independent and reports the chance that at least one holds as a
 * rounded percentage. It then checks both the entry count and the score against a
 * CmgDetectionPolicy.
 */
package fr.valrirex.clientmodgate.config.cmg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Combined confidence for independent passive observations. */
public record CmgEvidenceAssessment(
        int confidence,
        List<CmgEvidence> evidence,
        boolean meetsThreshold
) {

    public CmgEvidenceAssessment {
        if (confidence < 0 || confidence > 100) {
            throw new IllegalArgumentException("confidence must be between 0 and 100");
        }
        // List.copyOf stores an immutable copy and rejects null entries.
        evidence = List.copyOf(Objects.requireNonNull(evidence, "evidence"));
    }

    public static CmgEvidenceAssessment assess(
            CmgDetectionPolicy policy,
            Collection<CmgEvidence> observations
    ) {
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(observations, "observations");
        Map<String, CmgEvidence> distinct = new LinkedHashMap<>();
        for (CmgEvidence evidence : observations) {
            CmgEvidence observation = Objects.requireNonNull(evidence, "observations entry");
            // A repeated id keeps the higher confidence; on a tie the first one seen stays.
            distinct.merge(observation.id(), observation,
                    (first, replacement) ->
                            replacement.confidence() > first.confidence() ? replacement : first);
        }
        List<CmgEvidence> ordered = new ArrayList<>(distinct.values());
        // Sorting by id makes the stored list, and the order of the floating-point product,
        // independent of input order.
        ordered.sort(Comparator.comparing(CmgEvidence::id));

        // absence is the product of (1 - c/100). For 60 and 50 it is 0.4 * 0.5 = 0.2, giving 80.
        // Any single 100 makes it 0 and the score 100.
        double absence = 1.0D;
        for (CmgEvidence evidence : ordered) {
            absence *= 1.0D - evidence.confidence() / 100.0D;
        }
        int confidence = ordered.isEmpty() ? 0
                : Math.min(100, Math.max(0,
                        (int) Math.round((1.0D - absence) * 100.0D)));
        // Both limits must hold, and the count is of distinct ids, not raw observations.
        boolean meetsThreshold = ordered.size() >= policy.requiredEvidenceCount()
                && confidence >= policy.minimumConfidence();
        return new CmgEvidenceAssessment(confidence, ordered, meetsThreshold);
    }
}
