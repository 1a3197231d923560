/*
 * Validated decision thresholds: a non-null mode, a minimum confidence from 0 to 100 and a
 * required evidence count from 1 to 32, all checked in the compact constructor, which throws on
 * any violation.
 */
package fr.valrirex.clientmodgate.config.cmg;

import java.util.Objects;

/**
 * Conditional detector decision rules.
 */
public record CmgDetectionPolicy(
        CmgPolicyMode mode,
        int minimumConfidence,
        int requiredEvidenceCount
) {

    public CmgDetectionPolicy {
        mode = Objects.requireNonNull(mode, "mode");
        if (minimumConfidence < 0 || minimumConfidence > 100) {
            throw new IllegalArgumentException(
                    "minimumConfidence must be between 0 and 100");
        }
        if (requiredEvidenceCount < 1 || requiredEvidenceCount > 32) {
            throw new IllegalArgumentException(
                    "requiredEvidenceCount must be between 1 and 32");
        }
    }

    /**
     * Pairs ALLOW with the highest allowed minimum confidence and the lowest allowed evidence
     * count.
     */
    public static CmgDetectionPolicy allowed() {
        return new CmgDetectionPolicy(CmgPolicyMode.ALLOW, 100, 1);
    }
}
