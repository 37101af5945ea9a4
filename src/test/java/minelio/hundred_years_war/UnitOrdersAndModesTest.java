package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two units each: an attack order under cease-fire, a move that ends following, units on
 * their line slots (spear men, and mounted lancers and archers, their orders over, after a second line to the side, a drag, a line by the wheel faced west, and the lancers' line combined with the archers' by the wheel and spaced), the shield-mode key (G, in freecam) cycling twice round from the client's copy of the units.
 */
class UnitOrdersAndModesTest {
    static final String SPEAR = "@e[type=hundred_years_war:spear_man";
    static final String BANDIT = "@e[type=hundred_years_war:bandit_soldier]";
    static final String SHIELD = "@e[type=hundred_years_war:shieldman";
    static final String LANCER = "@e[type=hundred_years_war:mounted_lancer_rider";
    /** The server's mounted lancer nearest to or furthest from the player. */
    static final String RIDER = StartRun.serverEntity(LANCER + ",limit=1,sort=").replaceFirst("\\)$", "");
    /** The same for the mounted archers, and the four mounted units. */
    static final String ARCHER = StartRun.serverEntity("@e[type=hundred_years_war:mounted_archer_rider,limit=1,sort=").replaceFirst("\\)$", "");
    static final List<String> MOUNTED = List.of(RIDER + "nearest", RIDER + "furthest", ARCHER + "nearest", ARCHER + "furthest");
    /** The server's spear man nearest to or furthest from the player. */
    static final String UNIT = StartRun.serverEntity(SPEAR + ",limit=1,sort=").replaceFirst("\\)$", "");
    /** The client's copy of the spear man nearest to the player. */
    static final String COPY = "$" + SPEAR + ",limit=1,sort=nearest]";
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        List<String> lines = new ArrayList<>(List.of("slot 9", "tick 5",
                "/hyw summon bandit_soldier 1 0", "/hyw diplomacy assign " + BANDIT + " england", "walk 0.5 -60 6.5", "tick 2",
                "/hyw summon spear_man 1 1 @s", "/hyw summon spear_man 1 1 @s", "/hyw strategy " + SPEAR + "] cease_fire",
                "use 0 -61 0", "/hyw attack_target " + SPEAR + "]", "tick 300", "/hyw strategy " + BANDIT + " default",
                "packet SelectionPacket " + SPEAR + "]", "packet FollowTargetPacket @s false", "tick 20",
                "packet MoveCommandPacket 10.5,-60,10.5 false false loose", "tick 20", "client " + UNIT + "nearest]).yBodyRot",
                "client " + COPY + ".yBodyRot", "client " + COPY + ".walkAnimation.speed", "tick 280",
                "/hyw add_to_squad 1 " + SPEAR + ",x=10.5,y=-60,z=10.5,distance=..3]",
                "packet FormationGroupUpdatePacket " + SPEAR + "] new line 0", "packet MoveCommandPacket 10.5,-60,25.5 false false loose", "tick 400",
                "client " + UNIT + "nearest]).position", "client " + UNIT + "nearest]).getHomePosition",
                "client " + UNIT + "furthest]).position", "client " + UNIT + "furthest]).getHomePosition", "client " + COPY + ".walkAnimation.speed",
                "/hyw summon shieldman 1 1 @s", "/hyw summon shieldman 1 1 @s", "tick 1", "/hyw add_to_squad 3 " + SHIELD + "]",
                "packet SquadSelectPacket 3", "key F4", "tick 2", "key G", "tick 2", "key G", "tick 2", "key G", "tick 2",
                "/hyw add_to_squad 4 " + SHIELD + ",nbt={ShieldUseMode:2}]", "key G", "tick 2", "key G", "tick 2",
                "/hyw add_to_squad 5 " + SHIELD + ",nbt={ShieldUseMode:1}]", "client $" + SHIELD + ",limit=1].getShieldUseMode",
                // two mounted lancers and two mounted archers: a line ahead, a second line to the side, a drag, then a plain move back
                "walk -19.5 -60 0.5", "/hyw summon mounted_lancer_rider 1 1 @s", "/hyw summon mounted_lancer_rider 1 1 @s",
                "/hyw summon mounted_archer_rider 1 1 @s", "/hyw summon mounted_archer_rider 1 1 @s", "tick 20", "/hyw add_to_squad 6 " + LANCER + "]",
                "/hyw add_to_squad 6 @e[type=hundred_years_war:mounted_archer_rider]", "use -20 -61 20", "/hyw squad_form_move 6 false line",
                "tick 300", "use -45 -61 20", "/hyw squad_form_move 6 false line", "tick 400"));
        List<String> mounted = MOUNTED.stream().flatMap(unit -> Stream.of("client " + unit + "]).getCurrentCommandedGoal",
                "client " + unit + "]).position", "client " + unit + "]).getHomePosition")).toList();
        lines.addAll(mounted);
        lines.addAll(List.of("packet SquadSelectPacket 6", "packet DraggedFormationPacket -30,-60,0 -24,-60,0 1", "tick 400"));
        lines.addAll(mounted);
        // the four formed into a line by the wheel, then faced west; each horse's height read every tick
        lines.addAll(List.of("client $freecam.ui.wheel.CommandWheelHandler.getInstance.selectFormation(line)", "tick 200", "packet FormationFacingUpdatePacket 90 false"));
        for (int tick = 0; tick < 300; tick++) {
            lines.add("tick 1");
            for (String unit : MOUNTED) lines.add("client " + unit + "]).getVehicle.getY");
        }
        lines.addAll(mounted);
        // the lancers formed into a line of their own by the wheel, combined by the wheel with the archers' line and spaced by the wheel; each horse's height read every 3 ticks
        String wheel = "client $freecam.ui.wheel.CommandWheelHandler.getInstance.";
        lines.addAll(List.of("/hyw add_to_squad 7 " + LANCER + "]", "packet SquadSelectPacket 7", "tick 2", wheel + "selectFormation(line)", "tick 200",
                "/hyw add_to_squad 8 " + LANCER + "]", "/hyw add_to_squad 8 @e[type=hundred_years_war:mounted_archer_rider]", "packet SquadSelectPacket 8", "tick 2",
                wheel + "createCombinedFormationForSelection", "tick 2", wheel + "selectFormationSpacingMultiplier(2)"));
        for (int tick = 0; tick < 100; tick++) {
            lines.add("tick 3");
            for (String unit : MOUNTED) lines.add("client " + unit + "]).getVehicle.getY");
        }
        lines.addAll(mounted);
        lines.addAll(List.of("use -45 -61 0", "/hyw move " + LANCER + ",limit=1,sort=nearest] false", "tick 400", "client " + RIDER + "furthest]).position"));
        run = StartRun.startClient(lines.toArray(String[]::new));
    }

    @Test
    void anOrderedTargetIsAttackedUnderCeaseFire() {
        assertEquals(List.of("Successfully commanded 2 units to attack target: entity.hundred_years_war.bandit_soldier"),
                run.chatAfter("/hyw attack_target " + SPEAR + "]"), run.output);
        assertEquals(List.of("No entity was found"), run.chatAfter("/hyw strategy " + BANDIT + " default"));
    }

    @Test
    void aMoveOrderEndsFollowing() {
        assertEquals(List.of("Successfully added 2 units to squad #1"), run.chatAfter("/hyw add_to_squad 1 " + SPEAR + ",x=10.5,y=-60,z=10.5,distance=..3]"), run.output);
        // on its way the copy's body turns as the server's and its walk animation runs; standing on its slot, it stops
        float body = Float.parseFloat(run.values("client " + UNIT + "nearest]).yBodyRot").get(0)) - Float.parseFloat(run.values("client " + COPY + ".yBodyRot").get(0));
        assertTrue(Math.abs(body - 360 * Math.round(body / 360)) < 3, run.output);
        List<String> walk = run.values("client " + COPY + ".walkAnimation.speed");
        assertTrue(Float.parseFloat(walk.get(0)) > 0.1F && Float.parseFloat(walk.get(1)) < 0.01F, walk.toString());
    }

    @Test
    void unitsEndOnTheirFormationSlots() { // each spear man within half a block of the centre of its line slot (its home block);
        // each mounted unit, after its second line to the side, after the drag, after the wheel's line faced west and after the combined formation's
        // spacing, off its order and within 0.6 of its slot's centre, its horse never off the ground while it turned to face or re-formed;
        // a lancer turned back by a plain move, where its horse's path ends: within half the horse's width (0.7) of the point on each axis, and a step more
        for (String unit : List.of(UNIT + "nearest", UNIT + "furthest")) assertOnSlot(unit, 0, 0.5);
        for (String unit : MOUNTED) {
            assertTrue(run.values("client " + unit + "]).getVehicle.getY").stream().mapToDouble(Double::parseDouble).max().orElseThrow() < -59.9, unit + " horse jumped");
            for (int order = 0; order < 4; order++) {
                assertEquals("null", run.values("client " + unit + "]).getCurrentCommandedGoal").get(order), unit + " still on its order " + order);
                assertOnSlot(unit, order, 0.6);
            }
        }
        double[] at = numbers(run.values("client " + RIDER + "furthest]).position").get(4));
        assertTrue(Math.hypot(at[0] + 44.5, at[2] - 0.5) <= Math.hypot(0.7, 0.7) + 0.1, "lancer at " + Arrays.toString(at));
    }

    static void assertOnSlot(String unit, int order, double distance) {
        double[] at = numbers(run.values("client " + unit + "]).position").get(order));
        double[] slot = numbers(run.values("client " + unit + "]).getHomePosition").get(order));
        assertTrue(Math.hypot(at[0] - slot[0] - 0.5, at[2] - slot[2] - 0.5) <= distance, unit + " at " + Arrays.toString(at) + ", slot " + Arrays.toString(slot));
    }

    static double[] numbers(String text) {
        return Pattern.compile("-?[\\d.]+(E-?\\d+)?").matcher(text).results().mapToDouble(m -> Double.parseDouble(m.group())).toArray();
    }

    @Test
    void theShieldModeKeyCyclesEveryMode() { // AUTO, FRONT, ABOVE, DISABLED, AUTO, FRONT on the server and the client's copies
        assertEquals(List.of("Successfully added 2 units to squad #4"), run.chatAfter("/hyw add_to_squad 4 " + SHIELD + ",nbt={ShieldUseMode:2}]"), run.output);
        assertEquals(List.of("Successfully added 2 units to squad #5"), run.chatAfter("/hyw add_to_squad 5 " + SHIELD + ",nbt={ShieldUseMode:1}]"), run.output);
        assertEquals(List.of("FRONT"), run.values("client $" + SHIELD + ",limit=1].getShieldUseMode"));
    }
}
