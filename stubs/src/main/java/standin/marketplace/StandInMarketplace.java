// Stand-in for the Modrinth / CurseForge web APIs and their download hosts: a small HTTPS server on 127.0.0.1:443.
package standin.marketplace;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the paths the plug-in's marketplace calls, under the real host names: the plug-in keeps
 * its https-on-443 and host allow-list checks, and the JVM running it resolves those names to
 * this machine through a hosts file and trusts this server's certificate through a trust store.
 *
 * <p>{@link #prepare(Path)} makes both files in a folder (a self-signed certificate from the
 * JDK's keytool, naming every API and download host); {@link #start(Prepared, String)} serves the
 * catalog until {@link #stop()}. The plug-in's JVM is started with flags naming the hosts file
 * and the trust store (stubs/start.sh, plugin.xml); the files may be made after that JVM started,
 * but before its first look-up of a marketplace host name (a failed look-up is cached) and before
 * anything builds an HTTPS client there (the default SSL context reads the trust store once, and
 * fails for good if it is missing).</p>
 */
public final class StandInMarketplace implements AutoCloseable {
    public static final List<String> API_HOSTS = List.of("api.modrinth.com", "api.curseforge.com");
    public static final List<String> DOWNLOAD_HOSTS = List.of(
            "cdn.modrinth.com", "edge.forgecdn.net", "media.forgecdn.net", "mediafilez.forgecdn.net");
    public static final String HOSTS_FILE = "hosts";
    public static final String TRUST_STORE = "truststore.p12";
    public static final String KEY_STORE = "standin-marketplace.p12";
    /** The catalog's packed jars are also written here, ready to copy into a local imports folder. */
    public static final String ARCHIVES = "archives";
    public static final String STORE_PASSWORD = "standin";
    public static final String CURSEFORGE_API_KEY_ENV = "CLIENTMODGATE_CURSEFORGE_API_KEY";
    public static final int PORT = 443;
    private static final String ALIAS = "standin-marketplace";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Catalog catalog;
    private final ModrinthApi modrinth;
    private final CurseForgeApi curseForge;

    private StandInMarketplace(final HttpsServer server, final ExecutorService executor, final Catalog catalog,
            final String curseForgeApiKey) {
        this.server = server;
        this.executor = executor;
        this.catalog = catalog;
        this.modrinth = new ModrinthApi(catalog);
        this.curseForge = new CurseForgeApi(catalog, curseForgeApiKey);
    }

    /** The folder prepared by {@link #prepare(Path)} and the key store the server serves with. */
    public record Prepared(Path folder, Path keyStore) {
    }

    /**
     * Makes a new key pair and self-signed certificate (keytool, in a child process), a trust
     * store holding only that certificate (both PKCS12, password {@link #STORE_PASSWORD}), and a
     * hosts file mapping localhost and every marketplace host name to 127.0.0.1. Files from an
     * earlier run are replaced.
     */
    public static Prepared prepare(final Path folder) throws IOException {
        final Path directory = Files.createDirectories(folder.toAbsolutePath().normalize());
        final Path keyStore = directory.resolve(KEY_STORE);
        final Path trustStore = directory.resolve(TRUST_STORE);
        final Path hostsFile = directory.resolve(HOSTS_FILE);
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore);
        final List<String> hosts = Stream.concat(API_HOSTS.stream(), DOWNLOAD_HOSTS.stream()).toList();
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=" + API_HOSTS.getFirst() + ", O=ClientModGate stand-in",
                "-ext", "SAN=" + String.join(",", hosts.stream().map(host -> "dns:" + host).toList()),
                "-validity", "30", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        writeTrustStore(keyStore, trustStore);
        Files.writeString(hostsFile,
                "# Stand-in for the Modrinth / CurseForge web APIs: their host names on this machine.\n"
                        + "127.0.0.1 localhost " + String.join(" ", hosts) + "\n",
                StandardCharsets.US_ASCII);
        return new Prepared(directory, keyStore);
    }

    /** Prepares the files in the folder, then starts the server. */
    public static StandInMarketplace start(final Path folder, final String curseForgeApiKey) throws IOException {
        return start(prepare(folder), curseForgeApiKey);
    }

    /**
     * Packs the catalog, writes its jars under {@code <folder>/archives/} and listens on
     * 127.0.0.1:443 (which needs root). CurseForge answers only an {@code x-api-key} equal to
     * the key given; a null or blank key refuses every CurseForge API request.
     */
    public static StandInMarketplace start(final Prepared prepared, final String curseForgeApiKey)
            throws IOException {
        Objects.requireNonNull(prepared, "prepared");
        final Catalog catalog = Catalog.load();
        final Path archives = Files.createDirectories(prepared.folder().resolve(ARCHIVES));
        for (final Catalog.Project project : catalog.projects()) {
            Files.write(archives.resolve(project.archive().fileName()), project.archive().bytes());
        }
        final HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1}), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(prepared.keyStore())));
        final ExecutorService executor = Executors.newFixedThreadPool(4, task -> {
            final Thread thread = new Thread(task, "standin-marketplace");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        final StandInMarketplace marketplace = new StandInMarketplace(server, executor, catalog, curseForgeApiKey);
        server.createContext("/", marketplace::handle);
        server.start();
        return marketplace;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            Response response;
            try {
                response = route(exchange);
            } catch (final RuntimeException exception) {
                response = Response.json(500, Map.of("error", String.valueOf(exception.getMessage())));
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType());
            exchange.sendResponseHeaders(response.status(), response.body().length == 0 ? -1 : response.body().length);
            if (response.body().length > 0) {
                exchange.getResponseBody().write(response.body());
            }
        }
    }

    private Response route(final HttpExchange exchange) {
        if (!exchange.getRequestMethod().equals("GET")) {
            return Response.json(405, Map.of("error", "Only GET is served."));
        }
        final URI uri = exchange.getRequestURI();
        final String path = uri.getPath();
        final Map<String, String> query = query(uri.getRawQuery());
        return switch (host(exchange)) {
            case "api.modrinth.com" -> modrinth.handle(path, query);
            case "api.curseforge.com" -> curseForge.handle(path, query,
                    exchange.getRequestHeaders().getFirst("x-api-key"));
            case "cdn.modrinth.com" -> download(catalog.projects().stream()
                    .filter(project -> project.modrinthPath().equals(path)));
            case "edge.forgecdn.net", "media.forgecdn.net", "mediafilez.forgecdn.net" -> download(catalog.projects()
                    .stream().filter(project -> project.curseForgePath().equals(path)));
            default -> Response.json(404, Map.of("error", "Unknown host."));
        };
    }

    private static Response download(final Stream<Catalog.Project> found) {
        return found.findFirst()
                .map(project -> new Response(200, "application/java-archive", project.archive().bytes()))
                .orElseGet(() -> new Response(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)));
    }

    /** The Host header without its port, in lower case. */
    private static String host(final HttpExchange exchange) {
        final String host = Objects.requireNonNullElse(exchange.getRequestHeaders().getFirst("Host"), "");
        final int colon = host.lastIndexOf(':');
        return (colon > 0 && !host.endsWith("]") ? host.substring(0, colon) : host).toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (final String pair : raw.split("&")) {
            final int equals = pair.indexOf('=');
            final String name = equals < 0 ? pair : pair.substring(0, equals);
            final String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static SSLContext sslContext(final Path keyStore) throws IOException {
        try (InputStream input = Files.newInputStream(keyStore)) {
            final KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(input, STORE_PASSWORD.toCharArray());
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, STORE_PASSWORD.toCharArray());
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (final GeneralSecurityException exception) {
            throw new IOException("The stand-in marketplace key store cannot be used", exception);
        }
    }

    /** The trust store holds only the certificate keytool made, read back from the key store. */
    private static void writeTrustStore(final Path keyStore, final Path trustStore) throws IOException {
        try (InputStream input = Files.newInputStream(keyStore);
                OutputStream output = Files.newOutputStream(trustStore)) {
            final KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(input, STORE_PASSWORD.toCharArray());
            final KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry(ALIAS, keys.getCertificate(ALIAS));
            trusted.store(output, STORE_PASSWORD.toCharArray());
        } catch (final GeneralSecurityException exception) {
            throw new IOException("The stand-in marketplace trust store cannot be written", exception);
        }
    }

    private static void keytool(final String... arguments) throws IOException {
        final List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(arguments));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool " + arguments[0] + " failed: " + printed.strip());
            }
        } catch (final InterruptedException exception) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running keytool", exception);
        }
    }

    /** One answer: status, content type and body. */
    record Response(int status, String contentType, byte[] body) {
        static Response json(final int status, final Object body) {
            return new Response(status, "application/json", Json.write(body).getBytes(StandardCharsets.UTF_8));
        }
    }
}
