/*
 * Sealed success-or-failure outcome: Success holds a non-null value and Failure a non-null error
 * code, and both turn a null message into an empty string. Callers check successful() or value(),
 * and the static factories pick the variant.
 */
package fr.valrirex.clientmodgate.marketplace;

import java.util.Objects;
import java.util.Optional;

/** Explicit success/failure outcome for marketplace operations. */
public sealed interface MarketplaceResult<T>
        permits MarketplaceResult.Success, MarketplaceResult.Failure {

    boolean successful();

    Optional<T> value();

    String message();

    static <T> Success<T> success(T value, String message) {
        return new Success<>(value, message);
    }

    static <T> Failure<T> failure(MarketplaceError error, String message) {
        return new Failure<>(error, message);
    }

    record Success<T>(T result, String message) implements MarketplaceResult<T> {
        public Success {
            Objects.requireNonNull(result, "result");
            message = Objects.requireNonNullElse(message, "");
        }

        @Override
        public boolean successful() {
            return true;
        }

        @Override
        public Optional<T> value() {
            // Never empty, because the constructor rejected a null result.
            return Optional.of(result);
        }
    }

    record Failure<T>(MarketplaceError error, String message) implements MarketplaceResult<T> {
        public Failure {
            Objects.requireNonNull(error, "error");
            message = Objects.requireNonNullElse(message, "");
        }

        @Override
        public boolean successful() {
            return false;
        }

        @Override
        public Optional<T> value() {
            // A failure has no value; its cause is in error().
            return Optional.empty();
        }
    }
}
