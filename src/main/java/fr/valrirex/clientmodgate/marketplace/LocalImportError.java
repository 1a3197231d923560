/*
 * Failure categories for local imports, carried by LocalImportResult.Failure alongside a message.
 */
package fr.valrirex.clientmodgate.marketplace;

public enum LocalImportError {
    INVALID_NAME,
    NOT_FOUND,
    UNSAFE_FILE,
    TOO_LARGE,
    INVALID_ARCHIVE,
    NO_RELIABLE_FINGERPRINT,
    FILE_CHANGED,
    FILE_CONFLICT,
    STORAGE,
    CLOSED
}
