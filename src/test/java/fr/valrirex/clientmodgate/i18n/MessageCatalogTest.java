/*
 * Renders every TextCatalog key in every PluginLanguage through LanguageService, filling it with
 * the variables PASSED lists for it as bracketed markers, and collects each text that loses a
 * marker or keeps a placeholder. passed() turns the PASSED table into a key-to-names map. Keys in
 * MINI_MESSAGE are then parsed as MiniMessage and reduced to plain text, and PUBLIC_ keys are
 * filled by tag replacement instead of by the service. Faults are gathered first and asserted as
 * one empty list, so a single run reports every broken text in every language.
 */
package fr.valrirex.clientmodgate.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

class MessageCatalogTest {
    /**
     * The variables the callers pass, as "names: KEYS"; a key not listed gets none. A key that one
     * caller fills and another shows bare (marketplace.batch.empty, marketplace.local.unavailable,
     * marketplace.local.too.large) is listed with none, since its placeholder would show raw.
     */
    private static final String PASSED = """
            page pages: COMMON_PAGE MARKETPLACE_LOCAL_PAGE
            allowed blocked monitored total: PLUGINS_SUMMARY COMMAND_DASHBOARD_SUMMARY
            version: PLUGIN_TARGET_VERSION MARKETPLACE_FILTER_VERSION
                COMMAND_MARKETPLACE_CLI_STATUS_HEADER
            status: PLUGIN_STATUS PLAYER_STATUS
            plugin: PLUGIN_TOGGLE_BLOCKED PLUGIN_TOGGLE_MONITORED PLUGIN_TOGGLE_ALLOWED
                PLUGIN_TOGGLE_FAILED
            player: PLAYER_DETAIL_TITLE SCAN_STARTED SCAN_COMPLETE_CLEAR SCAN_TIMED_OUT
                SCAN_TARGET_OFFLINE SCAN_TARGET_NOT_FOUND SCAN_LOADING_NAME SANCTION_DETAIL_TITLE
                SANCTION_CONFIRM_TITLE SANCTION_UNBAN_SUCCESS SANCTION_NOT_BANNED_RESULT
                SANCTION_UNBAN_FAILED SANCTION_RESET_SUCCESS SANCTION_RESET_FAILED
                SANCTION_CLEAR_SUCCESS SANCTION_CLEAR_FAILED PUBLIC_VERIFIED_JOIN
                COMMAND_TARGET_NOT_FOUND
            loader: PLAYER_LOADER PLAYER_LOADER_INFERRED MARKETPLACE_FILTER_LOADER
                COMMAND_PLAYER_REPORT_LOADER
            confidence: PLAYER_LOADER_CONFIDENCE
            confidence loader: PLAYER_LOADER_SUMMARY
            confidence count: PLAYER_LOADER_EVIDENCE_SUMMARY
            brand: PLAYER_EVIDENCE_BRAND LOADER_CUSTOM COMMAND_PLAYER_REPORT_BRAND
            time: PLAYER_LAST_SCAN SANCTION_EXPIRES SANCTION_LAST_DETECTION SANCTION_ACTION_REMAINING
                MARKETPLACE_LOCAL_MODIFIED AUDIT_TIME BAN_LOGIN_REMAINING
            mods: PLAYER_DETECTED_MODS
            count: PLAYER_CHECKED_SIGNATURES MARKETPLACE_INSTALL_ALL_HINT
                COMMAND_MARKETPLACE_CLI_LOCAL_HEADER COMMAND_DASHBOARD_ONLINE COMMAND_DASHBOARD_HISTORY
                COMMAND_DASHBOARD_SANCTIONS
            policy: PLAYER_MOD_POLICY
            confidence count required: PLAYER_MOD_SCORE_SUMMARY
            id: PLAYER_CLIENT_MOD_ID COMMAND_MARKETPLACE_CLI_UNINSTALL_MISSING
            checked detected shown: PLAYER_MOD_REPORT_SUMMARY
            mods player: SCAN_COMPLETE_DETECTED
            player reason: SCAN_FAILED ALERT_CHECK_FAILED
            value: SANCTION_ACTIVE_BAN
            strikes: SANCTION_STRIKES
            reason: SANCTION_REASON COMMAND_MARKETPLACE_CLI_REQUEST_FAILED
                COMMAND_MARKETPLACE_CLI_INSTALL_FAILED COMMAND_MARKETPLACE_CLI_BATCH_FAILED
                COMMAND_MARKETPLACE_CLI_LOCAL_LIST_FAILED COMMAND_MARKETPLACE_CLI_LOCAL_IMPORT_FAILED
                COMMAND_PLAYER_REPORT_FAILURE
            language: LANGUAGE_CURRENT LANGUAGE_SELECTED LANGUAGE_ALREADY_SELECTED
            project version: MARKETPLACE_DISABLED MARKETPLACE_INSTALL MARKETPLACE_INSTALL_FAILED
                MARKETPLACE_CONVERSION_FAILED MARKETPLACE_NETWORK_FAILED
                MARKETPLACE_AUTHENTICATION_FAILED MARKETPLACE_DISTRIBUTION_RESTRICTED
                MARKETPLACE_NO_COMPATIBLE_FILE MARKETPLACE_NO_RELIABLE_FINGERPRINT
                MARKETPLACE_SEARCH_INVALID MARKETPLACE_PROJECT_INCOMPATIBLE MARKETPLACE_UNINSTALL_LABEL
            project: MARKETPLACE_INSTALLING MARKETPLACE_ALREADY_INSTALLED MARKETPLACE_INSTALL_SUCCESS
                MARKETPLACE_UNINSTALL_TITLE MARKETPLACE_UNINSTALL_SUCCESS MARKETPLACE_UNINSTALL_FAILED
                MARKETPLACE_LOCAL_IMPORTING MARKETPLACE_LOCAL_SUCCESS MARKETPLACE_LOCAL_FAILED
                MARKETPLACE_LOCAL_NOT_FOUND MARKETPLACE_LOCAL_CHANGED MARKETPLACE_LOCAL_CONFLICT
                COMMAND_MARKETPLACE_CLI_INSTALL_ALREADY COMMAND_MARKETPLACE_CLI_INSTALL_SUCCESS
                COMMAND_MARKETPLACE_CLI_INSTALL_ROLLBACK COMMAND_MARKETPLACE_CLI_UNINSTALL_SUCCESS
                COMMAND_MARKETPLACE_CLI_UNINSTALL_FAILED COMMAND_MARKETPLACE_CLI_LOCAL_IMPORT_SUCCESS
                COMMAND_MARKETPLACE_CLI_LOCAL_IMPORT_ROLLBACK
            page pages source: MARKETPLACE_PAGE
            query: MARKETPLACE_SEARCH_QUERY
            loader version: MARKETPLACE_FILTER_SUMMARY
            current project total: MARKETPLACE_INSTALL_ALL_PROGRESS
            installed skipped: MARKETPLACE_INSTALL_ALL_RESULT MARKETPLACE_INSTALL_ALL_PARTIAL
                MARKETPLACE_INSTALL_ALL_FAILED COMMAND_MARKETPLACE_CLI_BATCH_RESULT
                COMMAND_MARKETPLACE_CLI_BATCH_RESULT_ABORTED
            size: MARKETPLACE_LOCAL_SIZE
            actor: AUDIT_ACTOR
            actor target: AUDIT_PARTIES
            details: AUDIT_DETAILS
            loader mods player: ALERT_JOIN_CLEAR ALERT_JOIN_DETECTED
            loader mods player sanction: ALERT_BLOCKED
            plugins: COMPATIBILITY_PROTOCOL_WARNING
            mod sanction strikes: PUBLIC_KICK_DETECTED
            command: COMMAND_UNKNOWN_SUBCOMMAND COMMAND_PAGE_HINT
            source: COMMAND_MARKETPLACE_CLI_STATUS_SOURCE_ENABLED
            reason source: COMMAND_MARKETPLACE_CLI_STATUS_SOURCE_UNAVAILABLE
            loader page query source: COMMAND_MARKETPLACE_CLI_BROWSE_HEADER
            downloads id name: COMMAND_MARKETPLACE_CLI_BROWSE_PROJECT
                COMMAND_MARKETPLACE_CLI_BROWSE_PROJECT_INSTALLED
            bytes file: COMMAND_MARKETPLACE_CLI_LOCAL_LINE COMMAND_MARKETPLACE_CLI_LOCAL_LINE_TOO_LARGE
            page pages title total: COMMAND_PAGE_HEADER
            id name policy version: COMMAND_PLUGIN_LINE
            loader player status: COMMAND_PLAYER_LINE
            player status time: COMMAND_HISTORY_LINE
            player uuid: COMMAND_PLAYER_REPORT_HEADER COMMAND_SANCTION_DETAIL_HEADER
            checked detected observed status: COMMAND_PLAYER_REPORT_SUMMARY
            confidence id name policy: COMMAND_PLAYER_REPORT_CMG
            id name role: COMMAND_PLAYER_REPORT_OBSERVED
            ban player strikes: COMMAND_SANCTION_LINE
            count name time: COMMAND_SANCTION_STRIKE
            actor details target time type: COMMAND_AUDIT_LINE
            """;

