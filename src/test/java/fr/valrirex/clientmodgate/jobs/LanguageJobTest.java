/*
 * Checks the help listing and the plug-in language through console commands and joined players.
 * Each test calls start() before issuing commands. It then compares the lines run() returns with
 * texts built from the catalog through say() and text(), so the expectations follow the catalog
 * entries and not fixed wording. The language test switches to French and drives a blocked-mod
 * kick and an operator alert. It then restarts to show the choice was stored, and uses
 * assertFrench as the same probe before and after that restart.
 */
package fr.valrirex.clientmodgate.jobs;

import static fr.valrirex.clientmodgate.i18n.PluginLanguage.EN;
import static fr.valrirex.clientmodgate.i18n.PluginLanguage.FR;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.ALERT_BLOCKED;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_DASHBOARD_SUMMARY;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_HEADER;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_MARKETPLACE_CLI_USAGE;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_UNKNOWN_SUBCOMMAND;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_AUDIT;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_CHECK;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_CLEAR;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_HEADER;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_HISTORY;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_LANGUAGE;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_MARKETPLACE;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_PLAYER;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_PLAYERS;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_PLUGINS;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_POLICY;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_RELOAD;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_RESET;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_ROOT;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_SANCTION;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_SANCTIONS;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_SCAN;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_SELF;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_SHORTCUTS;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_STATUS;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_USAGE_UNBAN;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.DASHBOARD_PLUGIN_RULES_NAME;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.LANGUAGE_ALREADY_SELECTED;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.LANGUAGE_CURRENT;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.LANGUAGE_ENGLISH;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.LANGUAGE_FRENCH;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.LANGUAGE_INVALID;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.LANGUAGE_SELECTED;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.LOADER_FABRIC;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.PUBLIC_KICK_DETECTED;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.SANCTION_ACTION_KICK;
import static fr.valrirex.clientmodgate.jobs.JobTexts.caps;
import static fr.valrirex.clientmodgate.jobs.JobTexts.say;
import static fr.valrirex.clientmodgate.jobs.JobTexts.slot;
import static fr.valrirex.clientmodgate.jobs.JobTexts.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrirex.clientmodgate.StandInJobTest;
import fr.valrirex.clientmodgate.i18n.TextCatalog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.junit.jupiter.api.Test;

/** Command help and the plug-in language, as the console and players see them. */
class LanguageJobTest extends StandInJobTest {

    /** Every usage line, in the order help shows them. */
    private static final List<TextCatalog.Key> USAGE = List.of(COMMAND_USAGE_SELF, COMMAND_USAGE_ROOT,
            COMMAND_USAGE_STATUS, COMMAND_USAGE_PLUGINS, COMMAND_USAGE_POLICY, COMMAND_USAGE_PLAYERS,
            COMMAND_USAGE_PLAYER, COMMAND_USAGE_SCAN, COMMAND_USAGE_CHECK, COMMAND_USAGE_HISTORY,
            COMMAND_USAGE_SANCTIONS, COMMAND_USAGE_SANCTION, COMMAND_USAGE_MARKETPLACE,
            COMMAND_MARKETPLACE_CLI_USAGE, COMMAND_USAGE_AUDIT, COMMAND_USAGE_UNBAN, COMMAND_USAGE_RESET,
            COMMAND_USAGE_CLEAR, COMMAND_USAGE_RELOAD, COMMAND_USAGE_LANGUAGE);

    /**
     * The console holds every permission, so its help is the header, the usage header, all twenty
     * USAGE lines in order, and the shortcuts line last. A player without the admin node gets the
     * same frame around COMMAND_USAGE_SELF alone.
     */
    @Test
    void helpShowsEachUsageLineTheSenderMayUse() {
        start();
        // run returns the lines the command produced, each prefixed with its recipient in
        // brackets, here "[console] ".
        final List<String> console = run("cmg help");
        assertEquals("[console] " + say(EN, COMMAND_HEADER), console.getFirst());
        assertEquals("[console] " + say(EN, COMMAND_USAGE_HEADER), console.get(1));
        // subList(2, size - 1) drops the two header lines and the trailing shortcuts line. With 20
        // usage keys the middle must be exactly those 20 lines in USAGE order, so an extra,
        // missing or reordered line fails here.
        assertEquals(USAGE.stream().map(key -> "[console] " + say(EN, key)).toList(),
                console.subList(2, console.size() - 1));
        assertEquals("[console] " + say(EN, COMMAND_USAGE_SHORTCUTS), console.getLast());

        // A player without the admin node sees the self report line only.
        joinChecked("bob");
        assertEquals(List.of("[bob] " + say(EN, COMMAND_HEADER), "[bob] " + say(EN, COMMAND_USAGE_HEADER),
                "[bob] " + say(EN, COMMAND_USAGE_SELF), "[bob] " + say(EN, COMMAND_USAGE_SHORTCUTS)),
                run("as bob cmg help"));

        // "sacn" is not a subcommand; the reply names it through the "command" placeholder.
        final List<String> unknown = run("cmg sacn bob");
        assertEquals("[console] " + say(EN, COMMAND_UNKNOWN_SUBCOMMAND, "command", "sacn"), unknown.getFirst());
        // After that error line, the output must equal the full console help captured above, line
        // for line.
        assertEquals(console, unknown.subList(1, unknown.size()));
    }

