/*
 * Checks that the inspector refuses a jar holding only a lang file, throwing a
 * MarketplaceException with NO_RELIABLE_FINGERPRINT and a message that mentions metadata. jar()
 * also builds the in-memory archives used by MarketplaceServiceTest.
 */
package fr.valrirex.clientmodgate.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModArchiveInspectorTest {

    private final ModArchiveInspector inspector = new ModArchiveInspector();

    @Test
    void archiveWithoutMetadataHasNoFingerprint(@TempDir Path folder) throws Exception {
        Path bare = folder.resolve("bare.jar");
        Files.write(bare, jar(Map.of("assets/sample/lang/en_us.json", "{\"key.sample.open\": \"Open\"}")));
        MarketplaceException noMetadata = assertThrows(MarketplaceException.class,
                () -> inspector.inspect(bare, MarketplaceSettings.defaults()));
        assertEquals(MarketplaceError.NO_RELIABLE_FINGERPRINT, noMetadata.error());
        // contains is case-sensitive, so the message needs the lowercase word "metadata".
        assertTrue(noMetadata.getMessage().contains("metadata"), noMetadata.getMessage());
    }

    /**
     * Writes each map entry as one zip entry with its value in UTF-8, in the map's iteration
     * order, which Map.of leaves unspecified. The bytes are read only after the try block closes
     * the stream, because closing writes the zip's central directory; reading earlier would give
     * an incomplete archive.
     */
    static byte[] jar(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
