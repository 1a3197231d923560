/*
 * Pairs a probe signature with its translation fallback and exposes the text an absent probe
 * renders as.
 */
package fr.valrirex.clientmodgate.probe;

import fr.valrirex.clientmodgate.config.ProbeSignature;

public record ProbeLine(ProbeSignature signature, String fallback) {
    public String absentText() {
        return ProbeEvaluation.absentText(signature, fallback);
    }
}
