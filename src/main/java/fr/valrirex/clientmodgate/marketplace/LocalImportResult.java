/*
 * Represents a local import outcome as one of two records: Success with a non-null installation,
 * or Failure with a non-null LocalImportError. The static factories build them, and successful()
 * and installation() let callers branch without pattern matching. Both constructors turn a null
 * message into an empty string.
 */
package fr.valrirex.clientmodgate.marketplace;

import java.util.Objects;
import java.util.Optional;

public sealed interface LocalImportResult permits LocalImportResult.Success, LocalImportResult.Failure {
    boolean successful();

    Optional<LocalImportInstallation> installation();

    String message();

    static Success success(LocalImportInstallation installation, String message) {
        return new Success(installation, message);
    }

    static Failure failure(LocalImportError error, String message) {
        return new Failure(error, message);
    }

    /**
     * The installation is stored as value; the constructor's null check guarantees that
     * Optional.of in installation() never throws.
     */
    record Success(LocalImportInstallation value, String message) implements LocalImportResult {
        public Success {
            Objects.requireNonNull(value, "value");
            message = Objects.requireNonNullElse(message, "");
        }

        @Override
        public boolean successful() {
            return true;
        }

        @Override
        public Optional<LocalImportInstallation> installation() {
            return Optional.of(value);
        }
    }

    /**
     * A failure carries only the error category and message, so installation() is always empty.
     */
    record Failure(LocalImportError error, String message) implements LocalImportResult {
        public Failure {
            Objects.requireNonNull(error, "error");
            message = Objects.requireNonNullElse(message, "");
        }

        @Override
        public boolean successful() {
            return false;
        }

        @Override
        public Optional<LocalImportInstallation> installation() {
            return Optional.empty();
        }
    }
}
