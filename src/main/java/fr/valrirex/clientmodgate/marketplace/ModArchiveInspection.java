package fr.valrirex.clientmodgate.marketplace;

import fr.valrirex.clientmodgate.config.ProbeType;

import java.util.List;
import java.util.Objects;

/**
 * The identity fingerprint ModArchiveInspector derives from an archive: the owning mod, its
 * loader label, the translation key the probe asks the client to resolve, and every mod ID the
 * archive declares (sorted, including modId itself).
 */
public record ModArchiveInspection(
        String modId,
        String displayName,
        String loader,
        String translationKey,
        ProbeType probeType,
        List<String> aliases
) {

    /**
     * Only null is refused: the inspector already checks the ID, name and key patterns, and a
     * stricter check here would turn a readable archive into a storage failure.
     */
    public ModArchiveInspection {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(loader, "loader");
        Objects.requireNonNull(translationKey, "translationKey");
        Objects.requireNonNull(probeType, "probeType");
        aliases = List.copyOf(aliases);
    }
}
