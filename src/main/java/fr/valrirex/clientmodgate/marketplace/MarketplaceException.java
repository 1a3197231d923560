/*
 * Checked exception paired with a MarketplaceError so callers can branch on error();
 * LocalImportService maps that code to a local error code.
 */
package fr.valrirex.clientmodgate.marketplace;

/** Internal exception carrying the marketplace error that caused it. */
final class MarketplaceException extends Exception {

    private final MarketplaceError error;

    MarketplaceException(MarketplaceError error, String message) {
        super(message);
        this.error = error;
    }

    MarketplaceException(MarketplaceError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    MarketplaceError error() {
        return error;
    }
}
