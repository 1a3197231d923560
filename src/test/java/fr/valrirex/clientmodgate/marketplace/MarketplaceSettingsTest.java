/*
 * Copies the bundled marketplaces.yml into a temporary folder and checks that loading it with an
 * empty environment gives exactly the defaults. A CURSEFORGE_API_KEY_ENV entry in the passed map
 * becomes the CurseForge key and turns that source on. Each of two bad texts, written as the whole
 * file, must make load throw an IOException whose message starts with "Invalid marketplaces.yml".
 */
package fr.valrirex.clientmodgate.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketplaceSettingsTest {

    @Test
    void bundledFileGivesTheDefaultsAndABadValueIsRejected(@TempDir Path folder) throws IOException {
        Path file = folder.resolve(MarketplaceSettings.FILE_NAME);
        // getResourceAsStream gives null when the resource is missing, and readAllBytes would then
        // throw NullPointerException.
        try (InputStream bundled = MarketplaceSettings.class.getResourceAsStream("/marketplaces.yml")) {
            Files.write(file, bundled.readAllBytes());
        }
        // An empty environment, so a key exported where the tests run does not leak in.
        assertEquals(MarketplaceSettings.defaults(), MarketplaceSettings.load(file, Map.of()));

        MarketplaceSettings keyed = MarketplaceSettings.load(
                file, Map.of(MarketplaceSettings.CURSEFORGE_API_KEY_ENV, "test-key"));
        assertEquals("test-key", keyed.curseForgeApiKey());
        assertTrue(keyed.sourceEnabled(MarketplaceSource.CURSEFORGE));

        for (String bad : new String[] {"page-size: 29", "modrinth:\n  enabled: yes"}) {
            // Overwrites the whole file, so the bad line is the only setting load sees.
            Files.writeString(file, bad + "\n");
            IOException error = assertThrows(IOException.class, () -> MarketplaceSettings.load(file, Map.of()));
            assertTrue(error.getMessage().startsWith("Invalid marketplaces.yml"), error.getMessage());
        }
    }
}
