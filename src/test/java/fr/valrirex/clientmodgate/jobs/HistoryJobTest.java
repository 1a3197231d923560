package fr.valrirex.clientmodgate.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrirex.clientmodgate.StandInJobTest;
import fr.valrirex.clientmodgate.gui.SmallCapsText;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The scan history, the online players, a player's report and the console's on-demand check. */
class HistoryJobTest extends StandInJobTest {

    @Test
    void historyAndPlayersShowLastStatusAndLoaderAndHistorySurvivesRestart() throws IOException {
        startQuickly();
        joinClean("alice brand=fabric channels=fabric:registry,sodium:config");
        run("join bob keys=key.meteor-client.open-gui");
        await("[bob kicked]");

        // Only online players are listed, with the status and loader of their last check.
        final List<String> players = run("cmg players");
        assertTrue(has(players, "alice - " + caps("Passed, Fabric")), String.join("\n", players));
        assertFalse(has(players, "bob"));

        // The history also lists players who left, and is read back after a restart.
        start();
        final List<String> history = run("cmg history");
        assertTrue(has(history, "bob - " + caps("Kicked at ")), String.join("\n", history));
        assertTrue(has(history, "alice - " + caps("Passed at ")));
        joinClean("admin op");
        final List<String> screen = run("as admin cmg history");
        assertTrue(has(screen, "[admin inventory]", "PLAYER_HEAD \"" + caps("bob") + "\"", caps("Status: Kicked")),
                String.join("\n", screen));
    }

    @Test
    void playerReportShowsModsChannelsLoaderAndBrand() throws IOException {
        startQuickly();
        joinClean("alice brand=fabric channels=fabric:registry,sodium:config");
        run("join bob keys=key.meteor-client.open-gui");
        await("[bob kicked]");

        final List<String> alice = run("cmg player alice");
        assertTrue(has(alice, caps("Loader: Fabric")), String.join("\n", alice));
        assertTrue(has(alice, caps("Brand: ") + "fabric"));
        assertTrue(has(alice, caps("Sodium") + " (sodium): " + caps("client mod")));
        // A UUID names the player as well as the name does, also once the player has left.
        final List<String> bob = run("cmg player " + uuid("bob"));
        assertTrue(has(bob, caps("Meteor Client") + " (meteor): " + caps("Blocked")), String.join("\n", bob));
        assertTrue(has(run("cmg player nobody"), caps("No known player named nobody.")));
    }

    @Test
    void consoleScanStartsACheckWaitsAndPrintsTheReport() throws IOException {
        startQuickly();
        joinClean("alice brand=fabric");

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

    /** Short waits: the check starts one tick after a join. */
    private void startQuickly() throws IOException {
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), "settings:\n  join-delay-ticks: 1\n");
        start();
    }

    private void joinClean(final String options) {
        run("join " + options);
        await(caps(options.split(" ")[0] + " joined with a clean client"));
    }

    private static String caps(final String text) {
        return SmallCapsText.render(text);
    }

    /** The stand-in server gives each name its offline-mode UUID. */
    private static UUID uuid(final String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static boolean has(final List<String> lines, final String... fragments) {
        return lines.stream().anyMatch(line -> List.of(fragments).stream().allMatch(line::contains));
    }
}
