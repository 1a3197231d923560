/*
 * Checks how the rule catalog is counted, listed, reloaded and changed from the console. Tests add
 * rule files with dropRule, then trigger "cmg reload" or a restart through start(). They read
 * results from log lines and from the totals of the status summary. rule() picks one rule's line
 * out of a listing, and console() adds the prefix console output carries. Policy changes end up in
 * config.yml, and a broken rule file makes a reload keep the rule set already running.
 */
package fr.valrirex.clientmodgate.jobs;

import static fr.valrirex.clientmodgate.i18n.PluginLanguage.EN;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_DASHBOARD_SUMMARY;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_PAGE_HEADER;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_PAGE_INVALID;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_POLICY_INVALID;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_POLICY;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.PLUGINS_TITLE;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.PLUGIN_NOT_INSTALLED;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.PLUGIN_STATUS_ALLOWED;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.PLUGIN_STATUS_BLOCKED;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.PLUGIN_STATUS_MONITORED;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.PLUGIN_TOGGLE_ALLOWED;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.PLUGIN_TOGGLE_FAILED;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.RELOAD_FAILED;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.RELOAD_SUCCESS;
import static fr.valrirex.clientmodgate.jobs.JobTexts.caps;
import static fr.valrirex.clientmodgate.jobs.JobTexts.say;
import static fr.valrirex.clientmodgate.jobs.JobTexts.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrirex.clientmodgate.StandInJobTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rule catalog as an administrator reads and changes it from the console. */
class RuleCatalogJobTest extends StandInJobTest {

    @Test
    void startCountsTheBundledRulesAndAReloadAddsADroppedRuleFile() throws IOException {
        start();
        // The bundled set is 38 rules, all blocked.
        await("[log] [ClientModGate] ClientModGate 1.0 enabled with 38 installed mods (38 blocked).");
        assertTrue(run("cmg status").contains(console(say(EN, COMMAND_DASHBOARD_SUMMARY,
                "total", 38, "blocked", 38, "monitored", 0, "allowed", 0))));

        // dropRule only writes the file; the counts change with the reload that follows, to 39 in
        // total and 1 monitored, while blocked stays at 38.
        dropRule("test-mod", "MONITOR");
        final List<String> reload = run("cmg reload");
        assertTrue(reload.contains("[log] [ClientModGate] Configuration reloaded from config.yml and"
                + " marketplaces.yml: 39 installed mods, 38 blocked."), reload.toString());
        // Besides the log line, the console receives RELOAD_SUCCESS.
        assertTrue(reload.contains(console(say(EN, RELOAD_SUCCESS))), reload.toString());
        assertTrue(run("cmg status").contains(console(say(EN, COMMAND_DASHBOARD_SUMMARY,
                "total", 39, "blocked", 38, "monitored", 1, "allowed", 0))));
    }

    @Test
    void pluginsListsEachRuleWithPolicyAndVersionPageByPage() throws IOException {
        start();
        dropRule("test-mod", "MONITOR");
        run("cmg reload");
        final List<String> first = run("cmg plugins");
        // With 39 rules the listing spans two pages: bundled Freecam is on page 1, blocked with
        // Minecraft version 26.1.2, and test-mod is on page 2, monitored with 1.21.4.
        assertEquals(console(say(EN, COMMAND_PAGE_HEADER, "title", text(EN, PLUGINS_TITLE),
                "page", 1, "pages", 2, "total", 39)), first.getFirst());
        // The regex escapes the dots and closing parenthesis of the version so they match
        // literally at the end of the line.
        assertTrue(rule(first, "freecam").matches(".*" + caps("Freecam") + ".*" + say(EN, PLUGIN_STATUS_BLOCKED)
                + ".* 26\\.1\\.2\\)"), first.toString());
        // Page 1 ends with a hint naming "/cmg plugins 2"; the last page carries no such hint.
        assertTrue(first.getLast().contains("/cmg plugins 2"), first.toString());
        final List<String> second = run("cmg plugins 2");
        assertEquals(console(say(EN, COMMAND_PAGE_HEADER, "title", text(EN, PLUGINS_TITLE),
                "page", 2, "pages", 2, "total", 39)), second.getFirst());
        assertTrue(rule(second, "test-mod").matches(".*" + caps("Test Mod") + ".*" + say(EN, PLUGIN_STATUS_MONITORED)
                + ".* 1\\.21\\.4\\)"), second.toString());
        assertFalse(second.getLast().contains("/cmg plugins"), second.toString());

        // Zero and a non-number get the same single invalid-page reply.
        for (final String page : List.of("0", "two")) {
            assertEquals(List.of(console(say(EN, COMMAND_PAGE_INVALID))), run("cmg plugins " + page), page);
        }
    }

