/*
 * Lists the marketplaces the settings can enable, each paired with the human-readable name
 * returned by displayName.
 */
package fr.valrirex.clientmodgate.marketplace;

/** Stable identifiers for supported mod marketplaces. */
public enum MarketplaceSource {
    MODRINTH("Modrinth"),
    CURSEFORGE("CurseForge");

    private final String displayName;

    MarketplaceSource(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