    /** Parsed as MiniMessage after filling; the public.* texts take their values as tags. */
    private static final Set<TextCatalog.Key> MINI_MESSAGE = EnumSet.of(
            TextCatalog.Key.COMPATIBILITY_PROTOCOL_WARNING, TextCatalog.Key.BAN_LOGIN_PERMANENT,
            TextCatalog.Key.BAN_LOGIN_REMAINING, TextCatalog.Key.PUBLIC_KICK_DETECTED,
            TextCatalog.Key.PUBLIC_KICK_VERIFICATION_FAILED, TextCatalog.Key.PUBLIC_VERIFICATION_ACTIONBAR,
            TextCatalog.Key.PUBLIC_VERIFIED_JOIN);

    /**
     * Each value is its variable name in square brackets, so player becomes [player]; a shown text
     * without [player] dropped that value, and a leftover { means a placeholder got no value.
     */
    @Test
    void everyBundledTextShowsEachPassedValueAndNoLeftoverPlaceholder() {
        Map<TextCatalog.Key, List<String>> passed = passed();
        List<String> faults = new ArrayList<>();
        // Loading either catalog loads both, so a missing or incomplete fr.yml fails here too.
        for (PluginLanguage language : PluginLanguage.values()) {
            LanguageService service = new LanguageService(Map.of(), language);
            for (TextCatalog.Key key : TextCatalog.Key.values()) {
                Map<String, String> values = new LinkedHashMap<>();
                // A key absent from PASSED gets an empty map, so for it only leftover braces, and
                // for MINI_MESSAGE keys leftover angle brackets, are checked.
                passed.getOrDefault(key, List.of()).forEach(name -> values.put(name, "[" + name + "]"));
                // The service fills {name} placeholders; for PUBLIC_ keys this result is replaced
                // below, since their templates carry <name> tags instead.
                String shown = service.text(key, values);
                if (key.name().startsWith("PUBLIC_")) {
                    // ProbeService.render swaps the <name> tags for the values, then parses.
                    String template = service.text(key);
                    for (Map.Entry<String, String> value : values.entrySet()) {
                        // With player mapped to [player], <player> becomes [player]; square
                        // brackets are not MiniMessage tags, so the value survives the parse below
                        // as plain text.
                        template = template.replace("<" + value.getKey() + ">", value.getValue());
                    }
                    shown = template;
                }
                // Serializing the parsed component to plain text strips the tags MiniMessage
                // knows, so a < still present afterwards is one it left as text, such as an
                // unfilled <name>.
                if (MINI_MESSAGE.contains(key)) {
                    shown = PlainTextComponentSerializer.plainText()
                            .serialize(MiniMessage.miniMessage().deserialize(shown));
                }
                // A final copy of shown, which is reassigned above and so cannot be captured by
                // the lambda below.
                String result = shown;
                // Precedence makes this A || B || (C && D): the < check applies only to
                // MINI_MESSAGE keys.
                if (values.values().stream().anyMatch(value -> !result.contains(value))
                        || result.contains("{") || MINI_MESSAGE.contains(key) && result.contains("<")) {
                    // Recording rather than failing at once lets one run list every bad text, each
                    // tagged with its language code and key id.
                    faults.add(language.code() + " " + key.id() + ": " + result);
                }
            }
        }
        // Comparing with an empty list prints every fault in the failure message.
        assertEquals(List.of(), faults);
    }

    /**
     * Parses PASSED into key-to-names entries, e.g. the line confidence count:
     * PLAYER_LOADER_EVIDENCE_SUMMARY maps that key to [confidence, count]. The text block drops
     * the common indentation, so continuation lines keep four extra spaces, and replacing a
     * newline plus four spaces with one space joins them to their group line; strip() removes the
     * trailing newline.
     */
    private static Map<TextCatalog.Key, List<String>> passed() {
        Map<TextCatalog.Key, List<String>> passed = new EnumMap<>(TextCatalog.Key.class);
        for (String group : PASSED.strip().replace("\n    ", " ").split("\n")) {
            // Each group line must hold exactly one colon, names before it and keys after it.
            String[] parts = group.split(":");
            // Splitting on a single space needs exactly one space between keys; a double space
            // would yield an empty name, and valueOf would throw on it.
            for (String key : parts[1].strip().split(" ")) {
                // valueOf throws IllegalArgumentException for a name not in TextCatalog.Key, so a
                // typo in PASSED fails the test. A key listed in two groups keeps only the later
                // group's names, since put overwrites.
                passed.put(TextCatalog.Key.valueOf(key), List.of(parts[0].strip().split(" ")));
            }
        }
        return passed;
    }
}
