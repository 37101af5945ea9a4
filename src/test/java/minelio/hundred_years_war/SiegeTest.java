package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J23 siege (with J22's siege mode and dismount): an engineer crews a bombard that turns
 * and bombards a log pillar, a player operates a cannon against a second pillar (aimed by turning the
 * view, fired by the left mouse button, and turned sideways, the client seating the player where the server does)
 * and rolls it with W; a hit pillar collapses into falling
 * debris, seen by right-clicking debris ("use @e[tag=...]") while it falls.
 */
class SiegeTest {
    static final String DEBRIS = "use @e[tag=hyw_siege_debris]";
    static final String SEAT = "client $@p.position", SERVER_SEAT = "client " + StartRun.serverEntity("@p") + ".position";
    static final String BODY = "client $@e[type=hundred_years_war:cannon].yBodyRot";
    static final String DISMOUNT = "packet SelectionPacket @e[type=hundred_years_war:siege_engineer]";
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        List<String> in = new ArrayList<>(List.of("/give @s minecraft:oak_log 64", "slot 2"));
        for (int y = -61; y < -54; y++) in.addAll(List.of("use 0 " + y + " 8", "use 8 " + y + " 0"));
        in.addAll(List.of("slot 3", "/hyw summon bombard 1 1 @s", "/hyw summon siege_engineer 1 1 @s", "tick 100",
                "/hyw add_to_squad 100 @e[type=hundred_years_war:bombard,nbt={Passengers:[{id:\"hundred_years_war:siege_engineer\"}]}]",
                "packet SelectionPacket @e[type=hundred_years_war:bombard]", "packet SiegeModeTogglePacket true",
                "packet BombardPositionPacket 8.5,-58.5,0.5 false false", "tick 1",
                "/hyw add_to_squad 101 @e[type=hundred_years_war:bombard,nbt={SiegeMode:1b,HasPositionTarget:1b}]"));
        for (int i = 0; i < 200; i++) in.addAll(List.of("tick 3", DEBRIS)); // the turret turns 90 degrees, then fires every few seconds
        in.addAll(List.of(DISMOUNT, "packet DismountSelectedPacket", "tick 1",
                "/hyw add_to_squad 102 @e[type=hundred_years_war:bombard]", "walk 0.5 -60 16.5", "/hyw summon cannon 1 1 @s", "tick 20",
                "packet EntityMountRequestPacket @e[type=hundred_years_war:cannon] true",
                "packet SelectionPacket @e[type=hundred_years_war:cannon]", "packet SiegeModeTogglePacket true",
                // the operator looks at a point high above the pillar (the cannon turns after the view), then turns the view down onto it
                "use 0 -46 8", "tick 300", "use 0 -46 8", "tick 1", "turn 0 367", "tick 40", SEAT, SERVER_SEAT, BODY));
        for (int shot = 0; shot < 3; shot++) {
            in.add("click left"); // the operator's client sends its aim every tick, the click fires
            for (int i = 0; i < 70; i++) in.addAll(List.of("tick 2", DEBRIS)); // the reload, watching for debris
        }
        in.addAll(List.of("turn 300 0", "tick 100", SEAT, SERVER_SEAT, BODY, "key W press", "tick 5", "client $sound.SiegeSounds.ACTIVE.keySet", "key W release"));
        run = StartRun.startClient(in.toArray(String[]::new));
    }

    private static void probe(String line, String... expected) {
        assertEquals(List.of(expected), run.chatAfter(line), run.output);
    }

    /** Debris seen while falling, before or after the engineer is taken off the bombard. */
    private static boolean debris(boolean afterCannon) {
        int cannon = run.output.indexOf("> " + DISMOUNT);
        String part = afterCannon ? run.output.substring(cannon) : run.output.substring(0, cannon);
        return part.contains("use on entity.minecraft.falling_block");
    }

    @Test
    void engineerCrewsABombardThatCollapsesAPillar() {
        probe("/hyw add_to_squad 100 @e[type=hundred_years_war:bombard,nbt={Passengers:[{id:\"hundred_years_war:siege_engineer\"}]}]",
                "Successfully added 1 units to squad #100");
        probe("/hyw add_to_squad 101 @e[type=hundred_years_war:bombard,nbt={SiegeMode:1b,HasPositionTarget:1b}]",
                "Successfully added 1 units to squad #101");
        assertTrue(debris(false), run.output);
        probe("/hyw add_to_squad 102 @e[type=hundred_years_war:bombard]", // dismounted: the engine is uncrewed and ownerless again
                "You don't have permission to control entity.hundred_years_war.bombard", "No valid units could be added to squad");
    }

    @Test
    void aPlayerOperatedCannonCollapsesAPillarAndRollsWithItsLoopSound() {
        assertTrue(debris(true), run.output);
        assertTrue(run.values("client $sound.SiegeSounds.ACTIVE.keySet").get(0).contains("lane=0"), run.output); // the moving lane
        List<String> body = run.values(BODY); // the client's copy turned after the view turned sideways
        assertTrue(Math.abs(((Float.parseFloat(body.get(1)) - Float.parseFloat(body.get(0))) % 360 + 540) % 360 - 180) > 30, run.output);
        for (int i = 0; i < 2; i++) { // the client seats its own player where the server does, after each turn
            double[] seat = xyz(run.values(SEAT).get(i)), served = xyz(run.values(SERVER_SEAT).get(i));
            assertTrue(Math.hypot(seat[0] - served[0], Math.hypot(seat[1] - served[1], seat[2] - served[2])) < 0.1, run.output);
        }
    }

    private static double[] xyz(String vec) {
        return java.util.Arrays.stream(vec.replaceAll("[()]", "").split(", ")).mapToDouble(Double::parseDouble).toArray();
    }
}
