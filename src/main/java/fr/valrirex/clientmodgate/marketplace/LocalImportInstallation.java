package fr.valrirex.clientmodgate.marketplace;

import java.nio.file.Path;
import java.util.Objects;

/**
 * The rule a local import produced: the local counterpart of MarketplaceInstallResult, naming
 * the archive instead of a marketplace project. installedNow is false when an identical rule was
 * already present, so callers roll back only a rule that this import wrote.
 */
public record LocalImportInstallation(
        String fileName,
        String ruleId,
        String modId,
        String displayName,
        String loader,
        Path ruleFile,
        boolean installedNow
) {

    public LocalImportInstallation {
        Objects.requireNonNull(fileName, "fileName");
        Objects.requireNonNull(ruleId, "ruleId");
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(loader, "loader");
        Objects.requireNonNull(ruleFile, "ruleFile");
    }
}
