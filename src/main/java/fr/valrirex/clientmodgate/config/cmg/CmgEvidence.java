/*
 * One observation with an id and description cleaned by clean(), plus a confidence from 1 to 100;
 * invalid input throws at construction.
 */
package fr.valrirex.clientmodgate.config.cmg;

import java.util.Objects;

/** One passive detector observation (confidence between 1 and 100). */
public record CmgEvidence(String id, String description, int confidence) {

    private static final int MAX_TEXT_LENGTH = 200;

    public CmgEvidence {
        id = clean(id, "id");
        description = clean(description, "description");
        if (confidence < 1 || confidence > 100) {
            throw new IllegalArgumentException("confidence must be between 1 and 100");
        }
    }

    /**
     * Trims first, so whitespace-only text becomes empty and is rejected, and surrounding newlines
     * are dropped. A control character left inside, such as a tab between two letters, is
     * rejected. The 200 limit counts UTF-16 chars after trimming.
     */
    private static String clean(String value, String field) {
        value = Objects.requireNonNull(value, field).trim();
        if (value.isEmpty() || value.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException(
                    field + " must contain between 1 and " + MAX_TEXT_LENGTH + " characters");
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                throw new IllegalArgumentException(field + " contains control characters");
            }
        }
        return value;
    }
}
