/*
 * Holds an in-memory catalog of 38 mod detection definitions and a list of 16 ids drawn from it,
 * exposed through all() for ordered iteration and find() for lookup by id. Each entry is built by
 * one of two factory paths. definition() passes a literal true flag. conditionalDefinition()
 * passes CmgPolicyMode.BLOCK plus a minimum confidence and a required evidence count. Static
 * initialization builds the list first, then indexes it by id while checking its size, id
 * uniqueness and the profile ids. Any failed check stops the class from loading.
 */
package fr.valrirex.clientmodgate.config.cmg;

import fr.valrirex.clientmodgate.config.ProbeType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Catalog of bundled CMG plugin definitions.
 *
 * <p>The client profiles are a fixed subset of the catalog ids; both are
 * validated once when the class is initialized.</p>
 */
public final class BundledCmgPlugins {

    /**
     * Every definition built by the factory methods below gets this one version string.
     */
    public static final String TARGET_MINECRAFT_VERSION = "26.1.2";
    /**
     * Must equal the number of entries in DEFINITIONS, or indexDefinitions() fails class
     * initialization, so adding or removing an entry means updating this count too.
     */
    public static final int CATALOG_SIZE = 38;
    /**
     * Must hold exactly 16 distinct ids, each matching the id of a catalog entry, and
     * indexDefinitions() enforces all three conditions. Of these, wurst, aoba, liquidbounce and
     * fdpclient are built with conditionalDefinition(), the rest with definition().
     */
    public static final List<String> CLIENT_PROFILE_IDS = List.of(
            "meteor",
            "wurst",
            "aoba",
            "liquidbounce",
            "fdpclient",
            "thunderhack",
            "cheatutils",
            "asteroid",
            "atomics-client",
            "tutla-client",
            "hyperlightdriftas-mod-menu",
            "optixclient",
            "off-client",
            "deforceutils",
            "mcbot",
            "amt-client"
    );

