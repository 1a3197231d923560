package fr.valrirex.clientmodgate.jobs;

import static fr.valrirex.clientmodgate.jobs.JobTexts.caps;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrirex.clientmodgate.StandInJobTest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The scan history, the online players, a player's report and the console's on-demand check. */
class HistoryJobTest extends StandInJobTest {

    @Test
    void historyPlayersAndReportShowLastStatusLoaderAndModsAndHistorySurvivesRestart() throws IOException {
        startQuickly();
        joinChecked("alice brand=fabric channels=fabric:registry,sodium:config");
        run("join bob keys=key.meteor-client.open-gui");
        await("[bob kicked]");

        // Only online players are listed, with the status and loader of their last check.
        final List<String> players = run("cmg players");
        assertTrue(has(players, "alice - " + caps("Passed, Fabric")), String.join("\n", players));
        assertFalse(has(players, "bob"));

        // The report of a player: mods, channels, loader and brand.
        final List<String> alice = run("cmg player alice");
        assertTrue(has(alice, caps("Loader: Fabric")), String.join("\n", alice));
        assertTrue(has(alice, caps("Brand: ") + "fabric"));
        assertTrue(has(alice, caps("Sodium") + " (sodium): " + caps("client mod")));
        // A UUID names the player as well as the name does, also once the player has left.
        final List<String> bob = run("cmg player " + uuid("bob"));
        assertTrue(has(bob, caps("Meteor Client") + " (meteor): " + caps("Blocked")), String.join("\n", bob));
        assertTrue(has(run("cmg player nobody"), caps("No known player named nobody.")));

        // The history also lists players who left, and is read back after a restart.
        start();
        final List<String> history = run("cmg history");
        assertTrue(has(history, "bob - " + caps("Kicked at ")), String.join("\n", history));
        assertTrue(has(history, "alice - " + caps("Passed at ")));
        joinChecked("admin op");
        final List<String> screen = run("as admin cmg history");
        assertTrue(has(screen, "[admin inventory]", "PLAYER_HEAD \"" + caps("bob") + "\"", caps("Status: Kicked")),
                String.join("\n", screen));
    }

    @Test
    void consoleScanStartsACheckWaitsAndPrintsTheReport() throws IOException {
        startQuickly();
        joinChecked("alice brand=fabric");

        assertTrue(has(run("cmg scan alice"), caps("Checking alice...")));
        await(caps("Report of ") + "alice");
        await(caps("Loader: Fabric"));
        final List<String> audit = run("cmg audit");
        assertTrue(has(audit, "PLAYER_CHECK_STARTED - CONSOLE"), String.join("\n", audit));
        assertTrue(has(audit, "PLAYER_CHECK_COMPLETED - System"));

        assertTrue(has(run("cmg scan nobody"), caps("No online player named nobody.")));
        run("quit alice");
        assertTrue(has(run("cmg scan alice"), caps("No online player named alice.")));
    }

    /** The stand-in server gives each name its offline-mode UUID. */
    private static UUID uuid(final String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
