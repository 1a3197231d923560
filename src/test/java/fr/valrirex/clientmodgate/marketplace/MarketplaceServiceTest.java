/*
 * Checks that MarketplaceService.install refuses a Modrinth download whose bytes do not match the
 * SHA-512 in the version list, and that nothing of it stays on disk. ServedTransport stands in for
 * the network: every JSON request gets the one-version list built by versions(), and every
 * download writes the sample jar to a new temp file in the JUnit folder. It keeps that file's path
 * in served so the test can check afterwards that the file is gone. The two-thread executor runs
 * the service's asynchronous work and is shut down after each test.
 */
package fr.valrirex.clientmodgate.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketplaceServiceTest {

    private static final String PROJECT = "Sample01";

    @TempDir
    Path folder;

    /**
     * Handed to the service for its asynchronous steps; shutdownNow in stopExecutor stops any task
     * still running once the test ends.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    @AfterEach
    void stopExecutor() {
        executor.shutdownNow();
    }

    @Test
    void downloadWhoseHashDiffersIsRefusedAndNothingIsWritten() throws Exception {
        byte[] archive = sampleJar();
        // Same size, so only the SHA-512 tells the served bytes from the listed ones.
        byte[] listed = archive.clone();
        // XOR with 1 flips only the lowest bit of the copy's last byte (0x00 becomes 0x01), so
        // archive itself is left as served.
        listed[listed.length - 1] ^= 1;
        ServedTransport transport = new ServedTransport(versions(listed), archive);
        Path plugins = folder.resolve("plugins");
        MarketplaceService service = new MarketplaceService(
                MarketplaceSettings.defaults(), plugins, transport, executor);

        MarketplaceResult<MarketplaceInstallResult> result =
                service.install(MarketplaceSource.MODRINTH, PROJECT).get();

        // The cast throws ClassCastException if the result is not a Failure, so a successful
        // install also fails the test here.
        assertEquals(MarketplaceError.HASH_MISMATCH, ((MarketplaceResult.Failure<?>) result).error());
        // The install must fail before it creates the plugins folder passed to the constructor.
        assertFalse(Files.exists(plugins));
        // served is only set by download, so if no download happened Files.exists(null) throws
        // NullPointerException; the check therefore also proves the service fetched the file and
        // then removed it.
        assertFalse(Files.exists(transport.served));
    }

    private static byte[] sampleJar() throws IOException {
        return ModArchiveInspectorTest.jar(Map.of(
                "fabric.mod.json", "{\"id\": \"sample\", \"name\": \"Sample Mod\"}",
                "assets/sample/lang/en_us.json", "{\"key.sample.open\": \"Open the sample\"}"));
    }

    /** Modrinth's version list for one jar whose metadata carries the SHA-512 of {@code hashed}. */
    private static String versions(byte[] hashed) throws Exception {
        // HexFormat.of() gives lowercase hex, 128 characters for the 64-byte digest.
        String sha512 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(hashed));
        // The size written is hashed.length, equal to the served jar's length in the mismatch
        // test, so the size agrees and only the hash differs.
        return "[{\"date_published\": \"2026-01-01T00:00:00Z\", \"files\": [{\"primary\": true,"
                + " \"filename\": \"sample-1.0.jar\","
                + " \"url\": \"https://cdn.modrinth.com/data/" + PROJECT + "/versions/v1/sample-1.0.jar\","
                + " \"size\": " + hashed.length + ", \"hashes\": {\"sha512\": \"" + sha512 + "\"}}]}]";
    }

    /** Answers every JSON request with the version list and every download with the jar's bytes. */
    private final class ServedTransport implements MarketplaceTransport {
        private final String versions;
        private final byte[] archive;
        private Path served;

        private ServedTransport(String versions, byte[] archive) {
            this.versions = versions;
            this.archive = archive;
        }

        @Override
        public CompletableFuture<String> getJson(URI uri, Map<String, String> headers) {
            return CompletableFuture.completedFuture(versions);
        }

        @Override
        public CompletableFuture<DownloadedArchive> download(
                URI uri, Map<String, String> headers, Duration timeout, long declaredSize) {
            try {
                served = Files.write(Files.createTempFile(folder, "download-", ".jar"), archive);
                return CompletableFuture.completedFuture(new DownloadedArchive(served, archive.length));
            } catch (IOException exception) {
                // Thrown straight from download rather than returned as a failed future.
                throw new UncheckedIOException(exception);
            }
        }
    }
}