    /**
     * Declaration order here is the order all() returns. Entries with no channel or brand
     * arguments get empty lists through the short factory overloads. All four conditional entries
     * ask for minimum confidence 90. aoba alone asks for a required evidence count of 2, and wurst
     * alone adds a brand fragment.
     */
    private static final List<CmgPluginDefinition> DEFINITIONS = List.of(
            definition("xtoxray", "XtoXray", ProbeType.KEYBIND,
                    "key.xtoxray.containerview", List.of("xtoxray"),
                    List.of("xtoxray:sync_vein", "xtoxray:handshake"), List.of()),
            definition("advanced-xray", "Advanced XRay", ProbeType.TRANSLATE,
                    "xray.mod_name", List.of("xray", "advanced-xray", "xray-fabric", "xraymod", "xray-mod")),
            definition("freecam", "Freecam", ProbeType.TRANSLATE,
                    "key.category.freecam.controls", List.of("freecam", "freecam-fabric")),
            definition("meteor", "Meteor Client", ProbeType.KEYBIND,
                    "key.meteor-client.open-gui", List.of("meteor-client", "meteorclient")),
            definition("xaeroworldmap", "Xaero's World Map", ProbeType.TRANSLATE,
                    "key.category.xaeroworldmap.controls", List.of("xaeroworldmap", "xaeros-worldmap")),
            definition("xaerominimap", "Xaero's Minimap", ProbeType.TRANSLATE,
                    "key.category.xaerominimap.controls", List.of("xaerominimap", "xaeros-minimap")),
            definition("journeymap", "JourneyMap", ProbeType.TRANSLATE,
                    "jm.common.hotkeys_keybinding_category", List.of("journeymap")),
            definition("litematica", "Litematica", ProbeType.TRANSLATE,
                    "litematica.gui.button.change_menu.to_main_menu", List.of("litematica")),
            definition("minihud", "MiniHUD", ProbeType.TRANSLATE,
                    "minihud.message.no_seed", List.of("minihud")),
            definition("tweakeroo", "Tweakeroo", ProbeType.TRANSLATE,
                    "tweakeroo.config.feature_toggle.prettyName.tweakFreeCamera",
                    List.of("tweakeroo")),
            definition("clientcommands", "Client Commands", ProbeType.TRANSLATE,
                    "commands.ccrackrng.starting", List.of("clientcommands")),
            definition("voxelmap-updated", "VoxelMap", ProbeType.TRANSLATE,
                    "key.minimap.voxelmapMenu", List.of("voxelmap")),
            definition("auto-attack", "Auto Attack", ProbeType.KEYBIND,
                    "key.auto_attack.toggleAttack",
                    List.of("auto_attack", "auto-attack")),
            definition("auto-clicker", "Auto Clicker", ProbeType.KEYBIND,
                    "auto_clicker.key.toggle-functionality",
                    List.of("auto_clicker", "auto-clicker")),
            definition("autoaim", "AutoAim", ProbeType.KEYBIND,
                    "key.autoaim.toggle", List.of("autoaim", "auto-aim")),
            definition("gamma-utils", "Gamma Utils", ProbeType.KEYBIND,
                    "key.gammautils.gammaToggle",
                    List.of("gammautils", "gamma-utils")),
            definition("auto-totem", "Silly's Auto Totem", ProbeType.KEYBIND,
                    "key.auto-totem.enableDisableMod",
                    List.of("auto-totem", "sillys-auto-totem")),
            definition("simple-auto-fishing", "Simple Auto Fishing", ProbeType.TRANSLATE,
                    "text.simpleautofishing.cmd.enabled",
                    List.of("simpleautofishing", "simple-auto-fishing")),
            definition("inventory-profiles-next", "Inventory Profiles Next", ProbeType.TRANSLATE,
                    "inventoryprofiles.config.name.enable_sorting_and_moving",
                    List.of("inventoryprofilesnext", "inventory-profiles-next")),
            conditionalDefinition("wurst", "Wurst Client", ProbeType.TRANSLATE,
                    "description.wurst.hack.killaura", List.of("wurst", "wurstclient", "wurst-client"),
                    List.of(), List.of("wurst"), 90, 1),
            conditionalDefinition("aoba", "Aoba Client", ProbeType.KEYBIND,
                    "key.tabup", List.of("aoba"), 90, 2),
            conditionalDefinition("liquidbounce", "LiquidBounce", ProbeType.TRANSLATE,
                    "liquidbounce.module.killAura.description",
                    List.of("liquidbounce"), 90, 1),
            conditionalDefinition("fdpclient", "FDPClient", ProbeType.TRANSLATE,
                    "module.killAura.description", List.of("fdpclient", "fdp-client"), 90, 1),
            definition("thunderhack", "ThunderHack", ProbeType.TRANSLATE,
                    "descriptions.combat.aura", List.of("thunderhack")),
            definition("cheatutils", "CheatUtils", ProbeType.KEYBIND,
                    "key.zergatul.cheatutils.reserved0", List.of("cheatutils")),
            definition("asteroid", "Asteroid Client", ProbeType.KEYBIND,
                    "key.asteroid.open-gui", List.of("asteroid")),
            definition("atomics-client", "Atomics Client", ProbeType.KEYBIND,
                    "key.atomics_client.open_gui",
                    List.of("atomics_client", "atomics-client")),
            definition("tutla-client", "Tutla Client", ProbeType.KEYBIND,
                    "key.tutlaclient.menuKey",
                    List.of("tutlaclient", "tutla-client")),
            definition("hyperlightdriftas-mod-menu", "HyperlightDrifta's Mod Menu", ProbeType.KEYBIND,
                    "key.hyperlightdriftas_mod_menu.main_gui_bind",
                    List.of("hyperlightdriftas_mod_menu", "hyperlightdriftas-mod-menu")),
            definition("optixclient", "Optix Client", ProbeType.KEYBIND,
                    "key.optixclient.open_gui", List.of("optixclient")),
            definition("off-client", "OFF Client", ProbeType.KEYBIND,
                    "key.off_client.panel", List.of("off_client", "off-client"),
                    List.of("off_client:detector"), List.of()),
            definition("deforceutils", "DeForceUtils", ProbeType.KEYBIND,
                    "key.deforce_utils.menu", List.of("deforce_utils", "deforceutils", "deforce"),
                    List.of(
                            "deforce:noclip",
                            "deforce:infinite_reach",
                            "deforce:break_block",
                            "deforce:teleport",
                            "deforce:no_place_restrictions"
                    ), List.of()),
            definition("mcbot", "MC BOT", ProbeType.KEYBIND,
                    "key.mcbot.open_gui", List.of("mcbot", "mc-bot")),
            definition("amt-client", "AMT Client", ProbeType.KEYBIND,
                    "key.amt-client.menu", List.of("amt-client", "amt_client")),
            definition("seedmapper-cevapi", "SeedMapper CevAPI", ProbeType.KEYBIND,
                    "key.seedmapper.open_seedmap", List.of("seedmapper", "seedmapper-cevapi")),
            definition("auto-totem-plus", "Auto Totem+", ProbeType.KEYBIND,
                    "key.autototem.toggle", List.of("autototem", "auto-totem-plus")),
            definition("xray-entity", "X-Ray Entity", ProbeType.KEYBIND,
                    "key.xrayentity.toggle_xray_vision", List.of("xray-entity")),
            definition("xraybx", "XRayBX", ProbeType.KEYBIND,
                    "key.xraybx.toggle", List.of("xraybx", "xray-bx"))
    );

    /**
     * Must stay declared after DEFINITIONS and CLIENT_PROFILE_IDS. Static fields initialize in
     * textual order, so moving this line above them would hand indexDefinitions() null lists.
     */
    private static final Map<String, CmgPluginDefinition> BY_ID = indexDefinitions();

