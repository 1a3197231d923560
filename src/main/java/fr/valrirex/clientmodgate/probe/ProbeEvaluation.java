/*
 * Decides whether a client response to a probe shows the probed content: a probe counts as present
 * only when the response differs from the text a client without that content would render.
 */
package fr.valrirex.clientmodgate.probe;

import fr.valrirex.clientmodgate.config.ProbeSignature;
import fr.valrirex.clientmodgate.config.ProbeType;

import java.util.Objects;

/**
 * Client-independent probe semantics.
 */
public final class ProbeEvaluation {
    private ProbeEvaluation() {}

    public static String absentText(ProbeSignature signature, String translationFallback) {
        Objects.requireNonNull(signature, "signature");
        // For TRANSLATE probes the absent text is the fallback; for every other type it is the raw
        // key.
        return signature.type() == ProbeType.TRANSLATE ? translationFallback : signature.key();
    }

    public static boolean isPresent(ProbeSignature signature, String translationFallback, String response) {
        // A null response counts as absent.
        if (response == null) {
            return false;
        }
        return !absentText(signature, translationFallback).equals(response);
    }
}
