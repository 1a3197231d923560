/*
 * Checks that AuditStore keeps only its MAX_ENTRIES newest entries, and that a second store opened
 * on the same data folder after close reads that trimmed list back.
 */
package fr.valrirex.clientmodgate.audit;

import static fr.valrirex.clientmodgate.StandInJobTest.pluginWithDataFolder;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuditStoreTest {
    @TempDir
    Path folder;

    @Test
    void onlyTheNewestEntriesAreKept() {
        AuditStore first = new AuditStore(pluginWithDataFolder(folder));
        for (int index = 0; index < AuditStore.MAX_ENTRIES + 5; index++) {
            first.record(AuditType.PLAYER_JOINED, null, "System", null, "Steve", Integer.toString(index));
        }
        first.close();

        List<AuditEntry> kept = new AuditStore(pluginWithDataFolder(folder)).list();
        assertEquals(AuditStore.MAX_ENTRIES, kept.size());
        // list() is newest first: details run from MAX_ENTRIES + 4 down to 5, so the five oldest,
        // 0 to 4, were dropped.
        assertEquals(Integer.toString(AuditStore.MAX_ENTRIES + 4), kept.getFirst().detail());
        assertEquals("5", kept.getLast().detail());
    }
}