    @Test
    void languageSwitchesEveryTextToFrenchAndSurvivesARestart() throws IOException {
        start();
        joinChecked("alice op");
        // With no argument the command reports the current language, its name resolved from
        // LANGUAGE_ENGLISH, and then its own usage line.
        assertEquals(List.of("[console] " + say(EN, LANGUAGE_CURRENT, "language", text(EN, LANGUAGE_ENGLISH)),
                "[console] " + say(EN, COMMAND_USAGE_LANGUAGE)), run("cmg language"));
        // An unknown language code gets the single invalid-language line.
        assertEquals(List.of("[console] " + say(EN, LANGUAGE_INVALID)), run("cmg language xx"));
        final Path settings = dataFolder().resolve("config.yml");
        // The settings file is read as raw bytes before the already active language is chosen
        // again, so the comparison after the command shows the file was left untouched.
        final byte[] before = Files.readAllBytes(settings);
        assertEquals(List.of("[console] " + say(EN, LANGUAGE_ALREADY_SELECTED, "language",
                text(EN, LANGUAGE_ENGLISH))), run("cmg language en"));
        assertArrayEquals(before, Files.readAllBytes(settings));

        // Both the confirmation template and the language name inside it are expected in French,
        // so the reply to the switching command is already in the new language.
        assertEquals(List.of("[console] " + say(FR, LANGUAGE_SELECTED, "language", text(FR, LANGUAGE_FRENCH))),
                run("cmg language fr"));
        assertFrench();
        // A blocked mod: the kicked player and the administrator both read French.
        run("join carl brand=fabric channels=freecam:main");
        // Only the first line of the kick screen is checked. The French template is cut at its
        // first "<newline>" tag, its other MiniMessage tags are stripped to plain text, and caps
        // gives the form the printed kick line takes.
        await("[carl kicked] " + caps(MiniMessage.miniMessage()
                .stripTags(text(FR, PUBLIC_KICK_DETECTED).split("<newline>")[0])));
        // alice, an operator, receives the alert with its loader and sanction placeholders filled
        // from French catalog entries, so every part of the message follows the language and not
        // only the template.
        await("[alice] " + say(FR, ALERT_BLOCKED, "player", "carl", "loader", text(FR, LOADER_FABRIC),
                "mods", "Freecam", "sanction", text(FR, SANCTION_ACTION_KICK)));

        // start() runs the plug-in again. The French reply to a bare "cmg language" can then come
        // only from the setting that "cmg language fr" stored.
        start();
        // alice joins again so that assertFrench has an operator to open the screen for.
        joinChecked("alice op");
        assertEquals("[console] " + say(FR, LANGUAGE_CURRENT, "language", text(FR, LANGUAGE_FRENCH)),
                run("cmg language").getFirst());
        assertFrench();
    }

    /** A command reply and a screen, both in French. */
    private void assertFrench() {
        // The expected counts are the bundled set, 38 rules, all blocked, since neither run here
        // changes a policy.
        assertTrue(run("cmg status").contains("[console] " + say(FR, COMMAND_DASHBOARD_SUMMARY,
                "total", 38, "blocked", 38, "monitored", 0, "allowed", 0)));
        // The text for slot 11 of the screen a bare "cmg" opens for alice must hold the French
        // rules-item name in quotes, so the whole display name has to match.
        assertTrue(slot("alice", run("as alice cmg"), 11)
                .contains("\"" + say(FR, DASHBOARD_PLUGIN_RULES_NAME) + "\""));
    }
}
