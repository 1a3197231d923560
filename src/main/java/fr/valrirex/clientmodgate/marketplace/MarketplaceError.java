/*
 * Error codes carried by MarketplaceException and MarketplaceResult.Failure; LocalImportService
 * maps them to its own codes.
 */
package fr.valrirex.clientmodgate.marketplace;

public enum MarketplaceError {
    DISABLED,
    INVALID_REQUEST,
    AUTHENTICATION,
    NOT_FOUND,
    NO_COMPATIBLE_FILE,
    RATE_LIMITED,
    NETWORK,
    REMOTE_RESPONSE,
    DOWNLOAD_TOO_LARGE,
    DISTRIBUTION_RESTRICTED,
    HASH_MISMATCH,
    INVALID_ARCHIVE,
    NO_RELIABLE_FINGERPRINT,
    ALREADY_INSTALLED,
    FILE_CONFLICT,
    STORAGE
}
