/*
 * Loads PenaltySchedule from YamlConfiguration objects built in memory and collects load's
 * warnings in a list. A valid step ("12h") is applied as given, while "soon" and "0d" are replaced
 * by other durations with one warning each. With bans.progressive set to false, no strike count
 * from 1 to 6 leads to a ban.
 */
package fr.valrirex.clientmodgate.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PenaltyScheduleTest {

    @Test
    void configuredStepsApplyAndBadOnesFallBackWithAWarning() {
        YamlConfiguration settings = new YamlConfiguration();
        settings.set("bans.penalties.strike-1", "12h");
        settings.set("bans.penalties.strike-2", "soon");
        settings.set("bans.penalties.strike-3", "0d");
        List<String> warnings = new ArrayList<>();
        PenaltySchedule schedule = PenaltySchedule.load(settings, warnings::add);

        assertEquals(Duration.ofHours(12), schedule.forStrikes(1).duration());
        // "soon" cannot be read as a duration, so strike 2 gets 1 day instead.
        assertEquals(Duration.ofDays(1), schedule.forStrikes(2).duration());
        // "0d" is refused as well, and strike 3 gets 3 days instead.
        assertEquals(Duration.ofDays(3), schedule.forStrikes(3).duration());
        // One warning for each of the two refused values; "12h" adds none.
        assertEquals(2, warnings.size());
    }

    @Test
    void progressiveOffNeverBans() {
        YamlConfiguration settings = new YamlConfiguration();
        settings.set("bans.progressive", false);
        PenaltySchedule schedule = PenaltySchedule.load(settings, warning -> { });

        assertFalse(schedule.progressive());
        for (int strikes = 1; strikes <= 6; strikes++) {
            assertFalse(schedule.forStrikes(strikes).shouldBan());
        }
    }
}
