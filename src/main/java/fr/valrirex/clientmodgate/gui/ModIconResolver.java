/*
 * Chooses an inventory icon (material, accent color, optional banner pattern) for a mod from its
 * id and display name. The id is normalized first, then mapped once through the alias table. The
 * result is looked up in the built-in table, then in the component table. If neither matches,
 * keyword rules run over tokens taken from the id and display name. If no rule matches, a banner
 * is picked from a fixed palette by hash. All tables are immutable, and hasDedicatedBuiltIn
 * applies the same normalization and aliasing but checks only the built-in table.
 */
package fr.valrirex.clientmodgate.gui;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.DyeColor;
import org.bukkit.Material;

final class ModIconResolver {
    /**
     * Keys must already be in normalized form (lower case, hyphens, no edge hyphens), because
     * lookups use the normalized id. Map.ofEntries throws on a duplicate key when the class is
     * initialized.
     */
    private static final Map<String, ModIconDescriptor> BUILT_IN = Map.ofEntries(
            icon("xtoxray", Material.DEEPSLATE_DIAMOND_ORE, NamedTextColor.AQUA),
            icon("advanced-xray", Material.SPYGLASS, NamedTextColor.LIGHT_PURPLE),
            icon("freecam", Material.ENDER_EYE, NamedTextColor.DARK_AQUA),
            icon("meteor", Material.END_CRYSTAL, NamedTextColor.LIGHT_PURPLE),
            icon("xaeroworldmap", Material.FILLED_MAP, NamedTextColor.GREEN),
            icon("xaerominimap", Material.COMPASS, NamedTextColor.YELLOW),
            icon("journeymap", Material.RECOVERY_COMPASS, NamedTextColor.AQUA),
            icon("litematica", Material.SCAFFOLDING, NamedTextColor.BLUE),
            icon("minihud", Material.GLOW_ITEM_FRAME, NamedTextColor.YELLOW),
            icon("tweakeroo", Material.REPEATER, NamedTextColor.RED),
            icon("clientcommands", Material.COMMAND_BLOCK, NamedTextColor.LIGHT_PURPLE),
            icon("voxelmap-updated", Material.CARTOGRAPHY_TABLE, NamedTextColor.DARK_GREEN),
            icon("auto-attack", Material.IRON_SWORD, NamedTextColor.RED),
            icon("auto-clicker", Material.TRIPWIRE_HOOK, NamedTextColor.GOLD),
            icon("autoaim", Material.TARGET, NamedTextColor.RED),
            icon("gamma-utils", Material.GLOWSTONE_DUST, NamedTextColor.YELLOW),
            icon("auto-totem", Material.TOTEM_OF_UNDYING, NamedTextColor.GREEN),
            icon("simple-auto-fishing", Material.FISHING_ROD, NamedTextColor.AQUA),
            icon("inventory-profiles-next", Material.SHULKER_BOX, NamedTextColor.LIGHT_PURPLE),
            icon("wurst", Material.COOKED_PORKCHOP, NamedTextColor.GOLD),
            icon("aoba", Material.WITHER_SKELETON_SKULL, NamedTextColor.WHITE),
            icon("liquidbounce", Material.WATER_BUCKET, NamedTextColor.AQUA),
            icon("fdpclient", Material.NETHERITE_SWORD, NamedTextColor.GRAY),
            icon("thunderhack", Material.LIGHTNING_ROD, NamedTextColor.YELLOW),
            icon("cheatutils", Material.REDSTONE_TORCH, NamedTextColor.RED),
            icon("asteroid", Material.MAGMA_CREAM, NamedTextColor.GOLD),
            icon("atomics-client", Material.TNT, NamedTextColor.DARK_RED),
            icon("tutla-client", Material.TURTLE_HELMET, NamedTextColor.GREEN),
            icon("hyperlightdriftas-mod-menu", Material.NETHER_STAR, NamedTextColor.LIGHT_PURPLE),
            icon("optixclient", Material.AMETHYST_SHARD, NamedTextColor.AQUA),
            icon("off-client", Material.REDSTONE_BLOCK, NamedTextColor.RED),
            icon("deforceutils", Material.BARRIER, NamedTextColor.DARK_RED),
            icon("mcbot", Material.HEAVY_CORE, NamedTextColor.GOLD),
            icon("amt-client", Material.BLAZE_POWDER, NamedTextColor.GREEN),
            icon("seedmapper-cevapi", Material.ENDER_PEARL, NamedTextColor.DARK_GREEN),
            icon("auto-totem-plus", Material.ENCHANTED_GOLDEN_APPLE, NamedTextColor.GOLD),
            icon("xray-entity", Material.SPECTRAL_ARROW, NamedTextColor.YELLOW),
            icon("xraybx", Material.DIAMOND_ORE, NamedTextColor.AQUA));

