/*
 * Maps a fixed set of message keys to localized strings for one language, loading one bundled YAML
 * resource per language when the class is first initialized. Key gives each message a stable
 * dotted id, either derived from its constant name or set explicitly, and fromConfiguration reads
 * that id as the YAML path. A built-in catalog must supply a non-blank value for every key, or
 * class initialization fails, so forLanguage only hands out complete catalogs. Catalogs built
 * through fromConfiguration or partial may lack keys, and find then returns empty instead of
 * borrowing text from another language. Every catalog holds its own unmodifiable copy of its
 * entries.
 */
package fr.valrirex.clientmodgate.i18n;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Immutable message catalog for one player language. */
public final class TextCatalog {

    /** Message keys, each mapped to its YAML id. */
    public enum Key {
        /**
         * Constants without an argument get their id from the no-argument constructor, so
         * COMMON_BACK reads the YAML path common.back. Renaming such a constant changes the path
         * it reads, and the bundled files then no longer match; the completeness check in
         * loadBuiltIns reports this at startup.
         */
        COMMON_BACK,
        COMMON_CLOSE,
        COMMON_PREVIOUS_PAGE,
        COMMON_NEXT_PAGE,
        COMMON_PAGE,
        COMMON_CONFIRM,
        COMMON_CANCEL,
        COMMON_ENABLED,
        COMMON_DISABLED,
        COMMON_YES,
        COMMON_NO,
        /**
         * COMMON_UNKNOWN_MOD derives common.unknown.mod, which makes common.unknown a YAML
         * section, and a path cannot hold both a section and a string. This constant therefore
         * reads common.unknown.label. PLUGIN_STATUS, PLAYER_LOADER, SANCTION_NOT_BANNED,
         * SANCTION_UNBAN and MARKETPLACE_INSTALL follow the same pattern.
         */
        COMMON_UNKNOWN("common.unknown.label"),
        COMMON_UNKNOWN_MOD,
        COMMON_NEVER,
        COMMON_NONE,
        COMMON_CLICK_OPEN,
        COMMON_CLICK_CONTINUE,
        COMMON_CLICK_SELECT,
        COMMON_CLICK_RELOAD,
        DASHBOARD_TITLE,
        DASHBOARD_SUBTITLE,
        DASHBOARD_HINT,
        DASHBOARD_PLUGIN_RULES_NAME,
        DASHBOARD_PLUGIN_RULES_DESCRIPTION,
        DASHBOARD_PLAYERS_NAME,
        DASHBOARD_PLAYERS_DESCRIPTION,
        DASHBOARD_SCAN_HISTORY_NAME,
        DASHBOARD_SCAN_HISTORY_DESCRIPTION,
        DASHBOARD_SANCTIONS_NAME,
        DASHBOARD_SANCTIONS_DESCRIPTION,
        DASHBOARD_LANGUAGE_NAME,
        DASHBOARD_LANGUAGE_DESCRIPTION,
        DASHBOARD_RELOAD_NAME,
        DASHBOARD_RELOAD_DESCRIPTION,
        DASHBOARD_MARKETPLACE_NAME,
        DASHBOARD_MARKETPLACE_DESCRIPTION,
        DASHBOARD_ACTIVITY_NAME,
        DASHBOARD_ACTIVITY_DESCRIPTION,
        DASHBOARD_PROTECTION_NAME,
        DASHBOARD_PROTECTION_SUMMARY,
        PLUGINS_TITLE,
        PLUGINS_SUMMARY,
        PLUGINS_EMPTY,
        PLUGIN_ID,
        PLUGIN_TARGET_VERSION,
        PLUGIN_STATUS("plugin.status.label"),
        PLUGIN_STATUS_BLOCKED,
        PLUGIN_STATUS_MONITORED,
        PLUGIN_STATUS_ALLOWED,
        PLUGIN_CLICK_BLOCK,
        PLUGIN_CLICK_MONITOR,
        PLUGIN_CLICK_ALLOW,
        PLUGIN_TOGGLE_BLOCKED,
        PLUGIN_TOGGLE_MONITORED,
        PLUGIN_TOGGLE_ALLOWED,
        PLUGIN_TOGGLE_FAILED,
        PLUGIN_NOT_INSTALLED,
        PLAYERS_TITLE,
        PLAYERS_EMPTY,
        PLAYERS_HINT,
        SCAN_HISTORY_TITLE,
        SCAN_HISTORY_EMPTY,
        /**
         * Reads scan.history.hint rather than the derived history.hint, so this text sits under
         * scan.history beside the SCAN_HISTORY_TITLE and SCAN_HISTORY_EMPTY entries.
         */
        HISTORY_HINT("scan.history.hint"),
        PLAYER_DETAIL_TITLE,
        PLAYER_STATUS,
        PLAYER_LOADER("player.loader.label"),
        PLAYER_LOADER_INFERRED,
        PLAYER_LOADER_CONFIDENCE,
        PLAYER_LOADER_SUMMARY,
        PLAYER_LOADER_EVIDENCE_SUMMARY,
        PLAYER_CONFIDENCE_HIGH,
        PLAYER_CONFIDENCE_MEDIUM,
        PLAYER_CONFIDENCE_LOW,
        PLAYER_CONFIDENCE_NONE,
        PLAYER_EVIDENCE_TITLE,
        PLAYER_EVIDENCE_BRAND,
        PLAYER_EVIDENCE_CHANNELS,
        PLAYER_EVIDENCE_NONE,
        PLAYER_EVIDENCE_NOTICE,
        PLAYER_EVIDENCE_ACTIVE_SIGNAL,
        PLAYER_EVIDENCE_PASSIVE_SIGNAL,
        PLAYER_EVIDENCE_IDENTITY_SIGNAL,
        PLAYER_EVIDENCE_REGISTERED_SIGNAL,
        PLAYER_EVIDENCE_LEGACY_SIGNAL,
        PLAYER_LAST_SCAN,
        PLAYER_DETECTED_MODS,
        PLAYER_BLOCKED_MODS,
        /**
         * Reads player.rules.checked, which does not follow the constant name, so searching the
         * YAML for "checked.signatures" will not find it.
         */
        PLAYER_CHECKED_SIGNATURES("player.rules.checked"),
        PLAYER_SCAN_SUMMARY,
        PLAYER_MOD_ID,
        PLAYER_MOD_POLICY,
        PLAYER_MOD_CONFIDENCE,
        PLAYER_MOD_EVIDENCE,
        PLAYER_MOD_SCORE_SUMMARY,
        PLAYER_MOD_THRESHOLD_MET,
        PLAYER_MOD_THRESHOLD_PENDING,
        PLAYER_MOD_CLICK_POLICY,
        PLAYER_MOD_SIGNAL,
        PLAYER_CLIENT_MOD_OBSERVED,
        PLAYER_CLIENT_MOD_SOURCE,
        PLAYER_CLIENT_MOD_ID,
        PLAYER_MOD_REPORT_SUMMARY,
        PLAYER_CLICK_SCAN,
        PLAYER_CLICK_DETAILS,
        PLAYER_SCAN_RETURN_HINT,
        PLAYER_SELF_READ_ONLY,
        PLAYER_SELF_HINT,
        PLAYER_BYPASS,
        PLAYER_OFFLINE,
        SCAN_STARTED,
        SCAN_ALREADY_RUNNING,
        SCAN_UNAVAILABLE,
        SCAN_COMPLETE_CLEAR,
        SCAN_COMPLETE_DETECTED,
        SCAN_FAILED,
        SCAN_TIMED_OUT,
        SCAN_TARGET_OFFLINE,
        SCAN_TARGET_NOT_FOUND,
        /**
         * Reads scan.known.mods.only, not the derived scan.known.signatures.only.
         */
        SCAN_KNOWN_SIGNATURES_ONLY("scan.known.mods.only"),
        SCAN_LOADING_TITLE,
        SCAN_LOADING_NAME,
        SCAN_LOADING_DESCRIPTION,
        SCAN_LOADING_BODY,
        SCAN_REASON_DISCONNECTED,
        SCAN_REASON_SERVER_SHUTDOWN,
        SCAN_REASON_NETWORK_UNAVAILABLE,
        SCAN_REASON_CONNECTION_CHANGED,
        SCAN_REASON_INVALID_RESPONSE,
        SCAN_REASON_NO_RESPONSE,
        SCAN_REASON_INTERNAL_ERROR,
        SCAN_REASON_REPLACED,
        SCAN_REASON_UNAVAILABLE,
        SANCTIONS_TITLE,
        SANCTIONS_EMPTY,
        SANCTION_DETAIL_TITLE,
        SANCTION_ACTIVE_BAN,
        SANCTION_NOT_BANNED("sanction.not.banned.label"),
        SANCTION_EXPIRES,
        SANCTION_PERMANENT,
        SANCTION_STRIKES,
        SANCTION_LAST_DETECTION,
        SANCTION_REASON,
        SANCTION_UNBAN("sanction.unban.label"),
        SANCTION_RESET_STRIKES,
        SANCTION_CLEAR_ALL,
        SANCTION_CONFIRM_TITLE,
        SANCTION_UNBAN_SUCCESS,
        SANCTION_NOT_BANNED_RESULT,
        SANCTION_UNBAN_FAILED,
        SANCTION_RESET_SUCCESS,
        SANCTION_RESET_FAILED,
        SANCTION_CLEAR_SUCCESS,
        SANCTION_CLEAR_FAILED,
        SANCTION_ACTION_KICK,
        SANCTION_ACTION_PROGRESSIVE_DISABLED,
        SANCTION_ACTION_PERMANENT_BAN,
        SANCTION_ACTION_REMAINING,
        SANCTION_ACTION_SAVE_FAILED,
        LANGUAGE_TITLE,
        LANGUAGE_CURRENT,
        LANGUAGE_ENGLISH,
        LANGUAGE_FRENCH,
        LANGUAGE_SELECTED,
        LANGUAGE_ALREADY_SELECTED,
        LANGUAGE_CHANGE_FAILED,
        LANGUAGE_INVALID,
        MARKETPLACE_TITLE,
        MARKETPLACE_DESCRIPTION,
        MARKETPLACE_SOURCE_TITLE,
        MARKETPLACE_SOURCE_MODRINTH,
        MARKETPLACE_SOURCE_CURSEFORGE,
        MARKETPLACE_LOADING,
        MARKETPLACE_BROWSE,
        MARKETPLACE_DISABLED,
        MARKETPLACE_SOURCE_DISABLED,
        MARKETPLACE_API_KEY_MISSING,
        MARKETPLACE_EMPTY,
        MARKETPLACE_INSTALL("marketplace.install.label"),
        MARKETPLACE_INSTALLING,
        MARKETPLACE_INSTALLED,
        /**
         * Reads marketplace.install.already, inside the marketplace.install section that
         * MARKETPLACE_INSTALL_SUCCESS and its neighbours create, rather than a derived
         * marketplace.already.installed.
         */
        MARKETPLACE_ALREADY_INSTALLED("marketplace.install.already"),
        MARKETPLACE_INSTALL_SUCCESS,
        MARKETPLACE_INSTALL_FAILED,
        MARKETPLACE_CONVERSION_FAILED,
        MARKETPLACE_NETWORK_FAILED,
        MARKETPLACE_AUTHENTICATION_FAILED,
        MARKETPLACE_DISTRIBUTION_RESTRICTED,
        MARKETPLACE_NO_COMPATIBLE_FILE,
        MARKETPLACE_NO_RELIABLE_FINGERPRINT("marketplace.no.reliable.rule"),
        MARKETPLACE_BACK,
        MARKETPLACE_PAGE,
        MARKETPLACE_SEARCH_HINT,
        MARKETPLACE_SEARCH_QUERY,
        MARKETPLACE_SEARCH_INVALID,
        MARKETPLACE_SEARCH_BUTTON,
        MARKETPLACE_SEARCH_TITLE,
        MARKETPLACE_SEARCH_LABEL,
        MARKETPLACE_SEARCH_SUBMIT,
        MARKETPLACE_FILTER_LOADER,
        MARKETPLACE_FILTER_VERSION,
        MARKETPLACE_FILTER_SUMMARY,
        MARKETPLACE_LOADER_ANY,
        /**
         * All install-all constants read paths under marketplace.batch, not
         * marketplace.install.all.
         */
        MARKETPLACE_INSTALL_ALL("marketplace.batch.label"),
        MARKETPLACE_INSTALL_ALL_HINT("marketplace.batch.hint"),
        MARKETPLACE_INSTALL_ALL_EMPTY("marketplace.batch.empty"),
        MARKETPLACE_INSTALL_ALL_PROGRESS("marketplace.batch.progress"),
        MARKETPLACE_INSTALL_ALL_RESULT("marketplace.batch.result"),
        MARKETPLACE_INSTALL_ALL_PARTIAL("marketplace.batch.partial"),
        MARKETPLACE_INSTALL_ALL_FAILED("marketplace.batch.failed"),
        MARKETPLACE_PROJECT_INCOMPATIBLE,
        MARKETPLACE_UNINSTALL_LABEL,
        MARKETPLACE_UNINSTALL_TITLE,
        MARKETPLACE_UNINSTALL_DESCRIPTION,
        MARKETPLACE_UNINSTALL_SUCCESS,
        MARKETPLACE_UNINSTALL_FAILED,
        MARKETPLACE_SOURCE_LOCAL,
        MARKETPLACE_LOCAL_DESCRIPTION,
        MARKETPLACE_LOCAL_FOLDER,
        MARKETPLACE_LOCAL_LOADING,
        MARKETPLACE_LOCAL_EMPTY,
        MARKETPLACE_LOCAL_IMPORT,
        MARKETPLACE_LOCAL_IMPORTING,
        MARKETPLACE_LOCAL_SUCCESS,
        MARKETPLACE_LOCAL_FAILED,
        MARKETPLACE_LOCAL_NOT_FOUND,
        MARKETPLACE_LOCAL_CHANGED,
        MARKETPLACE_LOCAL_CONFLICT,
        MARKETPLACE_LOCAL_UNAVAILABLE,
        MARKETPLACE_LOCAL_PAGE,
        MARKETPLACE_LOCAL_SIZE,
        MARKETPLACE_LOCAL_MODIFIED,
        MARKETPLACE_LOCAL_TOO_LARGE,
        MARKETPLACE_REFRESH,
        AUDIT_TITLE,
        AUDIT_DESCRIPTION,
        AUDIT_EMPTY,
        AUDIT_TIME,
        AUDIT_ACTOR,
        AUDIT_TARGET,
        AUDIT_PARTIES,
        AUDIT_DETAILS,
        AUDIT_TYPE_SCAN_STARTED,
        AUDIT_TYPE_SCAN_COMPLETED,
        AUDIT_TYPE_CONNECTION_CLEAR,
        AUDIT_TYPE_CONNECTION_BLOCKED,
        AUDIT_TYPE_MOD_DETECTED,
        AUDIT_TYPE_CHECK_FAILED,
        AUDIT_TYPE_RULE_CHANGED,
        AUDIT_TYPE_RULE_INSTALLED,
        AUDIT_TYPE_SANCTION_CHANGED,
        AUDIT_TYPE_SANCTION_APPLIED,
        AUDIT_TYPE_SANCTION_CLEARED,
        AUDIT_TYPE_LANGUAGE_CHANGED,
        AUDIT_TYPE_CONFIGURATION_RELOADED,
        AUDIT_TYPE_ADMIN_ACTION,
        AUDIT_TYPE_SYSTEM_NOTICE,
        RELOAD_SUCCESS,
        RELOAD_FAILED,
        STATUS_ONLINE,
        STATUS_OFFLINE,
        STATUS_CHECKING,
        STATUS_PASSED,
        STATUS_DETECTED,
        STATUS_FAILED,
        STATUS_KICKED,
        STATUS_BYPASSED,
        STATUS_NOT_SCANNED,
        LOADER_FABRIC,
        LOADER_NEOFORGE,
        LOADER_VANILLA,
        LOADER_CUSTOM,
        LOADER_UNKNOWN,
        LOADER_HIDDEN,
        ALERT_JOIN_CLEAR,
        ALERT_JOIN_DETECTED,
        ALERT_BLOCKED,
        ALERT_SCAN_COMPLETE,
        ALERT_CHECK_FAILED,
        ALERT_CLICK_VIEW,
        COMPATIBILITY_PROTOCOL_WARNING,
        PUBLIC_KICK_DETECTED,
        PUBLIC_KICK_VERIFICATION_FAILED,
        PUBLIC_VERIFICATION_ACTIONBAR,
        PUBLIC_VERIFIED_JOIN,
        BAN_REASON_DEFAULT,
        BAN_LOGIN_PERMANENT,
        BAN_LOGIN_REMAINING,
        COMMAND_HEADER,
        COMMAND_NO_PERMISSION,
        COMMAND_PLAYERS_ONLY,
        COMMAND_CONSOLE_GUI,
        COMMAND_UNKNOWN_SUBCOMMAND,
        COMMAND_TARGET_NOT_FOUND,
        COMMAND_USAGE_HEADER,
        COMMAND_USAGE_SELF,
        COMMAND_USAGE_ROOT,
        COMMAND_USAGE_SCAN,
        COMMAND_USAGE_CHECK,
        COMMAND_USAGE_PLAYERS,
        COMMAND_USAGE_PLAYER,
        COMMAND_USAGE_HISTORY,
        COMMAND_USAGE_UNBAN,
        COMMAND_USAGE_RESET,
        COMMAND_USAGE_CLEAR,
        COMMAND_USAGE_RELOAD,
        COMMAND_USAGE_LANGUAGE,
        COMMAND_USAGE_PLUGINS,
        COMMAND_USAGE_SANCTIONS,
        COMMAND_USAGE_SANCTION,
        COMMAND_USAGE_POLICY,
        COMMAND_USAGE_STATUS,
        COMMAND_USAGE_MARKETPLACE,
        COMMAND_USAGE_AUDIT,
        COMMAND_USAGE_SHORTCUTS,
        COMMAND_MARKETPLACE_SOURCE_INVALID,
        COMMAND_MARKETPLACE_CLI_PREFIX,
        COMMAND_MARKETPLACE_CLI_USAGE,
        COMMAND_MARKETPLACE_CLI_LOADER_INVALID,
        COMMAND_MARKETPLACE_CLI_STATUS_HEADER,
        COMMAND_MARKETPLACE_CLI_STATUS_SOURCE_ENABLED,
        COMMAND_MARKETPLACE_CLI_STATUS_SOURCE_UNAVAILABLE,
        COMMAND_MARKETPLACE_CLI_STATUS_LOCAL_ENABLED,
        COMMAND_MARKETPLACE_CLI_STATUS_LOCAL_UNAVAILABLE,
        COMMAND_MARKETPLACE_CLI_SERVICE_UNAVAILABLE,
        COMMAND_MARKETPLACE_CLI_UNKNOWN_ERROR,
        COMMAND_MARKETPLACE_CLI_REQUEST_FAILED,
        COMMAND_MARKETPLACE_CLI_BROWSE_HEADER,
        COMMAND_MARKETPLACE_CLI_BROWSE_EMPTY,
        COMMAND_MARKETPLACE_CLI_BROWSE_PROJECT,
        /**
         * YAML paths split only on dots, so project-installed is a single path segment. Key.find
         * treats the hyphen as a dot when it matches lookups.
         */
        COMMAND_MARKETPLACE_CLI_BROWSE_PROJECT_INSTALLED("command.marketplace.cli.browse.project-installed"),
        COMMAND_MARKETPLACE_CLI_BROWSE_NEXT,
        COMMAND_MARKETPLACE_CLI_BROWSE_LAST,
        COMMAND_MARKETPLACE_CLI_INSTALL_FAILED,
        COMMAND_MARKETPLACE_CLI_INSTALL_ALREADY("command.marketplace.cli.install.already"),
        COMMAND_MARKETPLACE_CLI_INSTALL_SUCCESS,
        COMMAND_MARKETPLACE_CLI_INSTALL_ROLLBACK,
        COMMAND_MARKETPLACE_CLI_UNINSTALL_MISSING,
        COMMAND_MARKETPLACE_CLI_UNINSTALL_SUCCESS,
        COMMAND_MARKETPLACE_CLI_UNINSTALL_FAILED,
        COMMAND_MARKETPLACE_CLI_BATCH_FAILED,
        COMMAND_MARKETPLACE_CLI_BATCH_EMPTY,
        COMMAND_MARKETPLACE_CLI_BATCH_RESULT,
        COMMAND_MARKETPLACE_CLI_BATCH_RESULT_ABORTED("command.marketplace.cli.batch.result-aborted"),
        COMMAND_MARKETPLACE_CLI_LOCAL_HEADER,
        COMMAND_MARKETPLACE_CLI_LOCAL_LINE,
        COMMAND_MARKETPLACE_CLI_LOCAL_LINE_TOO_LARGE("command.marketplace.cli.local.line-too-large"),
        COMMAND_MARKETPLACE_CLI_LOCAL_EMPTY,
        COMMAND_MARKETPLACE_CLI_LOCAL_LIST_FAILED,
        COMMAND_MARKETPLACE_CLI_LOCAL_IMPORT_FAILED,
        COMMAND_MARKETPLACE_CLI_LOCAL_IMPORT_SUCCESS,
        COMMAND_MARKETPLACE_CLI_LOCAL_IMPORT_ROLLBACK,
        COMMAND_MARKETPLACE_CLI_AUDIT_ACTIVATED,
        COMMAND_MARKETPLACE_CLI_AUDIT_LOCAL_ACTIVATED("command.marketplace.cli.audit.local-activated"),
        COMMAND_MARKETPLACE_CLI_AUDIT_UNINSTALLED,
        COMMAND_PAGE_INVALID,
        COMMAND_PAGE_HEADER,
        COMMAND_PAGE_EMPTY,
        COMMAND_PAGE_HINT,
        COMMAND_DASHBOARD_SUMMARY,
        COMMAND_DASHBOARD_ONLINE,
        COMMAND_DASHBOARD_HISTORY,
        COMMAND_DASHBOARD_SANCTIONS,
        COMMAND_PLUGIN_LINE,
        COMMAND_PLAYER_LINE,
        COMMAND_HISTORY_LINE,
        COMMAND_PLAYER_REPORT_HEADER,
        COMMAND_PLAYER_REPORT_SUMMARY,
        COMMAND_PLAYER_REPORT_LOADER,
        COMMAND_PLAYER_REPORT_BRAND,
        COMMAND_PLAYER_REPORT_CMG,
        COMMAND_PLAYER_REPORT_OBSERVED,
        COMMAND_PLAYER_REPORT_FAILURE,
        COMMAND_OBSERVED_ROLE_CLIENT,
        COMMAND_OBSERVED_ROLE_LOADER,
        COMMAND_OBSERVED_ROLE_PROTOCOL,
        COMMAND_SANCTION_LINE,
        COMMAND_SANCTION_DETAIL_HEADER,
        COMMAND_SANCTION_STRIKE,
        COMMAND_AUDIT_LINE,
        COMMAND_POLICY_INVALID;

