package fr.valrirex.clientmodgate.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrirex.clientmodgate.StandInJobTest;
import fr.valrirex.clientmodgate.gui.SmallCapsText;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The activity log: what happened, newest first, kept across a restart. */
class AuditJobTest extends StandInJobTest {

    @Test
    void auditListsJoinsChecksChangesAndSanctionsNewestFirstAndSurvivesRestart() throws IOException {
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), "settings:\n  join-delay-ticks: 1\n");
        start();
        run("join alice");
        await(SmallCapsText.render("alice joined with a clean client"));
        for (int strike = 1; strike <= 2; strike++) {
            run("join bob keys=key.meteor-client.open-gui");
            await("[bob kicked]", SmallCapsText.render("Detection number: " + strike));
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
        run("join admin op");
        await("[broadcast]", SmallCapsText.render("admin"));
        final List<String> screen = run("as admin cmg audit");
        assertTrue(screen.stream().anyMatch(line -> line.startsWith("[admin inventory]")
                && line.contains(SmallCapsText.render("Langue changée"))), String.join("\n", screen));
    }
}
