package fr.valrirex.clientmodgate.marketplace;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Narrow transport abstraction used by the marketplace clients.
 */
interface MarketplaceTransport {
    /**
     * The future completes with the response body as text.
     */
    CompletableFuture<String> getJson(URI uri, Map<String, String> headers);

    /**
     * The download is limited by its own timeout and by the largest allowed archive size, which
     * declaredSize, the size the marketplace states for the file, must not exceed.
     */
    CompletableFuture<DownloadedArchive> download(
            URI uri,
            Map<String, String> headers,
            Duration timeout,
            long declaredSize);

    /**
     * Closing deletes the downloaded file. Use it in try-with-resources. Closing twice does no
     * harm, because deleteIfExists tolerates a missing file.
     */
    record DownloadedArchive(Path path, long size) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            Files.deleteIfExists(path);
        }
    }
}