        /**
         * The YAML path used by fromConfiguration and the basis for matching in find(String). It
         * is set once by one of the two constructors.
         */
        private final String id;

        Key() {
            id = name().toLowerCase(Locale.ROOT).replace('_', '.');
        }

        Key(String id) {
            this.id = id;
        }

        /** Returns the stable YAML/localization id. */
        public String id() {
            return id;
        }

        /** Finds one key by its stable YAML/localization id. */
        public static Optional<Key> find(String id) {
            // Null, empty and whitespace-only input returns empty without scanning any constant.
            if (id == null || id.isBlank()) {
                return Optional.empty();
            }

            // Input is trimmed, lowercased, and has hyphens turned into dots. Underscores are
            // kept, so " Common.Back " matches COMMON_BACK, but "common_back" matches nothing.
            String normalized = id.strip().toLowerCase(Locale.ROOT)
                    .replace('-', '.');
            // A linear scan over all constants in declaration order on every call; if two ids
            // normalized to the same string, the earlier constant would win.
            for (Key key : values()) {
                // Compare in the same normalized form so hyphenated ids still match
                if (key.id.replace('-', '.').equals(normalized)) {
                    // Example: both "command.marketplace.cli.browse.project.installed" and the
                    // hyphenated form return COMMAND_MARKETPLACE_CLI_BROWSE_PROJECT_INSTALLED.
                    return Optional.of(key);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Filled during static initialization of this class. A failure in loadBuiltIns surfaces as
     * ExceptionInInitializerError, and any later use of the class in that class loader fails with
     * NoClassDefFoundError.
     */
    private static final Map<PluginLanguage, TextCatalog> BUILT_INS = loadBuiltIns();

    private final PluginLanguage language;
    /**
     * Holds only non-blank values. An absent key means "not configured", never an empty string.
     */
    private final Map<Key, String> entries;

    private TextCatalog(PluginLanguage language,
            Map<Key, String> entries) {
        // The language is checked before entries is touched, so a null language fails with the
        // message "language" even when entries is also invalid.
        this.language = Objects.requireNonNull(language,
                "language");
        // Copying detaches the catalog from the caller's map, so later changes to that map have no
        // effect here. The EnumMap also keeps iteration in Key declaration order.
        EnumMap<Key, String> copy = new EnumMap<>(Key.class);
        entries.forEach((key, value) -> {
            Objects.requireNonNull(key, "catalog key");
            // Blank values are dropped here as well as in fromConfiguration, so catalogs from
            // partial follow the same rule. A key mapped to "  " counts as missing, and find
            // returns empty for it.
            if (value != null && !value.isBlank()) {
                copy.put(key, value);
            }
        });
        // Only this wrapper is stored and the copy is never exposed, so the entries cannot change
        // after construction.
        this.entries = Collections.unmodifiableMap(copy);
    }

    /** Returns the bundled catalog for a language, falling back to English. */
    public static TextCatalog forLanguage(PluginLanguage language) {
        // The English default is looked up on every call. Because loadBuiltIns stores a catalog
        // for every PluginLanguage value, the first lookup succeeds whenever the class has
        // initialized; the fallback applies only if a language is absent from the map.
        return BUILT_INS.getOrDefault(
                Objects.requireNonNull(language, "language"),
                BUILT_INS.get(PluginLanguage.EN));
    }

    /**
     * Builds a catalog from a configuration section, keeping only keys with
     * non-blank values.
     */
    public static TextCatalog fromConfiguration(
            PluginLanguage language,
            ConfigurationSection configuration) {
        // Only the section is checked here; a null language is rejected later by the constructor.
        Objects.requireNonNull(configuration,
                "configuration");
        EnumMap<Key, String> entries =
                new EnumMap<>(Key.class);
        // Each key's id is read as a path. Keys that are absent or blank are skipped, and YAML
        // entries matching no key are ignored. Example: a section with common.back: "Back" and
        // common.close: "" yields a catalog holding only COMMON_BACK.
        for (Key key : Key.values()) {
            String value = configuration.getString(key.id());
            if (value != null && !value.isBlank()) {
                entries.put(key, value);
            }
        }
        // The constructor filters and copies this map again, so the local EnumMap is not shared
        // with the result.
        return new TextCatalog(language, entries);
    }
    public PluginLanguage language() {
        return language;
    }

    /** Returns a configured message, never falling back across catalogs. */
    public Optional<String> find(Key key) {
        // A key missing from this catalog gives Optional.empty even when the English catalog
        // defines it; choosing substitute text is up to whoever calls this.
        return Optional.ofNullable(entries.get(
                Objects.requireNonNull(key, "key")));
    }

    /** Returns this catalog's explicitly configured entries. */
    public Map<Key, String> entries() {
        // Returns the unmodifiable map itself, so put or remove calls on it throw
        // UnsupportedOperationException.
        return entries;
    }

    /** Returns the keys present in this catalog. */
    public Set<Key> keys() {
        // A read-only key set in Key declaration order. loadBuiltIns compares it against all keys
        // to detect gaps.
        return entries.keySet();
    }

    /** Builds a catalog that may not cover every key. */
    static TextCatalog partial(PluginLanguage language,
            Map<Key, String> entries) {
        // Unlike the built-ins, no completeness check runs here. Being package-private, only code
        // in this package can create such catalogs.
        return new TextCatalog(language, entries);
    }

    /**
     * Runs once, during static initialization, and loads one resource for every PluginLanguage
     * value.
     */
    private static Map<PluginLanguage, TextCatalog> loadBuiltIns() {
        EnumMap<PluginLanguage, TextCatalog> catalogs =
                new EnumMap<>(PluginLanguage.class);
        for (PluginLanguage language : PluginLanguage.values()) {
            // For example, a language whose code is fr would load messages/fr.yml.
            String resourceName = "messages/" + language.code() + ".yml";
            // Resolved through this class's class loader, so the file is looked up among the
            // resources bundled with the plugin. Try-with-resources closes the stream on success
            // and on failure.
            try (InputStream input = TextCatalog.class
                    .getClassLoader()
                    .getResourceAsStream(resourceName)) {
                // A null stream means the resource does not exist. The exception is thrown inside
                // the try block, so the catch below wraps it.
                if (input == null) {
                    throw new IllegalStateException(
                            "Missing bundled message catalog: "
                                    + resourceName);
                }
                // The bytes are decoded explicitly as UTF-8, so accented text does not depend on
                // the platform's default charset.
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(input, StandardCharsets.UTF_8));
                TextCatalog catalog = fromConfiguration(language, yaml);
                // Missing keys are all keys minus those loaded with a non-blank value. If
                // common.back were absent or blank in the file, missing would be [COMMON_BACK],
                // and the error would name it.
                EnumSet<Key> missing = EnumSet.allOf(Key.class);
                missing.removeAll(catalog.keys());
                if (!missing.isEmpty()) {
                    throw new IllegalStateException(
                            "Incomplete bundled message catalog "
                                    + resourceName
                                    + ": "
                                    + missing);
                }
                catalogs.put(language, catalog);
            } catch (Exception exception) {
                // Every failure, including the two IllegalStateExceptions above and I/O errors
                // while closing the stream, becomes ExceptionInInitializerError. One bad language
                // file therefore stops the whole class from loading, not just that language.
                throw new ExceptionInInitializerError(exception);
            }
        }
        // Map.copyOf returns an unmodifiable map, but unlike the EnumMap its iteration order is
        // unspecified. Nothing here depends on that order, since lookups go by language.
        return Map.copyOf(catalogs);
    }
}
