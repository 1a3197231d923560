package fr.valrirex.clientmodgate.penalty;

import java.time.Duration;
import java.util.Objects;

/**
 * What one detection brings for a given strike count: a kick only, a timed ban or a permanent
 * ban. A kick-only decision carries no ban, and a permanent one a zero duration that callers do
 * not read.
 */
public record PenaltyDecision(int strikes, boolean shouldBan, boolean permanent, Duration duration) {

    public PenaltyDecision {
        Objects.requireNonNull(duration, "duration");
        if (permanent && !shouldBan) {
            throw new IllegalArgumentException("A permanent decision must ban");
        }
        // A timed ban needs a positive length, or the ban would end the moment it is written.
        if (shouldBan && !permanent && (duration.isZero() || duration.isNegative())) {
            throw new IllegalArgumentException("A timed ban needs a positive duration");
        }
    }
}
