package fr.valrirex.clientmodgate;

import static org.junit.jupiter.api.Assertions.fail;

import fr.valrirex.clientmodgate.gui.SmallCapsText;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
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

    /**
     * Starts (again) with short waits: the bundled config.yml with the check one tick after a join
     * and a five-tick answer timeout, after the replacements (pairs: bundled text, new text).
     */
    protected void startQuickly(final String... replacements) throws IOException {
        stop();
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), resource("config.yml", replacements)
                .replace("join-delay-ticks: 10", "join-delay-ticks: 1")
                .replace("response-timeout-ticks: 40", "response-timeout-ticks: 5"));
        start();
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

    /** Joins a player (name and join options) and waits until the client check has let them in. */
    protected void joinChecked(final String nameAndOptions) {
        run("join " + nameAndOptions);
        await("[broadcast] " + SmallCapsText.render(nameAndOptions.split(" ")[0]) + " ");
    }

    /** Whether any line printed so far contains every fragment. */
    protected boolean printed(final String... fragments) {
        return has(server.output().lines(), fragments);
    }

    /** Whether any of the lines contains every fragment. */
    protected static boolean has(final List<String> lines, final String... fragments) {
        return lines.stream().anyMatch(line -> containsAll(line, fragments));
    }

    /** The text of a bundled resource after the replacements (pairs: bundled text, new text). */
    protected static String resource(final String name, final String... replacements) throws IOException {
        String text;
        try (InputStream in = StandInJobTest.class.getClassLoader().getResourceAsStream(name)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int index = 0; index + 1 < replacements.length; index += 2) {
            text = text.replace(replacements[index], replacements[index + 1]);
        }
        return text;
    }

    /**
     * The plug-in, not started, on the data folder given, for the unit tests of what only reads
     * and writes there; its server answers null to every call.
     */
    public static ClientModGatePlugin pluginWithDataFolder(final Path folder) {
        final ClientModGatePlugin plugin = new ClientModGatePlugin();
        final Server host = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(),
                new Class<?>[] {Server.class}, (instance, method, arguments) -> null);
        plugin.init("ClientModGate", host, folder.toFile(), Logger.getLogger("ClientModGate"), Map.of());
        return plugin;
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
