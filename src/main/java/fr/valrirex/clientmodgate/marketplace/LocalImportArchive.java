package fr.valrirex.clientmodgate.marketplace;

import java.time.Instant;
import java.util.Objects;

/**
 * A JAR or ZIP file found directly in the imports directory. fileName is kept exactly as listed
 * because it is handed back unchanged to LocalImportService.importArchive. withinSizeLimit is
 * decided against the settings in use when the directory was listed.
 */
public record LocalImportArchive(
        String fileName,
        long size,
        Instant modifiedAt,
        boolean withinSizeLimit
) {

    public LocalImportArchive {
        Objects.requireNonNull(fileName, "fileName");
        Objects.requireNonNull(modifiedAt, "modifiedAt");
    }
}
