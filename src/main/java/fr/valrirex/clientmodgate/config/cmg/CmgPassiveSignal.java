/*
 * Pairs a mod id and display name with the CmgDetectionPolicy that applies and a single confidence
 * value. The constructor rejects nulls, blank names and confidence outside 1 to 100.
 */
package fr.valrirex.clientmodgate.config.cmg;

import java.util.Objects;

/**
 * Passive observation of a mod, with the policy that applies to it.
 */
public record CmgPassiveSignal(
        String modId,
        String displayName,
        CmgDetectionPolicy policy,
        int evidenceConfidence
) {

    public CmgPassiveSignal {
        modId = Objects.requireNonNull(modId, "modId");
        displayName = Objects.requireNonNull(displayName, "displayName");
        policy = Objects.requireNonNull(policy, "policy");
        // The null checks run first, so isBlank() never sees null. Unlike CmgEvidence, these
        // values are not trimmed.
        if (modId.isBlank() || displayName.isBlank()) {
            throw new IllegalArgumentException("Passive signal identity must not be blank");
        }
        if (evidenceConfidence < 1 || evidenceConfidence > 100) {
            throw new IllegalArgumentException("evidenceConfidence must be between 1 and 100");
        }
    }
}
