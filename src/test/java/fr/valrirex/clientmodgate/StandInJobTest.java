package fr.valrirex.clientmodgate;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/**
 * Runs the plug-in the way a server does: the stand-in server loads it from the class path and
 * the tests type console lines, then read what the console and the players saw.
 */
public abstract class StandInJobTest {

    @TempDir
    protected Path serverDir;

    protected StandInServer server;

    /** Starts the server (again, for a restart) on the same folder. */
    protected StandInServer start(final String... extraPluginNames) {
        stop();
        server = StandInServer.startFromClasspath(serverDir, extraPluginNames);
        server.waitTicks(2);
        return server;
    }

    @AfterEach
    protected void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    protected Path dataFolder() {
        return serverDir.resolve("plugins").resolve("ClientModGate");
    }

    /** Runs a console line and returns what was printed while it ran. */
    protected List<String> run(final String line) {
        return server.run(line);
    }

    /** Waits up to ten seconds for a printed line that contains every fragment, and returns it. */
    protected String await(final String... fragments) {
        final long deadline = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < deadline) {
            for (final String line : server.output().lines()) {
                if (containsAll(line, fragments)) {
                    return line;
                }
            }
            server.waitTicks(1);
        }
        return fail("No line with " + List.of(fragments) + " in:\n" + String.join("\n", server.output().lines()));
    }

    /** Whether any line printed so far contains every fragment. */
    protected boolean printed(final String... fragments) {
        return server.output().lines().stream().anyMatch(line -> containsAll(line, fragments));
    }

    private static boolean containsAll(final String line, final String... fragments) {
        for (final String fragment : fragments) {
            if (!line.contains(fragment)) {
                return false;
            }
        }
        return true;
    }
}
