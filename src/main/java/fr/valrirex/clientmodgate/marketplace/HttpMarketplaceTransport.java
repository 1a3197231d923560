/*
 * Performs the marketplace HTTP traffic: size-capped JSON fetches from two API hosts, and archive
 * downloads streamed into temporary files from a fixed set of CDN hosts. Every request is
 * host-checked by validateUri and built by request(), which sets User-Agent and identity encoding
 * and strips x-api-key unless the destination is a CurseForge host. The HttpClient never follows
 * redirects itself; download() follows them, revalidating each target and recomputing headers per
 * hop. Errors reach callers as failed futures carrying MarketplaceException, with HTTP statuses
 * mapped by errorForStatus.
 */
package fr.valrirex.clientmodgate.marketplace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

final class HttpMarketplaceTransport implements MarketplaceTransport {
    /**
     * Only these hosts are accepted by getJson.
     */
    private static final Set<String> API_HOSTS = Set.of("api.modrinth.com", "api.curseforge.com");
    private static final Set<String> DOWNLOAD_HOSTS = Set.of(
            "cdn.modrinth.com", "edge.forgecdn.net", "media.forgecdn.net", "mediafilez.forgecdn.net");
    /**
     * Subset of DOWNLOAD_HOSTS that may receive the x-api-key header and whose 401 or 403
     * responses get CurseForge-specific error codes.
     */
    private static final Set<String> CURSEFORGE_DOWNLOAD_HOSTS = Set.of(
            "edge.forgecdn.net", "media.forgecdn.net", "mediafilez.forgecdn.net");
    /**
     * Number of redirect hops download() will follow before failing.
     */
    private static final int MAX_REDIRECTS = 3;
    private final MarketplaceSettings settings;
    private final Executor executor;
    private final HttpClient client;

