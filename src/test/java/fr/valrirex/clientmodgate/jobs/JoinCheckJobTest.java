/*
 * Each test starts the plugin, mostly with startQuickly, joins players described by flags such as
 * keys=, brand=, channels=, silent and perms=, and then awaits the lines the server prints: kicks,
 * alerts to an administrator, broadcasts and client actions. Where alerts are checked, an admin
 * holding clientmodgate.alerts is joined first so those alerts have someone to reach.
 */
package fr.valrirex.clientmodgate.jobs;

import static fr.valrirex.clientmodgate.jobs.JobTexts.caps;
import static fr.valrirex.clientmodgate.jobs.JobTexts.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrirex.clientmodgate.StandInJobTest;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The client check of a joining player, from the join to the verdict: the sign probe, the passive
 * brand and channel signals, the failure policy, bypass, the hold while checking and the
 * protocol warning to administrators.
 */
class JoinCheckJobTest extends StandInJobTest {

    /**
     * A keybind id the meteor rule looks for; the first kick below shows its rule starts out
     * blocked.
     */
    private static final String METEOR_KEY = "key.meteor-client.open-gui";

    @Test
    void cleanClientIsVerifiedAndHeldHiddenOnlyWhileChecked() throws IOException {
        startQuickly();
        joinChecked("admin perms=clientmodgate.alerts");
        run("join alice");

        await("[admin] [CMG]", caps("alice joined with a clean client • Vanilla • Mods: None"));
        await("[broadcast]", caps("alice joined with a verified client."));
        final List<String> lines = server.output().lines();
        // The three positions prove alice is hidden before the sign probe is answered and shown
        // only after; a missing line gives -1, which breaks the ordering and fails the assert.
        final int hidden = lines.indexOf("[admin view] alice is hidden");
        final int answered = indexOf(lines, "[client alice] closes the sign editor at");
        final int shown = lines.indexOf("[admin view] alice is shown");
        assertTrue(hidden >= 0 && hidden < answered && answered < shown, String.join("\n", lines));
        assertTrue(printed("[alice action bar]", caps("Checking your client")));
        assertTrue(has(run("cmg history"), "alice - " + caps("Passed")));
    }

    @Test
    void knownKeyOfBlockedRuleKicksWithStrikeWhileMonitoredRuleOnlyAlerts() throws IOException {
        startQuickly();
        joinChecked("admin perms=clientmodgate.alerts");

        run("join bob keys=" + METEOR_KEY);
        await("[bob kicked]", caps("Blocked mod detected"));
        // The kick message counts strikes, so a first offence reads Detection number: 1.
        await("[bob kicked]", caps("Detection number: 1"));
        await("[admin] [CMG]", caps("bob was blocked"), caps("Meteor Client"));
        assertTrue(has(run("cmg sanction bob"), caps(": 1 strike(s)")));

        // With meteor set to monitor, the same key only raises an alert: carl stays and is
        // broadcast as verified.
        run("cmg policy meteor monitor");
        run("join carl keys=" + METEOR_KEY);
        await("[admin] [CMG]", caps("carl joined with mods"), caps("Meteor Client"));
        await("[broadcast]", caps("carl joined with a verified client."));
        assertFalse(printed("[carl kicked]"));
        final List<String> history = run("cmg history");
        assertTrue(has(history, "bob - " + caps("Kicked")), history::toString);
        assertTrue(has(history, "carl - " + caps("Mods detected")), history::toString);
    }

    @Test
    void brandAndChannelSignalsAreHandledWithoutTheProbe() throws IOException {
        // Here the settings gain one blocked brand substring, lunar, named Lunar Client in alerts.
        startQuickly("blocked-brand-substrings: {}", "blocked-brand-substrings:\n  lunar: Lunar Client");
        joinChecked("admin perms=clientmodgate.alerts");

        // A registered channel of a blocked rule is enforced as soon as the check starts.
        run("join erin channels=deforce:noclip");
        await("[erin kicked]", caps("Blocked mod detected"));
        await("[admin] [CMG]", caps("erin was blocked"), caps("DeForceUtils"));
        assertFalse(printed("[client erin] closes the sign editor"));
        // A blocked brand substring of the settings.
        run("join frank brand=lunarclient");
        // lunarclient contains lunar, so the substring matches and frank is blocked.
        await("[admin] [CMG]", caps("frank was blocked"), caps("Lunar Client"));
        // A rule's brand fragment is evidence; alone it stays below Wurst's confidence threshold.
        run("join dave brand=wurst");
        await("[admin] [CMG]", caps("dave joined with mods"), caps("Wurst Client"));
        assertFalse(printed("[dave kicked]"));
    }

    @Test
    void silentClientIsKickedFailClosedAndLetInFailOpen() throws IOException {
        startQuickly();
        joinChecked("admin perms=clientmodgate.alerts");
        // A silent client never answers the sign probe, so with the default fail-closed setting
        // the check fails and hank is kicked.
        run("join hank silent");
        await("[hank kicked]", caps("Client check failed"));
        await("[admin] [CMG]", caps("Check failed for hank • no client answer"));
        // The first try and one retry.
        assertEquals(2, server.output().lines().stream()
                .filter(line -> line.startsWith("[client hank] leaves the sign editor")).count());
        assertTrue(run("cmg player hank").contains("[console] " + caps("Check failed: no client answer")));

        // The plugin is started again with fail-closed set to false: the same silent client is now
        // let in, and its check is recorded as failed.
        startQuickly("fail-closed: true", "fail-closed: false");
        run("join jill silent");
        await("[broadcast]", caps("jill joined with a verified client."));
        assertFalse(printed("[jill kicked]"));
        assertTrue(has(run("cmg history"), "jill - " + caps("Check failed")));
        // Her own report does not show the failed check with the green mark of a passed one.
        assertTrue(slot("jill", run("as jill mod"), 22).contains("GRAY_DYE"));
    }

    @Test
    void bypassedPlayerIsNotChecked() throws IOException {
        startQuickly();
        // The bypass permission skips the check: no sign probe and no action bar after waiting,
        // and the report still reads Not checked yet.
        run("join ivy perms=clientmodgate.bypass");
        run("wait 20");
        assertFalse(printed("[client ivy] closes the sign editor"));
        assertFalse(printed("[ivy action bar]"));
        assertTrue(run("cmg player ivy").contains("[console] " + caps("Not checked yet")));
    }

    @Test
    void administratorIsWarnedOnceAboutProtocolPlugins() {
        // ViaVersion is passed to start as an installed plug-in, which triggers the protocol
        // warning to the operator.
        start("ViaVersion");
        run("join admin op");
        await("[admin] [CMG]", caps("These plug-ins change the network protocol"), caps("ViaVersion"));
        run("join alice");
        run("quit admin");
        // The warning goes out with the join event, so it would be printed by now.
        run("join admin op");
        // The warning must appear once in all output, so admin's second join printed nothing new.
        assertEquals(1, server.output().lines().stream()
                .filter(line -> line.contains(caps("change the network protocol"))).count());
    }

    /**
     * Index of the first line starting with prefix, or -1; List.indexOf only finds whole equal
     * lines, and the sign editor line goes on past the prefix.
     */
    private static int indexOf(final List<String> lines, final String prefix) {
        for (int index = 0; index < lines.size(); index++) {
            if (lines.get(index).startsWith(prefix)) {
                return index;
            }
        }
        return -1;
    }
}