    @Test
    void policyChangesARuleAtOnceAndKeepsItAfterReloadAndRestart() throws IOException {
        start();
        // A missing value gives the usage line, an unknown value the invalid-policy line, and an
        // unknown id the not-installed line, each as the sole reply.
        assertEquals(List.of(console(say(EN, COMMAND_USAGE_POLICY))), run("cmg policy freecam"));
        assertEquals(List.of(console(say(EN, COMMAND_POLICY_INVALID))), run("cmg policy freecam sometimes"));
        assertEquals(List.of(console(say(EN, PLUGIN_NOT_INSTALLED))), run("cmg policy no-such-mod allow"));
        // The id is matched ignoring case.
        assertTrue(run("cmg policy FREECAM allow")
                .contains(console(say(EN, PLUGIN_TOGGLE_ALLOWED, "plugin", "Freecam"))));

        // The next check already lets a Freecam client in.
        joinChecked("carl brand=fabric channels=freecam:main");
        // carl joins with the freecam channel that the bundled rule blocks, and is let in right
        // after the change.
        assertFalse(printed("[carl kicked]"));

        run("cmg reload");
        // The ALLOW policy must survive a reload and then a restart, so it was written to
        // config.yml and not kept only in memory.
        assertTrue(rule(run("cmg plugins"), "freecam").contains(say(EN, PLUGIN_STATUS_ALLOWED)));
        start();
        assertTrue(rule(run("cmg plugins"), "freecam").contains(say(EN, PLUGIN_STATUS_ALLOWED)));
        // One rule moved from blocked to allowed: 38 in total, 37 blocked, 1 allowed.
        assertTrue(run("cmg status").contains(console(say(EN, COMMAND_DASHBOARD_SUMMARY,
                "total", 38, "blocked", 37, "monitored", 0, "allowed", 1))));

        // A stored policy nobody can read is reported once per load.
        final Path settings = dataFolder().resolve("config.yml");
        // The stored entry reads "freecam: ALLOW"; replacing the value with "sometimes" gives a
        // value no policy matches.
        Files.writeString(settings, Files.readString(settings).replace("freecam: ALLOW", "freecam: sometimes"));
        // Across all lines of the reload output, the warning about that entry must appear exactly
        // once.
        assertEquals(1, run("cmg reload").stream().filter(line -> line.contains("CMG policy 'freecam'")).count());
    }

    @Test
    void aBrokenRuleFileRejectsTheReloadAndKeepsTheRunningRules() throws IOException {
        start();
        // Loading the MONITOR rule first makes the running set (39 rules, 1 monitored) differ from
        // what the folder holds after the edit.
        final Path rule = dropRule("test-mod", "MONITOR");
        run("cmg reload");
        Files.delete(rule);
        // broken.cmg carries only a format and an id. The reload refuses it and names the file in
        // its log line.
        Files.writeString(rule.resolveSibling("broken.cmg"), "format: 1\nid: broken\n");

        final List<String> rejected = run("cmg reload");
        assertTrue(rejected.contains(console(say(EN, RELOAD_FAILED))), rejected.toString());
        assertTrue(rejected.stream().anyMatch(line -> line.contains(
                "Reload rejected; the previous configuration remains active:") && line.contains("broken.cmg")),
                rejected.toString());
        // Neither the removed rule nor a policy change gets in while the folder is broken.
        assertTrue(run("cmg policy freecam allow")
                .contains(console(say(EN, PLUGIN_TOGGLE_FAILED, "plugin", "Freecam"))));
        // The status still counts the deleted test-mod rule, so the failed reload left the
        // previous set in force as a whole.
        assertTrue(run("cmg status").contains(console(say(EN, COMMAND_DASHBOARD_SUMMARY,
                "total", 39, "blocked", 38, "monitored", 1, "allowed", 0))));

        Files.delete(rule.resolveSibling("broken.cmg"));
        // Once the broken file is gone the reload succeeds and also applies the deletion of
        // test-mod, back to the 38 bundled rules.
        assertTrue(run("cmg reload").contains(console(say(EN, RELOAD_SUCCESS))));
        assertTrue(run("cmg status").contains(console(say(EN, COMMAND_DASHBOARD_SUMMARY,
                "total", 38, "blocked", 38, "monitored", 0, "allowed", 0))));
    }

    /** Writes a rule file into the folder the administrator drops them in. */
    private Path dropRule(final String id, final String policy) throws IOException {
        // The plugins folder is created when missing, and the file is named after the id.
        final Path file = Files.createDirectories(dataFolder().resolve("plugins")).resolve(id + ".cmg");
        // The empty last element makes the text end with a newline, and "brand-fragments:" is left
        // without a value. The name is "Test Mod" whatever the id, which the page-2 listing check
        // relies on.
        Files.writeString(file, String.join("\n",
                "format: 1", "file: " + id + ".cmg", "id: " + id, "name: Test Mod",
                "target-minecraft-version: 1.21.4", "policy: " + policy, "generated: false",
                "type: TRANSLATE", "key: key.testmod.open", "aliases: testmod", "channels: testmod:sync",
                "brand-fragments:", "minimum-confidence: 0", "required-evidence-count: 1", ""));
        return file;
    }

    /** The listing line of one rule ("id - Name: policy (Minecraft version)"). */
    private static String rule(final List<String> printed, final String id) {
        // Matching "[console] <id> - " at the start picks the rule's own line, not one that merely
        // mentions the id. With no match, the empty string makes contains and matches return false
        // instead of throwing.
        return printed.stream().filter(line -> line.startsWith(console(id + " - "))).findFirst().orElse("");
    }

    private static String console(final String text) {
        return "[console] " + text;
    }
}
