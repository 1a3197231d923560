/*
 * Checked IOException subtype carrying a message and, optionally, the cause it wraps.
 */
package fr.valrirex.clientmodgate.config.cmg;

import java.io.IOException;

public final class CmgFormatException extends IOException {

    public CmgFormatException(String message) {
        super(message);
    }

    public CmgFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
