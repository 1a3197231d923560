package fr.valrirex.clientmodgate.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrirex.clientmodgate.StandInJobTest;
import fr.valrirex.clientmodgate.gui.SmallCapsText;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The client check of a joining player, from the join to the verdict: the sign probe, the passive
 * brand and channel signals, the failure policy, bypass, the hold while checking and the
 * protocol warning to administrators.
 */
class JoinCheckJobTest extends StandInJobTest {

    private static final String METEOR_KEY = "key.meteor-client.open-gui";

    @Test
    void cleanClientIsVerifiedAndHeldHiddenOnlyWhileChecked() throws IOException {
        startWith();
        run("join admin perms=clientmodgate.alerts");
        await("[admin] [CMG]", caps("admin joined with a clean client"));
        run("join alice");

        await("[admin] [CMG]", caps("alice joined with a clean client • Vanilla • Mods: None"));
        await("[broadcast]", caps("alice joined with a verified client."));
        final List<String> lines = server.output().lines();
        final int hidden = lines.indexOf("[admin view] alice is hidden");
        final int answered = indexOf(lines, "[client alice] closes the sign editor at");
        final int shown = lines.indexOf("[admin view] alice is shown");
        assertTrue(hidden >= 0 && hidden < answered && answered < shown, String.join("\n", lines));
        assertTrue(printed("[alice action bar]", caps("Checking your client")));
        assertTrue(run("cmg history").stream().anyMatch(line -> line.contains("alice - " + caps("Passed"))));
    }

    @Test
    void knownKeyOfBlockedRuleKicksWithStrikeWhileMonitoredRuleOnlyAlerts() throws IOException {
        startWith();
        run("join admin perms=clientmodgate.alerts");
        await("[admin] [CMG]", caps("admin joined with a clean client"));

        run("join bob keys=" + METEOR_KEY);
        await("[bob kicked]", caps("Blocked mod detected"));
        await("[bob kicked]", caps("Detection number: 1"));
        await("[admin] [CMG]", caps("bob was blocked"), caps("Meteor Client"));
        assertTrue(run("cmg sanction bob").stream().anyMatch(line -> line.contains(caps(": 1 strikes"))));

        run("cmg policy meteor monitor");
        run("join carl keys=" + METEOR_KEY);
        await("[admin] [CMG]", caps("carl joined with mods"), caps("Meteor Client"));
        await("[broadcast]", caps("carl joined with a verified client."));
        assertFalse(printed("[carl kicked]"));
        final List<String> history = run("cmg history");
        assertTrue(history.stream().anyMatch(line -> line.contains("bob - " + caps("Kicked"))), history::toString);
        assertTrue(history.stream().anyMatch(line -> line.contains("carl - " + caps("Mods detected"))), history::toString);
    }

    @Test
    void brandAndChannelSignalsAreHandledWithoutTheProbe() throws IOException {
        startWith("blocked-brand-substrings: {}", "blocked-brand-substrings:\n  lunar: Lunar Client");
        run("join admin perms=clientmodgate.alerts");
        await("[admin] [CMG]", caps("admin joined with a clean client"));

        // A registered channel of a blocked rule is enforced as soon as the check starts.
        run("join erin channels=deforce:noclip");
        await("[erin kicked]", caps("Blocked mod detected"));
        await("[admin] [CMG]", caps("erin was blocked"), caps("DeForceUtils"));
        assertFalse(printed("[client erin] closes the sign editor"));
        // A blocked brand substring of the settings.
        run("join frank brand=lunarclient");
        await("[admin] [CMG]", caps("frank was blocked"), caps("Lunar Client"));
        // A rule's brand fragment is evidence; alone it stays below Wurst's confidence threshold.
        run("join dave brand=wurst");
        await("[admin] [CMG]", caps("dave joined with mods"), caps("Wurst Client"));
        assertFalse(printed("[dave kicked]"));
    }

    @Test
    void silentClientIsKickedFailClosedAndLetInFailOpen() throws IOException {
        startWith();
        run("join admin perms=clientmodgate.alerts");
        await("[admin] [CMG]", caps("admin joined with a clean client"));
        run("join hank silent");
        await("[hank kicked]", caps("Client check failed"));
        await("[admin] [CMG]", caps("Check failed for hank • no client answer"));
        // The first try and one retry.
        assertEquals(2, server.output().lines().stream()
                .filter(line -> line.startsWith("[client hank] leaves the sign editor")).count());
        assertTrue(run("cmg player hank").contains("[console] " + caps("Check failed: no client answer")));

        stop();
        writeConfig("fail-closed: true", "fail-closed: false");
        start();
        run("join jill silent");
        await("[broadcast]", caps("jill joined with a verified client."));
        assertFalse(printed("[jill kicked]"));
        assertTrue(run("cmg history").stream().anyMatch(line -> line.contains("jill - " + caps("Check failed"))));
    }

    @Test
    void bypassedPlayerIsNotChecked() throws IOException {
        startWith();
        run("join ivy perms=clientmodgate.bypass");
        run("wait 20");
        assertFalse(printed("[client ivy] closes the sign editor"));
        assertFalse(printed("[ivy action bar]"));
        assertTrue(run("cmg player ivy").contains("[console] " + caps("Not checked yet")));
    }

    @Test
    void administratorIsWarnedOnceAboutProtocolPlugins() throws IOException {
        writeConfig();
        start("ViaVersion");
        run("join admin op");
        await("[admin] [CMG]", caps("These plug-ins change the network protocol"), caps("ViaVersion"));
        run("join alice");
        run("quit admin");
        // The warning goes out with the join event, so it would be printed by now.
        run("join admin op");
        assertEquals(1, server.output().lines().stream()
                .filter(line -> line.contains(caps("change the network protocol"))).count());
    }

    /** Starts with short waits, after the replacements (pairs: bundled text, new text) in config.yml. */
    private void startWith(final String... replacements) throws IOException {
        writeConfig(replacements);
        start();
    }

    private void writeConfig(final String... replacements) throws IOException {
        String config;
        try (InputStream in = JoinCheckJobTest.class.getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("join-delay-ticks: 10", "join-delay-ticks: 1")
                    .replace("response-timeout-ticks: 40", "response-timeout-ticks: 5");
        }
        for (int index = 0; index + 1 < replacements.length; index += 2) {
            config = config.replace(replacements[index], replacements[index + 1]);
        }
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), config);
    }

    private static String caps(final String text) {
        return SmallCapsText.render(text);
    }

    private static int indexOf(final List<String> lines, final String prefix) {
        for (int index = 0; index < lines.size(); index++) {
            if (lines.get(index).startsWith(prefix)) {
                return index;
            }
        }
        return -1;
    }
}