    /**
     * Aliases are applied once and not chained, so each target must itself be a key of BUILT_IN or
     * COMPONENTS to hit. An entry mapping a name to itself changes nothing.
     */
    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("advancedxray", "advanced-xray"),
            Map.entry("xray", "advanced-xray"),
            Map.entry("xray-fabric", "advanced-xray"),
            Map.entry("xraymod", "advanced-xray"),
            Map.entry("xray-mod", "advanced-xray"),
            Map.entry("freecam-fabric", "freecam"),
            Map.entry("meteor-client", "meteor"),
            Map.entry("meteorclient", "meteor"),
            Map.entry("xaeros-worldmap", "xaeroworldmap"),
            Map.entry("xaeros-minimap", "xaerominimap"),
            Map.entry("voxelmap", "voxelmap-updated"),
            Map.entry("auto-aim", "autoaim"),
            Map.entry("gammautils", "gamma-utils"),
            Map.entry("sillys-auto-totem", "auto-totem"),
            Map.entry("simpleautofishing", "simple-auto-fishing"),
            Map.entry("inventoryprofilesnext", "inventory-profiles-next"),
            Map.entry("wurstclient", "wurst"),
            Map.entry("wurst-client", "wurst"),
            Map.entry("fdp-client", "fdpclient"),
            Map.entry("atomics-client", "atomics-client"),
            Map.entry("tutlaclient", "tutla-client"),
            Map.entry("deforce-utils", "deforceutils"),
            Map.entry("deforce", "deforceutils"),
            Map.entry("mc-bot", "mcbot"),
            Map.entry("seedmapper", "seedmapper-cevapi"),
            Map.entry("autototem", "auto-totem-plus"),
            Map.entry("xray-bx", "xraybx"));

    /**
     * Consulted only after BUILT_IN misses. hasDedicatedBuiltIn ignores this table, so these ids
     * count as having no dedicated built-in icon.
     */
    private static final Map<String, ModIconDescriptor> COMPONENTS = Map.ofEntries(
            icon("jade", Material.EMERALD, NamedTextColor.GREEN),
            icon("appleskin", Material.APPLE, NamedTextColor.RED),
            icon("servux", Material.OBSERVER, NamedTextColor.GRAY),
            icon("simple-voice-chat", Material.GOAT_HORN, NamedTextColor.GOLD),
            icon("voicechat", Material.GOAT_HORN, NamedTextColor.GOLD),
            icon("noxesium", Material.FEATHER, NamedTextColor.WHITE),
            icon("flashback", Material.CLOCK, NamedTextColor.AQUA),
            icon("replaymod", Material.CLOCK, NamedTextColor.AQUA),
            icon("baritone", Material.RECOVERY_COMPASS, NamedTextColor.LIGHT_PURPLE),
            icon("baritone-meteor", Material.RECOVERY_COMPASS, NamedTextColor.LIGHT_PURPLE),
            icon("fabric", Material.LOOM, NamedTextColor.LIGHT_PURPLE),
            icon("fabric-menu-api-v1", Material.WHITE_WOOL, NamedTextColor.WHITE),
            icon("neoforge", Material.ANVIL, NamedTextColor.GRAY),
            icon("forge", Material.ANVIL, NamedTextColor.GRAY),
            icon("forgeconfigapiport", Material.SMITHING_TABLE, NamedTextColor.GRAY),
            icon("axiom", Material.BRICKS, NamedTextColor.RED),
            icon("bookshelfinspector", Material.CHISELED_BOOKSHELF, NamedTextColor.GOLD),
            icon("controlify", Material.LEVER, NamedTextColor.YELLOW),
            icon("cutthrough", Material.SHEARS, NamedTextColor.AQUA),
            icon("easyshulkerboxes", Material.PURPLE_SHULKER_BOX, NamedTextColor.LIGHT_PURPLE),
            icon("elytratrails", Material.ELYTRA, NamedTextColor.AQUA),
            icon("horseman", Material.SADDLE, NamedTextColor.GOLD),
            icon("iteminteractions", Material.HOPPER, NamedTextColor.GRAY),
            icon("jamlib", Material.KNOWLEDGE_BOOK, NamedTextColor.GREEN),
            icon("libjf-config-network-v0", Material.REDSTONE, NamedTextColor.RED),
            icon("pickupnotifications", Material.BELL, NamedTextColor.YELLOW),
            icon("pneumonocore", Material.HEART_OF_THE_SEA, NamedTextColor.AQUA),
            icon("puzzleslib", Material.JIGSAW, NamedTextColor.LIGHT_PURPLE),
            icon("skinshuffle", Material.LEATHER_CHESTPLATE, NamedTextColor.GOLD),
            icon("spectrelib", Material.SPECTRAL_ARROW, NamedTextColor.YELLOW));

    /**
     * There are eight entries, chosen by hash in stableUnknown. Reordering, adding or removing
     * entries changes which banner an already-seen unknown mod receives.
     */
    private static final ModIconDescriptor[] UNKNOWN_PALETTE = {
            banner(Material.RED_BANNER, NamedTextColor.RED, DyeColor.WHITE, BannerMotif.CREEPER),
            banner(Material.ORANGE_BANNER, NamedTextColor.GOLD, DyeColor.BLACK, BannerMotif.RHOMBUS),
            banner(Material.YELLOW_BANNER, NamedTextColor.YELLOW, DyeColor.BLACK, BannerMotif.FLOWER),
            banner(Material.LIME_BANNER, NamedTextColor.GREEN, DyeColor.BLACK, BannerMotif.GLOBE),
            banner(Material.CYAN_BANNER, NamedTextColor.AQUA, DyeColor.WHITE, BannerMotif.FLOW),
            banner(Material.BLUE_BANNER, NamedTextColor.BLUE, DyeColor.WHITE, BannerMotif.GUSTER),
            banner(Material.PURPLE_BANNER, NamedTextColor.LIGHT_PURPLE, DyeColor.WHITE, BannerMotif.SKULL),
            banner(Material.MAGENTA_BANNER, NamedTextColor.LIGHT_PURPLE, DyeColor.BLACK, BannerMotif.MOJANG)
    };

    private ModIconResolver() {
    }

    static ModIconDescriptor resolve(String id, String displayName) {
        String normalizedId = normalizeId(id);
        // Example: "Meteor_Client" normalizes to "meteor-client", which the alias table maps to
        // "meteor", which resolves to the END_CRYSTAL entry.
        String canonicalId = ALIASES.getOrDefault(normalizedId, normalizedId);
        ModIconDescriptor exact = BUILT_IN.get(canonicalId);
        if (exact != null) {
            return exact;
        }
        exact = COMPONENTS.get(canonicalId);
        if (exact != null) {
            return exact;
        }

        // Tokens come from the normalized id, not the alias target, plus the display name. Tokens
        // split on every character outside a-z and 0-9, including dots and hyphens, and matching
        // is by whole token. For example, "my-xray.addon" yields my, xray and addon and hits the
        // first rule, but "xrayplus" matches no rule.
        Set<String> tokens = tokens(normalizedId + " " + Objects.requireNonNullElse(displayName, ""));
        // The rules are checked in order and the first match wins. For example, a name holding
        // both "voice" and "map" gets the map icon.
        if (hasAny(tokens, "xray")) {
            return solid(Material.DIAMOND_ORE, NamedTextColor.AQUA);
        }
        if (hasAny(tokens, "freecam", "camera")) {
            return solid(Material.ENDER_EYE, NamedTextColor.DARK_AQUA);
        }
        if (hasAny(tokens, "baritone", "pathfinder")) {
            return solid(Material.RECOVERY_COMPASS, NamedTextColor.LIGHT_PURPLE);
        }
        if (hasAny(tokens, "worldmap", "minimap", "map")) {
            return solid(Material.FILLED_MAP, NamedTextColor.GREEN);
        }
        if (hasAny(tokens, "litematica", "schematic")) {
            return solid(Material.SCAFFOLDING, NamedTextColor.BLUE);
        }
        if (hasAny(tokens, "voice", "audio", "sound")) {
            return solid(Material.GOAT_HORN, NamedTextColor.GOLD);
        }
        if (hasAny(tokens, "flashback", "replay", "recording")) {
            return solid(Material.CLOCK, NamedTextColor.AQUA);
        }
        if (hasAny(tokens, "shulker", "inventory")) {
            return solid(Material.PURPLE_SHULKER_BOX, NamedTextColor.LIGHT_PURPLE);
        }
        if (hasAny(tokens, "elytra", "trail")) {
            return solid(Material.ELYTRA, NamedTextColor.AQUA);
        }
        if (hasAny(tokens, "horse", "saddle")) {
            return solid(Material.SADDLE, NamedTextColor.GOLD);
        }
        if (hasAny(tokens, "skin", "cosmetic")) {
            return solid(Material.LEATHER_CHESTPLATE, NamedTextColor.GOLD);
        }
        if (hasAny(tokens, "pickup", "interaction")) {
            return solid(Material.HOPPER, NamedTextColor.GRAY);
        }
        if (hasAny(tokens, "controller", "control", "config")) {
            return solid(Material.LEVER, NamedTextColor.YELLOW);
        }
        if (hasAny(tokens, "jade", "hud", "appleskin")) {
            return solid(Material.GLOW_ITEM_FRAME, NamedTextColor.YELLOW);
        }
        if (hasAny(tokens, "performance", "optimization", "sodium")) {
            return solid(Material.FEATHER, NamedTextColor.WHITE);
        }
        if (hasAny(tokens, "builder", "worldedit")) {
            return solid(Material.BRICKS, NamedTextColor.RED);
        }
        if (hasAny(tokens, "fabric", "fabricloader")) {
            return solid(Material.LOOM, NamedTextColor.LIGHT_PURPLE);
        }
        if (hasAny(tokens, "neoforge", "forge")) {
            return solid(Material.ANVIL, NamedTextColor.GRAY);
        }
        // Generic library words are tested last, so a more specific word wins. For example,
        // "fabric api" matches the fabric rule before reaching "api".
        if (hasAny(tokens, "library", "api", "lib", "core")) {
            return solid(Material.KNOWLEDGE_BOOK, NamedTextColor.GREEN);
        }
        // The fallback passes the normalized id, so differently spelled forms of the same id get
        // the same banner.
        return stableUnknown(normalizedId, displayName);
    }

    static boolean hasDedicatedBuiltIn(String id) {
        String normalized = normalizeId(id);
        return BUILT_IN.containsKey(ALIASES.getOrDefault(normalized, normalized));
    }

    private static Map.Entry<String, ModIconDescriptor> icon(
            String id,
            Material material,
            NamedTextColor accent) {
        return Map.entry(id, solid(material, accent));
    }

    /**
     * A plain icon has no banner pattern: both pattern fields are null, which the descriptor
     * requires to be set together.
     */
    private static ModIconDescriptor solid(Material material, NamedTextColor accent) {
        return new ModIconDescriptor(material, accent, null, null);
    }

    private static ModIconDescriptor banner(
            Material material,
            NamedTextColor accent,
            DyeColor patternColor,
            BannerMotif pattern) {
        return new ModIconDescriptor(material, accent, patternColor, pattern);
    }

    // Picks a palette entry from the identity's hash so the same unknown mod always gets the same banner.
    private static ModIconDescriptor stableUnknown(String id, String displayName) {
        // The identity is the normalized id, or the display name when the id normalizes to
        // nothing. Lowercasing means display name casing does not change the pick. floorMod keeps
        // the index in 0..7 even for negative hash codes, and String.hashCode is specified, so the
        // pick is the same across runs.
        String identity = id.isBlank() ? Objects.requireNonNullElse(displayName, "") : id;
        int index = Math.floorMod(identity.toLowerCase(Locale.ROOT).hashCode(), UNKNOWN_PALETTE.length);
        return UNKNOWN_PALETTE[index];
    }

    private static String normalizeId(String value) {
        // Example: " Xaero_World Map! " strips to "Xaero_World Map!", lowercases, then '_' becomes
        // '-', giving "xaero-world map!". The runs " " and "!" become "-", giving
        // "xaero-world-map-". Repeated hyphens collapse, and edge hyphens are trimmed, giving
        // "xaero-world-map". Dots are kept, and null becomes empty.
        return Objects.requireNonNullElse(value, "").strip().toLowerCase(Locale.ROOT)
                .replace('_', '-')
                .replaceAll("[^a-z0-9.-]+", "-")
                .replaceAll("-+", "-")
                .replaceAll("^-|-$", "");
    }

    private static Set<String> tokens(String value) {
        Set<String> result = new LinkedHashSet<>();
        // Splitting text that starts with a separator yields a leading empty string, which the
        // filter removes. The returned set is an immutable copy.
        Arrays.stream(value.toLowerCase(Locale.ROOT).split("[^a-z0-9]+"))
                .filter(token -> !token.isBlank())
                .forEach(result::add);
        return Set.copyOf(result);
    }

    private static boolean hasAny(Set<String> values, String... candidates) {
        return Arrays.stream(candidates).anyMatch(values::contains);
    }

    record ModIconDescriptor(
            Material material,
            NamedTextColor accent,
            DyeColor patternColor,
            BannerMotif pattern) {
        ModIconDescriptor {
            Objects.requireNonNull(material, "material");
            Objects.requireNonNull(accent, "accent");
            // A descriptor is either a plain item (no pattern color, no motif) or a banner with
            // both set. Exactly one of the two being set is rejected.
            if ((patternColor == null) != (pattern == null)) {
                throw new IllegalArgumentException("A banner pattern needs both a color and a type");
            }
        }

        /**
         * In this class, only entries built by banner(), that is the unknown-mod palette, carry a
         * pattern.
         */
        boolean patternedBanner() {
            return pattern != null;
        }
    }

    enum BannerMotif {
        CREEPER,
        RHOMBUS,
        FLOWER,
        GLOBE,
        FLOW,
        GUSTER,
        SKULL,
        MOJANG
    }
}
