package fr.valrirex.clientmodgate.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrirex.clientmodgate.ClientModGatePlugin;
import fr.valrirex.clientmodgate.config.cmg.CmgDetectionPolicy;
import fr.valrirex.clientmodgate.config.cmg.CmgEvidence;
import fr.valrirex.clientmodgate.config.cmg.CmgPolicyMode;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanStoreTest {
    @TempDir
    Path folder;

    @Test
    void finishedScansSurviveARestartButARunningOneIsNotRestored() {
        UUID steve = UUID.randomUUID();
        UUID alex = UUID.randomUUID();
        ScanStore first = new ScanStore(plugin());
        first.observeBrand(steve, "fabric");
        first.updateLoader(steve, LoaderObservation.unknown().withChannels(List.of("fabric:registry/sync")));
        first.begin(player(steve, "Steve"), 0);
        DetectedMod sodium = DetectedMod.fromEvidence("sodium", "Sodium",
                new CmgDetectionPolicy(CmgPolicyMode.BLOCK, 80, 1),
                List.of(new CmgEvidence("channel:sodium:config", "passive client signal", 90)));
        ScanResult blocked = first.complete(player(steve, "Steve"), List.of(sodium), 12);
        first.begin(player(alex, "Alex"), 0);
        assertTrue(first.active(alex).isPresent());

        // A new store on the same folder stands for the next server run.
        ScanStore second = new ScanStore(plugin());
        assertEquals(Optional.of(blocked), second.latest(steve));
        assertEquals(LoaderType.FABRIC, second.latest(steve).orElseThrow().loader().type());
        assertTrue(second.active(alex).isEmpty());
        assertTrue(second.latest(alex).isEmpty());
        assertEquals(List.of(new ScanStore.StoredPlayer(steve, "Steve", ScanStatus.BLOCKED, blocked.completedAt())),
                second.knownPlayers());
    }

    private ClientModGatePlugin plugin() {
        ClientModGatePlugin plugin = new ClientModGatePlugin();
        plugin.init("ClientModGate", proxy(Server.class, Map.of()), folder.toFile(),
                Logger.getLogger("ScanStoreTest"), Map.of());
        return plugin;
    }

    private static Player player(UUID uuid, String name) {
        return proxy(Player.class, Map.of("getUniqueId", uuid, "getName", name));
    }

    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (instance, method, arguments) -> answers.get(method.getName())));
    }
}
