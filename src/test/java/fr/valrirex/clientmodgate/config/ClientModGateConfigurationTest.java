/*
 * Checks ClientModGateConfiguration.load on a temporary data folder: a staged .tmp file among the
 * rules in plugins is not read as a rule, and a config.yml that does not parse makes load throw
 * IOException.
 */
package fr.valrirex.clientmodgate.config;

import static fr.valrirex.clientmodgate.StandInJobTest.pluginWithDataFolder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientModGateConfigurationTest {
    @TempDir
    Path folder;

    @Test
    void stagedTempFilesAreNotReadAndAMalformedSettingsFileIsRejected() throws IOException {
        ClientModGateConfiguration configuration = new ClientModGateConfiguration(pluginWithDataFolder(folder));
        // A rule removal stages the file under such a name while it runs.
        Path rules = Files.createDirectories(folder.resolve("plugins"));
        Files.writeString(rules.resolve(".local_x-remove-1.tmp"), "not a rule");
        // The count stays at 38 and load does not fail, so the .tmp file was skipped.
        assertEquals(38, configuration.load().catalog().definitions().size());

        // The flow sequence is never closed, so this is not valid YAML.
        Files.writeString(folder.resolve("config.yml"), "language: [en\n");
        assertThrows(IOException.class, configuration::load);
    }
}
