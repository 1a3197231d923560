package fr.valrirex.clientmodgate;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import standin.marketplace.StandInMarketplace;

/**
 * Starts the stand-in marketplace before the first test class and stops it when the tests end
 * (registered in META-INF/services, turned on by Surefire). Surefire starts this JVM with the
 * flags naming its hosts file and trust store (plugin.xml); the files are made here, before any
 * test loads the plug-in. Without those flags (another runner) nothing is started.
 */
public final class StandInMarketplaceExtension implements BeforeAllCallback {

    /** The CurseForge key the stand-in accepts; a test writes it into marketplaces.yml. */
    public static final String CURSEFORGE_API_KEY = "standin-curseforge-key";

    // The JVM reads its trust store once, so the certificate is made once even if the tests'
    // root context (and with it the running stand-in) is closed and opened again.
    private static StandInMarketplace.Prepared prepared;

    @Override
    public void beforeAll(final ExtensionContext context) {
        final Path folder = folder();
        if (folder != null) {
            context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
                    .getOrComputeIfAbsent(StandInMarketplace.class, key -> start(folder), StandInMarketplace.class);
        }
    }

    /** The packed jars of the stand-in's catalog, e.g. to copy into a local imports folder. */
    public static Path archive(final String fileName) {
        return folder().resolve(StandInMarketplace.ARCHIVES).resolve(fileName);
    }

    private static Path folder() {
        final String hostsFile = System.getProperty("jdk.net.hosts.file");
        return hostsFile == null ? null : Path.of(hostsFile).toAbsolutePath().getParent();
    }

    private static synchronized StandInMarketplace start(final Path folder) {
        try {
            if (prepared == null) {
                prepared = StandInMarketplace.prepare(folder);
            }
            return StandInMarketplace.start(prepared, CURSEFORGE_API_KEY);
        } catch (final IOException exception) {
            throw new UncheckedIOException("The stand-in marketplace could not start", exception);
        }
    }
}
