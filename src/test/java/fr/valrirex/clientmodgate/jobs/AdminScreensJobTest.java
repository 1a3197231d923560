/*
 * Each test starts the plugin, joins players with joinChecked and types text commands (as, click,
 * tab), then checks the lines the server prints: the dashboard and the screen each card opens, the
 * reload lever, the self-report of mod against the operator-only cmg, a policy toggle in the rules
 * screen and tab completion by permission. Expected texts come from JobTexts, which fills the
 * catalog template and applies small capitals, so the tests follow the catalog's wording instead
 * of fixed strings.
 */
package fr.valrirex.clientmodgate.jobs;

import static fr.valrirex.clientmodgate.i18n.PluginLanguage.EN;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.AUDIT_TITLE;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMON_PAGE;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.COMMAND_NO_PERMISSION;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.DASHBOARD_TITLE;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.LANGUAGE_TITLE;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.MARKETPLACE_TITLE;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.PLAYERS_TITLE;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.PLAYER_DETAIL_TITLE;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.PLAYER_SELF_READ_ONLY;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.PLUGIN_TOGGLE_ALLOWED;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.PLUGINS_TITLE;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.RELOAD_SUCCESS;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.SANCTIONS_TITLE;
import static fr.valrirex.clientmodgate.i18n.TextCatalog.Key.SCAN_HISTORY_TITLE;
import static fr.valrirex.clientmodgate.jobs.JobTexts.say;
import static fr.valrirex.clientmodgate.jobs.JobTexts.screenTitle;
import static fr.valrirex.clientmodgate.jobs.JobTexts.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrirex.clientmodgate.ClientModGatePlugin;
import fr.valrirex.clientmodgate.StandInJobTest;
import fr.valrirex.clientmodgate.i18n.TextCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The chest screens and the command as players reach them through the server. */
class AdminScreensJobTest extends StandInJobTest {

    /** Each dashboard card and the title of the screen it opens. */
    private static final Map<Integer, TextCatalog.Key> CARDS = Map.of(11, PLUGINS_TITLE, 13, PLAYERS_TITLE,
            15, SCAN_HISTORY_TITLE, 29, SANCTIONS_TITLE, 31, MARKETPLACE_TITLE, 33, LANGUAGE_TITLE,
            51, AUDIT_TITLE);

    @Test
    void anOperatorsCmgOpensTheDashboardAndEachCardItsScreenAndTheLeverReloads() {
        start();
        joinChecked("alice op");
        final List<String> seen = new ArrayList<>();
        // CARDS is a Map.of, so cards are visited in no fixed order; each pass reopens the
        // dashboard first, because the previous click left that card's screen open.
        CARDS.forEach((card, title) -> {
            final List<String> dashboard = run("as alice cmg");
            assertEquals(say(EN, DASHBOARD_TITLE), screenTitle("alice", dashboard));
            final List<String> screen = run("click alice " + card);
            assertEquals(say(EN, title), screenTitle("alice", screen), "card " + card);
            seen.addAll(dashboard);
            seen.addAll(screen);
        });
        run("as alice cmg");
        // Slot 47 is the reload lever; after the click the dashboard stays open and that slot
        // shows RELOAD_SUCCESS.
        final List<String> reloaded = run("click alice 47");
        assertEquals(say(EN, DASHBOARD_TITLE), screenTitle("alice", reloaded));
        assertTrue(slot("alice", reloaded, 47).contains(say(EN, RELOAD_SUCCESS)), reloaded.toString());
        // The console log line shows the configuration was reloaded, not only that the slot label
        // changed.
        assertTrue(reloaded.stream().anyMatch(line -> line.startsWith("[log] [ClientModGate] Configuration reloaded")));
        seen.addAll(reloaded);
        // No screen shows a catalog id or a placeholder left unfilled.
        for (final String line : seen) {
            assertTrue(!line.contains("{") && Stream.of(TextCatalog.Key.values())
                    .noneMatch(key -> line.contains(key.id())), line);
        }
    }

    @Test
    void modOpensTheSelfReportOfAPlayerAndCmgIsForAdministratorsOnly() {
        start();
        joinChecked("alice op");
        joinChecked("bob");
        // bob holds no extra permission, yet mod opens his own report, whose slot 49 carries the
        // read-only notice as quoted item text.
        final List<String> report = run("as bob mod");
        assertEquals(say(EN, PLAYER_DETAIL_TITLE, "player", "bob"), screenTitle("bob", report));
        assertTrue(slot("bob", report, 49).contains("\"" + say(EN, PLAYER_SELF_READ_ONLY) + "\""), report.toString());
        // For a player without permission, cmg prints only the no-permission message and opens no
        // screen.
        assertEquals(List.of("[bob] " + say(EN, COMMAND_NO_PERMISSION)), run("as bob cmg"));
        // For an operator, the same mod command opens the dashboard instead of a report.
        assertEquals(say(EN, DASHBOARD_TITLE), screenTitle("alice", run("as alice mod")));
    }

    @Test
    void aClickOnARuleInTheRulesScreenMovesItToTheNextPolicyAndSaysSo() {
        start();
        joinChecked("alice op");
        run("as alice cmg plugins");
        // The test relies on slot 10 holding the catalog's first definition, whose display name
        // the expected notice names.
        final String first = ((ClientModGatePlugin) server.plugin()).catalog().definitions().getFirst().displayName();
        // Expecting PLUGIN_TOGGLE_ALLOWED means the first rule's next policy is allow.
        final List<String> reopened = run("click alice 10");
        assertEquals(say(EN, PLUGINS_TITLE), screenTitle("alice", reopened));
        // The one-shot notice stays visible beside the page indicator.
        assertTrue(slot("alice", reopened, 51).contains(say(EN, PLUGIN_TOGGLE_ALLOWED, "plugin", first)),
                reopened.toString());
        // Page 1 of 2 shows the screen reopened on the same page it was clicked from.
        assertTrue(slot("alice", reopened, 49).contains(say(EN, COMMON_PAGE, "page", 1, "pages", 2)));
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() {
        start();
        joinChecked("alice op");
        joinChecked("bob");
        joinChecked("sam perms=clientmodgate.self,clientmodgate.scan");
        // An operator is offered every subcommand, aliases included, sorted alphabetically.
        assertEquals(List.of("[alice tab] activity, audit, bans, cf, check, clear, dashboard, dl, download, gui,"
                + " h, help, history, lang, language, marketplace, mods, mr, player, players, plugins, policy,"
                + " reload, reset, s, sanction, sanctions, scan, status, unban"), run("tab alice cmg "));
        // sam holds only clientmodgate.self and clientmodgate.scan, so only the subcommands those
        // allow are offered.
        assertEquals(List.of("[sam tab] check, h, help, history, player, players, s, scan"), run("tab sam cmg "));
        // bob, without permissions, gets only help from mod.
        assertEquals(List.of("[bob tab] help"), run("tab bob mod "));
        // After check, online player names and history are offered in one sorted list.
        assertEquals(List.of("[sam tab] alice, bob, history, sam"), run("tab sam cmg check "));
        // Matching ignores case, so FREE completes to freecam.
        assertEquals(List.of("[alice tab] freecam"), run("tab alice cmg policy FREE"));
        assertEquals(List.of("[alice tab] allow, block, monitor"), run("tab alice cmg policy freecam "));
        assertEquals(List.of("[alice tab] en, fr"), run("tab alice cmg lang "));
        // sam lacks the right to use policy, so no choice is offered and the output reads (none).
        assertEquals(List.of("[sam tab] (none)"), run("tab sam cmg policy "));
    }
}
