package fr.valrirex.clientmodgate.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrirex.clientmodgate.ClientModGatePlugin;
import fr.valrirex.clientmodgate.config.cmg.CmgPluginCodec;
import fr.valrirex.clientmodgate.config.cmg.CmgPluginDefinition;
import fr.valrirex.clientmodgate.config.cmg.CmgPolicyMode;
import fr.valrirex.clientmodgate.i18n.PluginLanguage;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientModGateConfigurationTest {
    @TempDir
    Path folder;

    @Test
    void aReloadTakesEveryRuleFileOrNothing() throws IOException {
        ClientModGateConfiguration configuration = configuration();
        ClientModGateConfiguration.LoadedConfiguration first = configuration.load();
        // First run: the bundled settings are copied out and every bundled rule blocks.
        assertTrue(Files.isRegularFile(folder.resolve("config.yml")));
        assertEquals(38, first.catalog().definitions().size());
        assertEquals(38, first.catalog().blockedCount());
        assertEquals(38, first.gateConfig().signatures().size());

        Path rules = Files.createDirectories(folder.resolve("plugins"));
        writeRule(rules, generated("local_0123456789abcdef0123"));
        Files.writeString(rules.resolve(".local_x-remove-1.tmp"), "not a rule");
        ClientModGateConfiguration.LoadedConfiguration second = configuration.load();
        assertEquals(39, second.catalog().definitions().size());
        assertTrue(second.gateConfig().isSignatureBlocked("local_0123456789abcdef0123"));

        byte[] settings = Files.readAllBytes(folder.resolve("config.yml"));
        Files.writeString(rules.resolve("broken.cmg"), "format: 1\nid: broken\n");
        IOException rejected = assertThrows(IOException.class, configuration::load);
        assertTrue(rejected.getMessage().contains("broken.cmg"), rejected.getMessage());
        assertThrows(IOException.class, () -> configuration.setPluginPolicy("wurst", CmgPolicyMode.ALLOW));
        assertArrayEquals(settings, Files.readAllBytes(folder.resolve("config.yml")));

        Files.delete(rules.resolve("broken.cmg"));
        Files.writeString(folder.resolve("config.yml"), "language: [en\n");
        assertThrows(IOException.class, configuration::load);
    }

    @Test
    void aPolicyOverrideWinsAndUnknownIdsAreRefused() throws IOException {
        ClientModGateConfiguration configuration = configuration();
        configuration.load();
        ClientModGateConfiguration.LoadedConfiguration changed =
                configuration.setPluginPolicy("journeymap", CmgPolicyMode.ALLOW);
        assertEquals(CmgPolicyMode.ALLOW, changed.catalog().policy("journeymap"));
        assertEquals(37, changed.catalog().blockedCount());
        assertFalse(changed.gateConfig().isSignatureBlocked("journeymap"));
        // Passive signals carry the effective policy too, not the rule's default.
        assertEquals(CmgPolicyMode.ALLOW,
                changed.gateConfig().cmgNamespaceSignal("journeymap").orElseThrow().policy().mode());

        // A rule file written just before is found, as marketplace installs rely on.
        Path rules = Files.createDirectories(folder.resolve("plugins"));
        CmgPluginDefinition rule = new CmgPluginDefinition("cf_42", "Some Mod", "26.1.2", false, true,
                ProbeType.TRANSLATE, "some.mod.key", List.of("somemod"), List.of(), List.of());
        writeRule(rules, rule);
        assertTrue(configuration.setPluginPolicy("cf_42", CmgPolicyMode.MONITOR)
                .gateConfig().isSignatureMonitored("cf_42"));

        ClientModGateConfiguration.LoadedConfiguration restarted = configuration().load();
        assertEquals(CmgPolicyMode.ALLOW, restarted.catalog().policy("journeymap"));
        assertEquals(CmgPolicyMode.MONITOR, restarted.catalog().policy("cf_42"));

        byte[] settings = Files.readAllBytes(folder.resolve("config.yml"));
        assertThrows(IllegalArgumentException.class,
                () -> configuration.setPluginPolicy("no-such-mod", CmgPolicyMode.BLOCK));
        assertArrayEquals(settings, Files.readAllBytes(folder.resolve("config.yml")));

        assertEquals(PluginLanguage.FR, configuration.setLanguage(PluginLanguage.FR).gateConfig().language());
        assertEquals(PluginLanguage.FR, configuration().load().gateConfig().language());
        assertEquals(CmgPolicyMode.ALLOW, configuration().load().catalog().policy("journeymap"));
    }

    private static CmgPluginDefinition generated(String id) {
        return new CmgPluginDefinition(id, "Local Mod", "26.1.2", true, true,
                ProbeType.KEYBIND, "key.localmod.open", List.of(), List.of(), List.of());
    }

    private static void writeRule(Path directory, CmgPluginDefinition rule) throws IOException {
        Files.write(directory.resolve(rule.fileName()), new CmgPluginCodec().encode(rule, rule.fileName()));
    }

    private ClientModGateConfiguration configuration() {
        ClientModGatePlugin plugin = new ClientModGatePlugin();
        Server server = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(),
                new Class<?>[] {Server.class}, (proxy, method, args) -> null);
        plugin.init("ClientModGate", server, folder.toFile(), Logger.getLogger("ClientModGateConfigurationTest"),
                Map.of());
        return new ClientModGateConfiguration(plugin);
    }
}
