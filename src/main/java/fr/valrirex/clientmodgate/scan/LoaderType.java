package fr.valrirex.clientmodgate.scan;

/**
 * Client loader families told apart by LoaderObservation. The display names are not localized:
 * admin alerts show them as written, while the command and GUI use catalog entries for most types.
 */
public enum LoaderType {
    VANILLA("Vanilla"),
    FABRIC("Fabric"),
    QUILT("Quilt"),
    FORGE("Forge"),
    NEOFORGE("NeoForge"),
    UNKNOWN("Unknown");

    private final String displayName;

    LoaderType(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