    private BundledCmgPlugins() {
    }

    /** Catalog in declaration order. */
    public static List<CmgPluginDefinition> all() {
        // Returns the List.of catalog itself, which is immutable, so callers cannot change it.
        return DEFINITIONS;
    }

    /**
     * Wraps the BY_ID lookup so an unknown id yields Optional.empty(). Matching is exact and
     * case-sensitive. The id must not be null, since the map built by Map.copyOf throws
     * NullPointerException on a null lookup.
     */
    public static Optional<CmgPluginDefinition> find(String id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    /**
     * Short form for entries with no channel or brand fragment lists; it delegates with two empty
     * lists.
     */
    private static CmgPluginDefinition definition(
            String id,
            String displayName,
            ProbeType type,
            String key,
            List<String> aliases
    ) {
        return definition(id, displayName, type, key, aliases, List.of(), List.of());
    }

    /**
     * Fills in TARGET_MINECRAFT_VERSION and passes a literal true and false for the two flag
     * arguments, followed by the given channels and brand fragments. Unlike
     * conditionalDefinition(), it passes no confidence or evidence-count values.
     */
    private static CmgPluginDefinition definition(
            String id,
            String displayName,
            ProbeType type,
            String key,
            List<String> aliases,
            List<String> channels,
            List<String> brandFragments
    ) {
        return new CmgPluginDefinition(
                id,
                displayName,
                TARGET_MINECRAFT_VERSION,
                true,
                false,
                type,
                key,
                aliases,
                channels,
                brandFragments
        );
    }

    /**
     * Short form used by aoba, liquidbounce and fdpclient, passing empty channel and brand
     * fragment lists; wurst calls the long form to add its brand fragment.
     */
    private static CmgPluginDefinition conditionalDefinition(
            String id,
            String displayName,
            ProbeType type,
            String key,
            List<String> aliases,
            int minimumConfidence,
            int requiredEvidenceCount
    ) {
        return conditionalDefinition(
                id, displayName, type, key, aliases, List.of(), List.of(),
                minimumConfidence, requiredEvidenceCount);
    }

    /**
     * Same argument shape as definition(), but passes CmgPolicyMode.BLOCK where definition()
     * passes true, and appends the minimum confidence and required evidence count.
     */
    private static CmgPluginDefinition conditionalDefinition(
            String id,
            String displayName,
            ProbeType type,
            String key,
            List<String> aliases,
            List<String> channels,
            List<String> brandFragments,
            int minimumConfidence,
            int requiredEvidenceCount
    ) {
        return new CmgPluginDefinition(
                id,
                displayName,
                TARGET_MINECRAFT_VERSION,
                CmgPolicyMode.BLOCK,
                false,
                type,
                key,
                aliases,
                channels,
                brandFragments,
                minimumConfidence,
                requiredEvidenceCount
        );
    }

    /**
     * Runs once, during static initialization. It checks the catalog size, indexes entries by id
     * while rejecting duplicates, checks the profile ids, then returns an immutable copy. Throwing
     * ExceptionInInitializerError aborts class initialization, so later uses of the class fail
     * rather than see a partial catalog.
     */
    private static Map<String, CmgPluginDefinition> indexDefinitions() {
        // With 37 entries, for example, the message reads "Expected 38 bundled CMG definitions,
        // got 37".
        if (DEFINITIONS.size() != CATALOG_SIZE) {
            throw new ExceptionInInitializerError(
                    "Expected " + CATALOG_SIZE + " bundled CMG definitions, got " + DEFINITIONS.size());
        }
        Map<String, CmgPluginDefinition> definitions = new LinkedHashMap<>();
        for (CmgPluginDefinition definition : DEFINITIONS) {
            // putIfAbsent returns the entry already stored under that id, so a non-null result
            // means a later entry reuses an id.
            if (definitions.putIfAbsent(definition.id(), definition) != null) {
                throw new ExceptionInInitializerError(
                        "Duplicate bundled CMG id: " + definition.id());
            }
        }
        int clientProfileCount = CLIENT_PROFILE_IDS.size();
        // Any one of three conditions fails initialization. The first is a size other than 16. The
        // second is a repeated id, since 16 entries with one repeat give a distinct count of 15.
        // The third is an id with no catalog entry.
        if (clientProfileCount != 16
                || CLIENT_PROFILE_IDS.stream().distinct().count() != clientProfileCount
                || !definitions.keySet().containsAll(CLIENT_PROFILE_IDS)) {
            throw new ExceptionInInitializerError(
                    "Expected 16 client profiles backed by bundled CMG definitions");
        }
        // Map.copyOf yields an unmodifiable map whose iteration order is unspecified, which is why
        // all() serves the ordered list and this map serves only lookups.
        return Map.copyOf(definitions);
    }
}
