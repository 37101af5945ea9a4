package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J01 mod start, J02 world start and stop, J09 player relations by command. */
class StartAndRelationsTest {
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        run = StartRun.start("/hyw relation list", "tick 20");
    }

    @Test
    void modStartsWithItsRegistriesAndMixins() {
        assertTrue(run.output.contains("minecraft:entity_type=120"), run.output);
        assertTrue(run.output.contains("[start] server started"));
        assertTrue(run.output.matches("(?s).*\\[start\\] mixins: \\d+ of \\d+ listed applied.*"));
        assertFalse(run.output.contains("no target method"), run.output); // every server mixin's injectors find their methods
    }

    @Test
    void relationListShowsTheNpcFactions() {
        assertTrue(run.chatAfter("/hyw relation list").stream().anyMatch(l -> l.contains("relation.npc.bandits")), run.output);
    }

    @Test
    void stopSavesPerWorldFiles() {
        for (String name : new String[] {"relations.dat", "supply.dat", "player_settings.json", "squads.dat", "puppet_states.dat", "first_join.json"})
            assertTrue(Files.isRegularFile(run.world.resolve(name)), name + " not saved in " + run.world);
    }
}
