/*
 * Immutable record of an installed marketplace rule. The compact constructor rejects a null source
 * or ruleFile and null or blank text fields, stores text stripped, makes ruleFile absolute and
 * normalized, and turns a null message into an empty string. success() returns true for every
 * instance.
 */
package fr.valrirex.clientmodgate.marketplace;

import java.nio.file.Path;
import java.util.Objects;

public record MarketplaceInstallResult(
        MarketplaceSource source,
        String projectId,
        String ruleId,
        String modId,
        String displayName,
        String loader,
        Path ruleFile,
        boolean installedNow,
        String message
) {

    public MarketplaceInstallResult {
        Objects.requireNonNull(source, "source");
        projectId = requireText(projectId, "projectId");
        ruleId = requireText(ruleId, "ruleId");
        modId = requireText(modId, "modId");
        displayName = requireText(displayName, "displayName");
        loader = requireText(loader, "loader");
        ruleFile = Objects.requireNonNull(ruleFile, "ruleFile").toAbsolutePath().normalize();
        message = Objects.requireNonNullElse(message, "");
    }

    public boolean success() {
        return true;
    }

    private static String requireText(String value, String field) {
        Objects.requireNonNull(value, field);
        if (value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        // For example, "  fabric " is stored as "fabric".
        return value.strip();
    }
}
