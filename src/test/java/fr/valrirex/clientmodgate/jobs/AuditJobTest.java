/*
 * Fills the audit log through actions: a check of alice, two kicks of bob for a blocked key, a
 * policy change and a language change. After a restart, cmg audit must list their types newest
 * first, and the in-game audit screen must use the language chosen before the restart.
 */
package fr.valrirex.clientmodgate.jobs;

import static fr.valrirex.clientmodgate.jobs.JobTexts.caps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrirex.clientmodgate.StandInJobTest;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The activity log: what happened, newest first, kept across a restart. */
class AuditJobTest extends StandInJobTest {

    @Test
    void auditListsJoinsChecksChangesAndSanctionsNewestFirstAndSurvivesRestart() throws IOException {
        startQuickly();
        joinChecked("alice");
        for (int strike = 1; strike <= 2; strike++) {
            run("join bob keys=key.meteor-client.open-gui");
            await("[bob kicked]", caps("Detection number: " + strike));
        }
        run("cmg policy meteor allow");
        run("cmg language fr");

        start();
        final List<String> audit = run("cmg audit");
        final List<String> types = audit.stream()
                .map(line -> line.replaceFirst("^\\[console] \\S+ \\S+ \\[?([A-Z_]+)]? .*$", "$1"))
                .filter(type -> type.matches("[A-Z_]+"))
                .toList();
        assertEquals(List.of("LANGUAGE_CHANGED", "MOD_RULE_CHANGED", "SANCTION_APPLIED", "CONNECTION_BLOCKED",
                "CONNECTION_BLOCKED", "PLAYER_JOINED"), types, String.join("\n", audit));

        // In game the same log opens as a screen, here in the language chosen before the restart.
        joinChecked("admin op");
        final List<String> screen = run("as admin cmg audit");
        assertTrue(screen.stream().anyMatch(line -> line.startsWith("[admin inventory]")
                && line.contains(caps("Langue changée"))), String.join("\n", screen));
    }
}
