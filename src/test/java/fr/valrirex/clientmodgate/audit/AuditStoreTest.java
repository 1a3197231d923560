package fr.valrirex.clientmodgate.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.valrirex.clientmodgate.ClientModGatePlugin;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuditStoreTest {
    @TempDir
    Path folder;

    @Test
    void theLogSurvivesARestartNewestFirst() {
        UUID steve = UUID.randomUUID();
        AuditStore first = new AuditStore(plugin());
        first.record(AuditType.CONNECTION_BLOCKED, null, "System", steve, "Steve", "Sodium");
        first.record(AuditType.SANCTION_CLEARED, UUID.randomUUID(), "Admin", steve, "Steve", "Unbanned");
        first.record(AuditType.SETTINGS_RELOADED, null, null, null, null, null);
        List<AuditEntry> written = first.list();
        first.close();

        AuditStore second = new AuditStore(plugin());
        assertEquals(written, second.list());
        assertEquals(List.of(AuditType.SETTINGS_RELOADED, AuditType.SANCTION_CLEARED, AuditType.CONNECTION_BLOCKED),
                second.list().stream().map(AuditEntry::type).toList());
        second.close();
    }

    @Test
    void onlyTheNewestEntriesAreKept() {
        AuditStore first = new AuditStore(plugin());
        for (int index = 0; index < AuditStore.MAX_ENTRIES + 5; index++) {
            first.record(AuditType.PLAYER_JOINED, null, "System", null, "Steve", Integer.toString(index));
        }
        first.close();

        List<AuditEntry> kept = new AuditStore(plugin()).list();
        assertEquals(AuditStore.MAX_ENTRIES, kept.size());
        assertEquals(Integer.toString(AuditStore.MAX_ENTRIES + 4), kept.getFirst().detail());
        assertEquals("5", kept.getLast().detail());
    }

    private ClientModGatePlugin plugin() {
        ClientModGatePlugin plugin = new ClientModGatePlugin();
        Server server = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(),
                new Class<?>[] {Server.class}, (instance, method, arguments) -> null);
        plugin.init("ClientModGate", server, folder.toFile(), Logger.getLogger("AuditStoreTest"), Map.of());
        return plugin;
    }
}
