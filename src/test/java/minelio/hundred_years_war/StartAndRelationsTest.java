/*
 * Starts one server, lists relations, runs 20 ticks and stops. The tests read the run's log
 * output, its chat and the files the stop left in the world.
 */
package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mod start, world start and stop, player relations by command. */
class StartAndRelationsTest {
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        run = StartRun.start("/hyw relation list", "tick 20");
    }

    @Test
    void modStartsWithItsRegistriesAndMixins() {
        // The entity type registry reports 120 entries.
        assertTrue(run.output.contains("minecraft:entity_type=120"), run.output);
        assertTrue(run.output.contains("[start] server started"));
        // The three groups capture applied, listed and skipped; the line must also report 0 not in
        // the build.
        Matcher mixins = Pattern.compile("\\[start\\] mixins: (\\d+) of (\\d+) listed applied, (\\d+) skipped, 0 not in the build").matcher(run.output);
        assertTrue(mixins.find(), run.output);
        int applied = Integer.parseInt(mixins.group(1));
        // For example, "40 of 45 listed applied, 5 skipped" passes, since 40 + 5 = 45.
        assertTrue(applied > 0 && applied + Integer.parseInt(mixins.group(3)) == Integer.parseInt(mixins.group(2)), mixins.group());
        // only the mixins for the absent optional mods are skipped
        run.output.lines().filter(l -> l.startsWith("[start] mixin skipped: "))
                .forEach(l -> assertTrue(l.matches("\\[start\\] mixin skipped: (EpicFight|Lithium|ShotsFired|Tacz)\\w*Mixin: .*"), l));
    }

    @Test
    void relationListShowsTheNpcFactions() {
        assertTrue(run.chatAfter("/hyw relation list").stream().anyMatch(l -> l.contains("relation.npc.bandits")), run.output);
    }

    @Test
    void stopSavesPerWorldFiles() {
        // Each of these files must exist in the world directory after the stop.
        for (String name : new String[] {"relations.dat", "supply.dat", "player_settings.json", "squads.dat", "puppet_states.dat", "first_join.json"})
            assertTrue(Files.isRegularFile(run.world.resolve(name)), name + " not saved in " + run.world);
    }
}
