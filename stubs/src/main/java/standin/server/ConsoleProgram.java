// Stand-in for the Paper server's console: starts the server with the built plug-in and reads lines from standard input.
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import standin.marketplace.StandInMarketplace;

/** Usage: {@code ConsoleProgram <plug-in jar> <server folder> [other plug-in names...]}; type {@code help}. */
public final class ConsoleProgram {

    private ConsoleProgram() {
    }

    public static void main(final String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: ConsoleProgram <plug-in jar> <server folder> [other plug-in names...]");
            System.exit(2);
        }
        // The start command names a folder for the stand-in marketplace; it must serve (and its
        // hosts file and trust store exist) before the plug-in loads and builds its HTTPS client.
        final String marketplaceFolder = System.getProperty("standin.marketplace");
        if (marketplaceFolder != null) {
            StandInMarketplace.start(Path.of(marketplaceFolder),
                    System.getenv(StandInMarketplace.CURSEFORGE_API_KEY_ENV));
        }
        final StandInServer server = StandInServer.startFromJar(Path.of(args[0]), Path.of(args[1]), true,
                Arrays.copyOfRange(args, 2, args.length));
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = in.readLine()) != null) {
            server.run(line);
        }
        // End of input stops the server as "stop" does.
        server.stop();
        System.exit(0);
    }
}
