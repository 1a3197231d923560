/*
 * Checks that CmgPluginCodec writes a rule to .cmg text and reads back an equal record, and that
 * read refuses content out of format with CmgFormatException. encode takes the target file name
 * along with the rule, and read checks that name against the file it reads.
 */
package fr.valrirex.clientmodgate.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.valrirex.clientmodgate.config.cmg.CmgFormatException;
import fr.valrirex.clientmodgate.config.cmg.CmgPluginCodec;
import fr.valrirex.clientmodgate.config.cmg.CmgPluginDefinition;
import fr.valrirex.clientmodgate.config.cmg.CmgPolicyMode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CmgPluginCodecTest {
    @TempDir
    Path folder;

    private final CmgPluginCodec codec = new CmgPluginCodec();

    @Test
    void aRuleReadsBackEqualAndABrokenFileIsRefused() throws IOException {
        CmgPluginDefinition rule = new CmgPluginDefinition("off-client", "OFF Client", "26.1.2",
                CmgPolicyMode.MONITOR, true, ProbeType.KEYBIND, "key.off_client.panel",
                List.of("off_client", "off-client"), List.of("off_client:detector"), List.of("off"), 90, 2);
        Path file = folder.resolve("off-client.cmg");
        Files.write(file, codec.encode(rule, "off-client.cmg"));
        assertEquals(rule, codec.read(file));

        String valid = Files.readString(file);
        // The content is bound to its file name, so a renamed copy is refused too.
        Files.write(folder.resolve("copy.cmg"), codec.encode(rule, "off-client.cmg"));
        assertThrows(CmgFormatException.class, () -> codec.read(folder.resolve("copy.cmg")));
        // Each variant alters one thing in the valid text: an unknown policy, a missing type line,
        // a repeated type line and an unknown key. The replacements need encode to write the lines
        // policy: MONITOR and type: KEYBIND exactly; otherwise a variant equals the valid text and
        // its assert fails.
        for (String broken : List.of(
                valid.replace("policy: MONITOR", "policy: SOMETIMES"),
                valid.replace("type: KEYBIND\n", ""),
                valid + "type: KEYBIND\n",
                valid + "colour: red\n")) {
            Files.writeString(file, broken, StandardCharsets.UTF_8);
            assertThrows(CmgFormatException.class, () -> codec.read(file), broken);
        }
    }
}
