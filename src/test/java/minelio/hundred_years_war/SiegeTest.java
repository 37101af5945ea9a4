package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Siege (with the siege mode and dismount): an engineer crews a bombard that turns
 * and bombards a log pillar, a player operates a cannon against a second pillar (aimed by turning the
 * view, fired by the left mouse button, and turned sideways, the client seating the player where the server does)
 * and rolls it with W; a hit pillar collapses into falling
 * debris, seen by right-clicking debris ("use @e[tag=...]") while it falls.
 */
class SiegeTest {
    static final String DEBRIS = "use @e[tag=hyw_siege_debris]";
    static final String ENGINEER = "@e[type=hundred_years_war:siege_engineer,limit=1]";
    static final String BODY = "client $@e[type=hundred_years_war:cannon].yBodyRot";
    static final String DISMOUNT = "packet SelectionPacket @e[type=hundred_years_war:siege_engineer]";
    static final String NEIGHBOUR = "client " + StartRun.serverEntity("@e[tag=neighbour]") + ".getHealth";
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        List<String> in = new ArrayList<>(List.of("/give @s minecraft:oak_log 64", "slot 2"));
        for (int y = -61; y < -54; y++) in.addAll(List.of("use 0 " + y + " 24", "use 8 " + y + " 0"));
        in.addAll(List.of("slot 3", "/hyw summon bombard 1 1 @s", "/hyw summon siege_engineer 1 1 @s", "tick 100",
                "/hyw add_to_squad 100 @e[type=hundred_years_war:bombard,nbt={Passengers:[{id:\"hundred_years_war:siege_engineer\"}]}]",
                "packet SelectionPacket @e[type=hundred_years_war:bombard]", "packet MoveCommandPacket 0.5,-60,-4.5 false false loose"));
        for (int i = 0; i < 16; i++) in.addAll(seat("tick 5", ENGINEER)); // it rolls and turns
        in.addAll(List.of("packet SiegeModeTogglePacket true",
                "packet BombardPositionPacket 8.5,-58.5,0.5 false false", "tick 1",
                "/hyw add_to_squad 101 @e[type=hundred_years_war:bombard,nbt={SiegeMode:1b,HasPositionTarget:1b}]"));
        for (int i = 0; i < 200; i++) { // the turret turns 90 degrees in place, then fires every few seconds
            in.addAll(i < 40 ? seat("tick 3", ENGINEER) : List.of("tick 3"));
            in.add(DEBRIS);
        }
        in.addAll(List.of(DISMOUNT, "packet DismountSelectedPacket", "tick 1",
                "/hyw add_to_squad 102 @e[type=hundred_years_war:bombard]", "walk 0.5 -60 16.5", "/hyw summon cannon 1 1 @s", "tick 20",
                "packet EntityMountRequestPacket @e[type=hundred_years_war:cannon] true",
                "packet SelectionPacket @e[type=hundred_years_war:cannon]", "packet SiegeModeTogglePacket true",
                // the operator looks at a point high above the pillar (the cannon turns after the view), then turns the view down onto it
                "use 0 -46 24", "tick 300", "use 0 -46 24", "tick 1", "turn 0 367", "tick 40", BODY));
        for (int shot = 0; shot < 3; shot++) {
            in.add("click left"); // the operator's client sends its aim every tick, the click fires
            for (int i = 0; i < 70; i++) in.addAll(List.of("tick 2", DEBRIS)); // the reload, watching for debris
        }
        in.add("turn 300 0"); // the cannon turns sideways after the view
        for (int i = 0; i < 10; i++) in.addAll(seat("tick 10", "@p"));
        in.addAll(List.of(BODY, "key W press", "tick 5", "client $sound.SiegeSounds.ACTIVE.keySet", "key W release"));
        // a cannonball dropped onto one of two cows standing side by side
        in.addAll(List.of("/summon minecraft:cow -15.5 -60 30.5 {NoAI:1b}", "/summon minecraft:cow -14.3 -60 30.5 {NoAI:1b,Tags:[\"neighbour\"]}", "tick 2",
                "/summon hundred_years_war:cannonball -15.5 -57 30.5 {Motion:[0.0,-1.0,0.0]}", "tick 10", NEIGHBOUR));
        run = StartRun.startClient(in.toArray(String[]::new));
    }

    /** A tick, then where the server and the client have the entity the selector finds. */
    private static List<String> seat(String tick, String selector) {
        return List.of(tick, "client " + StartRun.serverEntity(selector) + ".position", "client $" + selector + ".position");
    }

    /** The client seats the rider where the server does, at every look (within 0.1 block); the positions the server had. */
    private static List<String> seatedAsOnTheServer(String selector) {
        List<String> server = run.values("client " + StartRun.serverEntity(selector) + ".position"), copy = run.values("client $" + selector + ".position");
        for (int i = 0; i < server.size(); i++) {
            double[] at = UnitOrdersAndModesTest.numbers(server.get(i)), seen = UnitOrdersAndModesTest.numbers(copy.get(i));
            assertTrue(Math.hypot(at[0] - seen[0], Math.hypot(at[1] - seen[1], at[2] - seen[2])) <= 0.1, server.get(i) + " on the server, " + copy.get(i) + " on the client");
        }
        return server;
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
        List<String> server = seatedAsOnTheServer(ENGINEER); // on the rolling, then the turning bombard
        double[] from = UnitOrdersAndModesTest.numbers(server.get(0)), to = UnitOrdersAndModesTest.numbers(server.get(15));
        assertTrue(Math.hypot(from[0] - to[0], from[2] - to[2]) > 0.5, run.output);
        assertTrue(debris(false), run.output);
        probe("/hyw add_to_squad 102 @e[type=hundred_years_war:bombard]", // dismounted: the engine is uncrewed and ownerless again
                "You don't have permission to control entity.hundred_years_war.bombard", "No valid units could be added to squad");
    }

    @Test
    void aCannonballThatHitsAnEntityBurstsOverItsNeighbour() {
        assertTrue(Float.parseFloat(run.values(NEIGHBOUR).get(0)) < 10.0F, run.output);
    }

    @Test
    void aPlayerOperatedCannonCollapsesAPillarAndRollsWithItsLoopSound() {
        assertTrue(debris(true), run.output);
        assertTrue(run.values("client $sound.SiegeSounds.ACTIVE.keySet").get(0).contains("lane=0"), run.output); // the moving lane
        List<String> body = run.values(BODY); // the client's copy turned after the view turned sideways
        assertTrue(Math.abs(((Float.parseFloat(body.get(1)) - Float.parseFloat(body.get(0))) % 360 + 540) % 360 - 180) > 30, run.output);
        seatedAsOnTheServer("@p"); // the client's own player, while and after the cannon turns
    }
}
