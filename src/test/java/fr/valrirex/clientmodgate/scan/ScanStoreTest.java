/*
 * Checks that a scan begun but never completed is not restored by a fresh ScanStore on the same
 * data folder, either as active or as the latest result. The first store writes its file while
 * Alex's scan is running, because another player's scan completes. Players are interface proxies
 * that answer only getUniqueId and getName.
 */
package fr.valrirex.clientmodgate.scan;

import static fr.valrirex.clientmodgate.StandInJobTest.pluginWithDataFolder;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanStoreTest {
    @TempDir
    Path folder;

    @Test
    void aRunningScanIsNotRestoredAsRunning() {
        UUID alex = UUID.randomUUID();
        ScanStore first = new ScanStore(pluginWithDataFolder(folder));
        first.begin(player(alex, "Alex"), 0);
        // Another player's scan ends while Alex's runs, so the file is written meanwhile.
        first.complete(player(UUID.randomUUID(), "Steve"), List.of(), 12);
        // Within the first store the unfinished scan is still active.
        assertTrue(first.active(alex).isPresent());

        // A new store on the same folder stands for the next server run.
        ScanStore second = new ScanStore(pluginWithDataFolder(folder));
        assertTrue(second.active(alex).isEmpty());
        // Alex never completed a scan, so there is no latest result to restore either.
        assertTrue(second.latest(alex).isEmpty());
    }

    /**
     * Any method other than getUniqueId or getName returns null; a method with a primitive return
     * type would then throw NullPointerException on unboxing.
     */
    private static Player player(UUID uuid, String name) {
        Map<String, Object> answers = Map.of("getUniqueId", uuid, "getName", name);
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (instance, method, arguments) -> answers.get(method.getName()));
    }
}