    HttpMarketplaceTransport(MarketplaceSettings settings, Executor executor) {
        this.settings = settings;
        this.executor = executor;
        // Redirect.NEVER keeps redirect handling in download(), where each hop is checked against
        // DOWNLOAD_HOSTS; the same executor also runs the async continuations.
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(settings.connectTimeoutSeconds()))
                .followRedirects(HttpClient.Redirect.NEVER)
                .executor(executor)
                .build();
    }

    @Override
    public CompletableFuture<String> getJson(URI uri, Map<String, String> headers) {
        try {
            // validateUri throws synchronously; the catch turns that into a failed future so
            // callers only ever see errors through the future.
            validateUri(uri, API_HOSTS);
            HttpRequest request = request(uri, headers, Duration.ofSeconds(settings.requestTimeoutSeconds()))
                    .header("Accept", "application/json")
                    .build();
            return client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
                    .thenApplyAsync(response -> readJson(response, settings.maxJsonBytes()), executor);
        } catch (MarketplaceException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    @Override
    public CompletableFuture<DownloadedArchive> download(URI uri, Map<String, String> headers, Duration timeout,
            long declaredSize) {
        // Rejects a negative or over-limit declared size before any network call; writeDownload
        // still counts the streamed bytes against the same limit.
        if (declaredSize < 0 || declaredSize > settings.maxArchiveBytes()) {
            return CompletableFuture.failedFuture(new MarketplaceException(
                    MarketplaceError.DOWNLOAD_TOO_LARGE,
                    "The selected file exceeds the configured download limit."));
        }
        return download(uri, headers, timeout, 0);
    }

    /**
     * One hop of a download; redirects counts hops already followed and is passed incremented on
     * each recursive call.
     */
    private CompletableFuture<DownloadedArchive> download(URI uri, Map<String, String> headers, Duration timeout,
            int redirects) {
        try {
            validateUri(uri, DOWNLOAD_HOSTS);
            HttpRequest request = request(uri, headers, timeout)
                    .header("Accept", "application/java-archive, application/zip, application/octet-stream")
                    .build();
            return client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
                    .thenComposeAsync(response -> {
                        if (isRedirect(response.statusCode())) {
                            closeQuietly(response.body());
                            // Hops start at 0 and each followed redirect adds one, so three
                            // redirects are followed and a redirect received at count 3 fails.
                            if (redirects >= MAX_REDIRECTS) {
                                return CompletableFuture.failedFuture(new MarketplaceException(
                                        MarketplaceError.REMOTE_RESPONSE,
                                        "The download returned too many redirects."));
                            }
                            String location = response.headers().firstValue("Location").orElse("");
                            URI redirected;
                            try {
                                // Relative Location values resolve against the URI that produced
                                // this response; a malformed value makes resolve throw
                                // IllegalArgumentException, reported the same way as a host that
                                // fails validateUri.
                                redirected = response.request().uri().resolve(location);
                                validateUri(redirected, DOWNLOAD_HOSTS);
                            } catch (IllegalArgumentException | MarketplaceException exception) {
                                return CompletableFuture.failedFuture(new MarketplaceException(
                                        MarketplaceError.REMOTE_RESPONSE,
                                        "The download returned an untrusted redirect."));
                            }
                            // Headers are recomputed for the new destination, so a hop from a
                            // CurseForge host to another host drops x-api-key.
                            return download(redirected, headersForRedirect(headers, redirected), timeout,
                                    redirects + 1);
                        }
                        try {
                            // Every non-redirect response, including error statuses, goes to
                            // writeDownload, which rejects non-2xx before writing anything.
                            return CompletableFuture.completedFuture(writeDownload(response));
                        } catch (MarketplaceException exception) {
                            return CompletableFuture.failedFuture(exception);
                        }
                    }, executor);
        } catch (MarketplaceException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    /**
     * Caller headers named host, content-length or user-agent, in any case, are skipped: the first
     * two are restricted headers that HttpRequest.Builder rejects, and the third would duplicate
     * the fixed User-Agent. Identity encoding keeps the counted body bytes uncompressed.
     */
    private HttpRequest.Builder request(URI uri, Map<String, String> headers, Duration timeout) {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(timeout)
                .GET()
                .header("User-Agent", settings.userAgent())
                .header("Accept-Encoding", "identity");
        headersForDestination(headers, uri).forEach((name, value) -> {
            if (!name.equalsIgnoreCase("host") && !name.equalsIgnoreCase("content-length")
                    && !name.equalsIgnoreCase("user-agent")) {
                request.header(name, value);
            }
        });
        return request;
    }

    private String readJson(HttpResponse<InputStream> response, int maximum) {
        try (InputStream input = response.body()) {
            // The status is checked inside the try-with-resources so the body stream is closed
            // even for an error status.
            checkStatus(response.statusCode(), response.request().uri());
            long contentLength = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            if (contentLength > maximum) {
                throw new MarketplaceException(MarketplaceError.REMOTE_RESPONSE,
                        "The marketplace response is too large.");
            }
            // Reading one byte past the limit catches bodies whose Content-Length is absent or
            // understated: with maximum 1000, up to 1001 bytes are read and 1001 means too large.
            byte[] bytes = input.readNBytes(maximum + 1);
            if (bytes.length > maximum) {
                throw new MarketplaceException(MarketplaceError.REMOTE_RESPONSE,
                        "The marketplace response is too large.");
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // The lambda cannot throw checked exceptions, so read failures become NETWORK errors
            // wrapped in CompletionException.
            throw new CompletionException(new MarketplaceException(MarketplaceError.NETWORK,
                    "The marketplace response could not be read.", exception));
        } catch (MarketplaceException exception) {
            throw new CompletionException(exception);
        }
    }

    private DownloadedArchive writeDownload(HttpResponse<InputStream> response) throws MarketplaceException {
        // Stays null until the temp file exists, so the cleanup calls below do nothing for
        // failures before creation.
        Path temporary = null;
        try (InputStream input = response.body()) {
            checkStatus(response.statusCode(), response.request().uri());
            long contentLength = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            if (contentLength > settings.maxArchiveBytes()) {
                throw new MarketplaceException(MarketplaceError.DOWNLOAD_TOO_LARGE,
                        "The selected file exceeds the configured download limit.");
            }
            temporary = Files.createTempFile("clientmodgate-marketplace-", ".download");
            long written = 0L;
            byte[] buffer = new byte[16 * 1024];
            try (OutputStream output = Files.newOutputStream(temporary,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    // The total is checked before writing, so the file never exceeds
                    // maxArchiveBytes: with a limit of 20000, a second full 16384-byte read brings
                    // the total to 32768 and throws, and the partial file is deleted.
                    written += count;
                    if (written > settings.maxArchiveBytes()) {
                        throw new MarketplaceException(MarketplaceError.DOWNLOAD_TOO_LARGE,
                                "The selected file exceeds the configured download limit.");
                    }
                    output.write(buffer, 0, count);
                }
            }
            // On success the temporary file is handed to the caller, who owns its removal.
            return new DownloadedArchive(temporary, written);
        } catch (MarketplaceException exception) {
            deleteQuietly(temporary);
            throw exception;
        } catch (IOException exception) {
            deleteQuietly(temporary);
            throw new MarketplaceException(MarketplaceError.NETWORK,
                    "The selected file could not be downloaded.", exception);
        }
    }

    /**
     * Any 2xx passes; the message names CurseForge only for the API host, while CDN failures read
     * as Marketplace.
     */
    private static void checkStatus(int status, URI uri) throws MarketplaceException {
        if (status >= 200 && status < 300) {
            return;
        }
        MarketplaceError error = errorForStatus(uri, status);
        String service = uri != null && "api.curseforge.com".equalsIgnoreCase(uri.getHost())
                ? "CurseForge" : "Marketplace";
        throw new MarketplaceException(error,
                service + " request failed with HTTP " + status + '.');
    }

    /**
     * Check order matters: a 403 on a path like /v1/mods/1/files/2/download-url yields
     * DISTRIBUTION_RESTRICTED, while a 403 on /v1/mods/1 yields AUTHENTICATION. A 401 from a
     * non-CurseForge host falls through to the switch and becomes REMOTE_RESPONSE. A null URI
     * counts as no host and an empty path.
     */
    static MarketplaceError errorForStatus(URI uri, int status) {
        boolean curseApi = uri != null && "api.curseforge.com".equalsIgnoreCase(uri.getHost());
        String path = uri == null ? "" : Objects.requireNonNullElse(uri.getPath(), "");
        boolean curseDownloadUrlEndpoint = curseApi && path.startsWith("/v1/mods/")
                && path.contains("/files/") && path.endsWith("/download-url");
        boolean curseDownload = uri != null && CURSEFORGE_DOWNLOAD_HOSTS.contains(
                uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT));
        if (status == 401 && (curseApi || curseDownload)) {
            return MarketplaceError.AUTHENTICATION;
        }
        if (status == 403 && curseDownloadUrlEndpoint) {
            // A 403 from the download-url endpoint is treated as a distribution restriction, not a key problem.
            return MarketplaceError.DISTRIBUTION_RESTRICTED;
        }
        if (status == 403 && curseApi) {
            return MarketplaceError.AUTHENTICATION;
        }
        if (status == 403 && curseDownload) {
            // A 403 from the CurseForge CDN is likewise treated as a distribution restriction.
            return MarketplaceError.DISTRIBUTION_RESTRICTED;
        }
        // Generic mapping for every status not claimed by the CurseForge-specific checks above.
        return switch (status) {
        case 400 -> MarketplaceError.INVALID_REQUEST;
        case 404, 410 -> MarketplaceError.NOT_FOUND;
        case 429 -> MarketplaceError.RATE_LIMITED;
        case 408, 502, 503, 504 -> MarketplaceError.NETWORK;
        default -> MarketplaceError.REMOTE_RESPONSE;
    };
    }

    /**
     * Statuses such as 300 or 304 are not treated as redirects, so they reach checkStatus and fail
     * there.
     */
    private static boolean isRedirect(int status) {
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    static Map<String, String> headersForRedirect(Map<String, String> headers, URI destination) {
        return headersForDestination(headers, destination);
    }

    /**
     * Returns the given map unchanged for CurseForge destinations or when it holds no x-api-key;
     * otherwise returns an immutable copy without that key, matched case-insensitively. A null or
     * hostless destination counts as a non-CurseForge host. Map.copyOf does not preserve the
     * insertion order kept by the LinkedHashMap.
     */
    static Map<String, String> headersForDestination(Map<String, String> headers, URI destination) {
        String host = destination == null || destination.getHost() == null
                ? "" : destination.getHost().toLowerCase(Locale.ROOT);
        if ("api.curseforge.com".equals(host) || CURSEFORGE_DOWNLOAD_HOSTS.contains(host)) {
            return headers;
        }
        boolean containsApiKey = headers.keySet().stream()
                .anyMatch(key -> "x-api-key".equalsIgnoreCase(key));
        if (!containsApiKey) {
            return headers;
        }
        Map<String, String> filtered = new LinkedHashMap<>();
        headers.forEach((name, value) -> {
            if (!"x-api-key".equalsIgnoreCase(name)) {
                filtered.put(name, value);
            }
        });
        return Map.copyOf(filtered);
    }

    private static void validateUri(URI uri, Set<String> allowedHosts) throws MarketplaceException {
        // Because && binds tighter than ||, the port clause rejects any explicit port other than
        // 443. The last clause rejects a .. segment that normalize cannot remove, as in /../file.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || !allowedHosts.contains(uri.getHost().toLowerCase(Locale.ROOT))
                || uri.getUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443
                || uri.getFragment() != null
                || uri.normalize().getPath().contains("/../")) {
            throw new MarketplaceException(MarketplaceError.INVALID_REQUEST,
                    "The marketplace returned an untrusted address.");
        }
    }

    /**
     * Used to discard a redirect body; a close failure is ignored because the next hop proceeds
     * either way.
     */
    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }
}
