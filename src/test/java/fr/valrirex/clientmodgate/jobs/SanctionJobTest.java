package fr.valrirex.clientmodgate.jobs;

import static fr.valrirex.clientmodgate.jobs.JobTexts.caps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrirex.clientmodgate.StandInJobTest;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Strikes and bans for a blocked mod, and what administrators see and undo of them. */
class SanctionJobTest extends StandInJobTest {

    /** The bundled schedule: what each detection of the same blocked mod brings. */
    private static final List<String> SCHEDULE = List.of(
            "Kick", "Ban for 1d", "Ban for 3d", "Ban for 7d", "Ban for 30d", "Permanent ban");

    @Test
    void repeatedDetectionsEscalateAndABannedPlayerSeesTheTimeLeft() throws IOException {
        startQuickly();
        for (int strike = 1; strike <= SCHEDULE.size(); strike++) {
            detectBob(strike);
            assertTrue(printed("[bob kicked]", caps("Sanction: " + SCHEDULE.get(strike - 1))),
                    "strike " + strike);
            if (strike == 2) {
                // The login screen counts down from the ban length.
                final List<String> refused = run("join bob");
                assertTrue(refused.stream().anyMatch(line -> line.startsWith("[bob kicked] ")
                        && line.matches(".*" + caps("Time left: ") + "(1ᴅ|23ʜ 59ᴍ)$")), String.join("\n", refused));
            }
            if (strike < SCHEDULE.size()) {
                run("cmg unban bob");
            }
        }
        assertTrue(has(run("join bob"), "[bob kicked]", caps("Permanent ban for using blocked mods.")));
    }

    @Test
    void sanctionsListAndDetailShowStrikesAndTheActiveBanAfterARestart() throws IOException {
        startQuickly();
        joinChecked("alice");
        detectBob(1);
        detectBob(2);

        // Strikes and bans are kept across a restart.
        start();
        final List<String> list = run("cmg sanctions");
        assertTrue(has(list, "bob - " + caps("2 strike(s), ")), String.join("\n", list));
        assertFalse(has(list, "bob - ", caps("Not banned")));
        assertTrue(has(list, "alice - " + caps("0 strike(s), Not banned")));
        final List<String> detail = run("cmg sanction bob");
        assertTrue(has(detail, caps("Banned: ")), String.join("\n", detail));
        assertTrue(has(detail, caps("Meteor Client / Baritone: 2 strike(s), last ")));
        joinChecked("admin op");
        final List<String> screen = run("as admin cmg sanction bob");
        assertTrue(has(screen, "[admin inventory]", caps("Strikes: 2")), String.join("\n", screen));
    }

    @Test
    void unbanResetAndClearEachDoWhatTheySayAndAreLogged() throws IOException {
        startQuickly();
        detectBob(1);
        detectBob(2);

        // Unbanning lifts the ban and keeps the strikes; a second unban has nothing to lift.
        assertTrue(has(run("cmg unban bob"), caps("bob was unbanned.")));
        assertTrue(has(run("cmg sanction bob"), caps("Not banned")));
        assertTrue(has(run("cmg unban bob"), caps("bob is not banned.")));
        detectBob(3);

        // Resetting forgets the strikes but keeps the ban; clearing lifts the ban too.
        assertTrue(has(run("cmg reset bob"), caps("Strikes of bob were reset.")));
        final List<String> afterReset = run("cmg sanction bob");
        assertTrue(has(afterReset, caps("Banned: ")), String.join("\n", afterReset));
        assertTrue(has(afterReset, caps("Nothing to show.")));
        assertTrue(has(run("cmg clear bob"), caps("All sanctions of bob were cleared.")));
        joinChecked("bob");

        final List<String> cleared = run("cmg audit").stream()
                .filter(line -> line.contains("SANCTION_CLEARED - CONSOLE")).toList();
        assertEquals(3, cleared.size(), String.join("\n", cleared));
    }

    /** Bob joins with a blocked mod and is thrown out with this detection number. */
    private void detectBob(final int strike) {
        run("join bob keys=key.meteor-client.open-gui");
        await("[bob kicked]", caps("Detection number: " + strike));
    }
}
