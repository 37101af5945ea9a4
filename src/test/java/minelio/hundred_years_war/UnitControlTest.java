/*
 * Runs one scripted game before all tests and lets each test read the chat lines printed after a
 * chosen input line, so most tests only inspect the shared run and depend on the order of its
 * steps. Units are probed with /hyw add_to_squad and a selector: a reply of "Successfully added N
 * units to squad #S" counts the controllable matches, and "No entity was found" means the selector
 * matched nothing. Each probe uses its own squad number, so every probe line is distinct and names
 * one point in the script. The private helpers wrap these replies, and only the squad-number test
 * starts a run of its own.
 */
package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scrolls, freecam puppet, selection and squads, orders, formations, mode
 * toggles (and unloading a siege tower). The client's part is played by "packet" lines (the packets its freecam sends); units
 * are probed with add_to_squad and a selector (position or saved data), which counts the matches.
 */
class UnitControlTest {
    /**
     * Matches spear men whose saved PatrolPoints equal the two block positions packed by asLong,
     * which the two PatrolPointPacket lines in the script are expected to produce.
     */
    static final String PATROL = "nbt={PatrolPoints:[L;" + new BlockPos(5, -61, 15).asLong() + "L," + new BlockPos(-5, -61, 15).asLong() + "L]}";
    /**
     * Shared by every test except squadNumbersOutsideTheWheelsAreRefused, which starts its own
     * run.
     */
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        // The script runs in phases: scroll and cannon summons and a sneaking recall, squad and
        // move orders sent as client packets, hold, patrol, cancel, attack, follow and march,
        // formations, mode toggles, the siege tower, freecam, and a final recall. Each probe comes
        // after enough ticks for the step before it to finish, so moving a probe or shortening a
        // tick line changes what it observes.
        run = StartRun.start(
                "/give @s hundred_years_war:scroll_archer", "/give @s hundred_years_war:cannon", "/give @s hundred_years_war:scroll_lumberjack",
                "slot 2", "use 3 -61 3", "use 2 -61 2", "slot 3", "use -2 -61 2", "slot 4", "use 2 -61 -2", "tick 2",
                "/hyw add_to_squad 100 @e[type=hundred_years_war:archer,nbt={RequiresSupply:1b}]",
                "/hyw add_to_squad 101 @e[type=hundred_years_war:lumberjack]",
                "/hyw add_to_squad 102 @e[type=hundred_years_war:cannon]",
                "/hyw strategy @e[type=hundred_years_war:archer] free_fight",
                "slot 5", "sneak on", "use @e[type=hundred_years_war:archer,limit=1]", "use @e[type=hundred_years_war:cannon,limit=1]", "sneak off",
                "/hyw add_to_squad 103 @e[type=hundred_years_war:archer]",
                "slot 2", "use -2 -61 -2", "tick 2",
                "/hyw add_to_squad 104 @e[type=hundred_years_war:archer,nbt={AttackStrategy:\"free_fight\"}]",
                "/hyw summon spear_man 1 1 @s", "/hyw summon spear_man 1 1 @s", "tick 1",
                "packet SelectionPacket @e[type=hundred_years_war:spear_man]", "packet SquadCreatePacket 3",
                "packet SelectionPacket @e[type=hundred_years_war:lumberjack]", "packet SquadSelectPacket 3",
                "packet MoveCommandPacket 0.5,-60,-11.5 false false loose", "tick 120",
                "/hyw add_to_squad 107 @e[type=hundred_years_war:spear_man,x=0.5,y=-60,z=-11.5,distance=..3]",
                "packet MoveCommandPacket 10.5,-60,-11.5 false false loose", "packet MoveCommandPacket 10.5,-60,-1.5 true false loose", "tick 250",
                "/hyw add_to_squad 108 @e[type=hundred_years_war:spear_man,x=10.5,y=-60,z=-1.5,distance=..3]",
                "packet MoveCommandPacket -19.5,-60,-1.5 false false loose", "tick 40", "packet CommandPacket hold false", "tick 100",
                "/hyw add_to_squad 109 @e[type=hundred_years_war:spear_man,nbt={CommandHold:1b}]",
                "/hyw add_to_squad 110 @e[type=hundred_years_war:spear_man,x=-19.5,y=-60,z=-1.5,distance=..4]",
                "packet PatrolPointPacket 5.5,-60,15.5 false", "packet PatrolPointPacket -4.5,-60,15.5 true", "tick 60",
                "/hyw add_to_squad 111 @e[type=hundred_years_war:spear_man," + PATROL + "]",
                "packet CommandPacket cancel false", "tick 1",
                "/hyw add_to_squad 112 @e[type=hundred_years_war:spear_man," + PATROL + "]",
                "/hyw summon bandit_soldier 1 0", "/hyw diplomacy assign @e[type=hundred_years_war:bandit_soldier] england", "tick 40",
                "/hyw add_to_squad 113 @e[type=hundred_years_war:bandit_soldier,nbt={Health:22.0f}]",
                "packet TargetUpdatePacket @e[type=hundred_years_war:bandit_soldier,limit=1] false", "tick 200",
                "/hyw add_to_squad 114 @e[type=hundred_years_war:bandit_soldier,nbt={Health:22.0f}]",
                "/summon hundred_years_war:bandit_soldier -10.5 -60 10.5 {Tags:[\"held_squad_target\"]}",
                "/hyw diplomacy assign @e[type=hundred_years_war:bandit_soldier] england", "tick 40",
                "packet CommandPacket hold false", "tick 2", "packet TargetUpdatePacket @e[tag=held_squad_target] true", "tick 300",
                "/hyw add_to_squad 134 @e[tag=held_squad_target,nbt={Health:20.0f}]",
                "packet SelectionPacket @e[type=hundred_years_war:archer]",
                "packet FollowTargetPacket @e[type=hundred_years_war:spear_man,limit=1] false",
                "packet SelectionPacket @e[type=hundred_years_war:spear_man]",
                "packet MoveAttackCommandPacket -10.5,-60,10.5 false false loose", "tick 250",
                "/hyw add_to_squad 115 @e[type=hundred_years_war:spear_man,x=-10.5,y=-60,z=10.5,distance=..3]",
                "/hyw add_to_squad 116 @e[type=hundred_years_war:archer,x=-10.5,y=-60,z=10.5,distance=..6]",
                "packet CommandPacket march false", "tick 2",
                "/hyw add_to_squad 117 @e[type=hundred_years_war:spear_man,nbt={MarchFormationState:{Follow:1b}}]",
                "packet FormationGroupUpdatePacket @e[type=hundred_years_war:spear_man] new line 0",
                "packet FormationGroupUpdatePacket @e[type=hundred_years_war:archer] new tight 0", "tick 40",
                "/hyw add_to_squad 118 @e[type=hundred_years_war:spear_man,nbt={FormationType:\"line\"}]",
                "packet FormationFacingUpdatePacket 90 false", "tick 60",
                "/hyw add_to_squad 119 @e[type=hundred_years_war:spear_man,nbt={IdleFacingYaw:90.0f}]",
                "packet FormationSpacingUpdatePacket 2", "tick 40",
                "/hyw add_to_squad 120 @e[type=hundred_years_war:spear_man,nbt={FormationSpacing:2}]",
                "packet SelectionPacket @e[type=!minecraft:player,type=!hundred_years_war:lumberjack]",
                "packet CombinedFormationUpdatePacket true 0", "tick 2", "/hyw add_to_squad 121 @e[nbt={CombinedFormation:{}}]",
                "packet CombinedFormationUpdatePacket false 0", "tick 2", "/hyw add_to_squad 122 @e[nbt={CombinedFormation:{}}]",
                "packet SelectionPacket @e[type=hundred_years_war:spear_man]", "packet DraggedFormationPacket 10,-60,10 10,-60,20 1", "tick 200",
                "/hyw add_to_squad 123 @e[type=hundred_years_war:spear_man,nbt={FormationType:\"dragged\"},x=10.5,y=-60,z=15,distance=..6]",
                "/hyw summon mounted_lancer_rider 1 1 @s", "/hyw summon shieldman 1 1 @s", "tick 2",
                "packet SelectionPacket @e[type=!minecraft:player]", "packet HorseModeTogglePacket false", "packet ShieldModeUpdatePacket ABOVE",
                "packet ArcherAttackModeUpdatePacket 1", "packet AttackStrategyUpdatePacket cease_fire", "tick 2",
                "/hyw add_to_squad 124 @e[type=hundred_years_war:mounted_lancer_rider,nbt={HorseEnabled:0b}]",
                "/hyw add_to_squad 125 @e[type=hundred_years_war:shieldman,nbt={ShieldUseMode:3}]",
                "/hyw add_to_squad 126 @e[type=hundred_years_war:archer,nbt={AttackMode:1}]",
                "/hyw add_to_squad 127 @e[type=!minecraft:player,nbt={AttackStrategy:\"cease_fire\"}]",
                "/hyw summon siege_tower 1 1 @s", "tick 2", "packet SelectionPacket @e[type=hundred_years_war:shieldman]",
                "packet FollowTargetPacket @e[type=hundred_years_war:siege_tower,limit=1] false", "tick 100",
                "/hyw add_to_squad 132 @e[type=hundred_years_war:siege_tower,nbt={Passengers:[{id:\"hundred_years_war:shieldman\"}]}]",
                "packet SelectionPacket @e[type=hundred_years_war:siege_tower]", "packet UnloadPassengersPacket 0.5,-60,-3.5 false false", "tick 100",
                "/hyw add_to_squad 133 @e[type=hundred_years_war:shieldman,x=0.5,y=-60,z=-3.5,distance=..2]",
                // last: leaving freecam puts the player where the puppet body walked
                "slot 5", "packet FreecamTogglePacket true", "tick 2",
                "/hyw add_to_squad 128 @e[type=hundred_years_war:melee_puppet]",
                "packet FreecamPositionPacket 10.5,-50,10.5", "packet SelectionPacket @e[type=hundred_years_war:melee_puppet]",
                "packet MoveCommandPacket 5.5,-60,-20.5 false false loose", "tick 200",
                "/hyw add_to_squad 129 @e[type=hundred_years_war:melee_puppet,x=5.5,y=-60,z=-20.5,distance=..3]",
                "packet FreecamTogglePacket false", "tick 2",
                "/hyw add_to_squad 130 @e[type=hundred_years_war:melee_puppet]",
                "/hyw add_to_squad 131 @a[x=5.5,y=-60,z=-20.5,distance=..3]",
                "/hyw summon french_shield_crossbowman 1 4 @s", "tick 2", "sneak on",
                "use @e[type=hundred_years_war:french_shield_crossbowman,limit=1]", "sneak off", "inventory");
    }

    /**
     * Compares the whole list of chat lines after the input line, in order, and shows the full run
     * output when they differ.
     */
    private static void probe(String line, String... expected) {
        assertEquals(List.of(expected), run.chatAfter(line), run.output);
    }

    /**
     * Passes only if the reply reports exactly count units added to that squad.
     */
    private static void found(int squad, String selector, int count) {
        probe("/hyw add_to_squad " + squad + " " + selector, "Successfully added " + count + " units to squad #" + squad);
    }

    /**
     * Passes only if the selector matched no entity at that point in the script.
     */
    private static void none(int squad, String selector) {
        probe("/hyw add_to_squad " + squad + " " + selector, "No entity was found");
    }

    /** What the launcher printed after the input line, up to the next one. */
    private static String printed(String line) {
        // Takes the first echo of the line, so a line that occurs twice in the script reads only
        // its first run.
        int from = run.output.indexOf("> " + line + "\n");
        // Fails with the line as its message when the line was never echoed.
        assertTrue(from >= 0, line);
        // Searching from one character past the echo finds the next echoed input line, which ends
        // this line's output.
        int next = run.output.indexOf("\n> ", from + 1);
        // For the last input line, no later echo is found, so the slice runs to the end of the
        // output.
        return run.output.substring(from, next < 0 ? run.output.length() : next);
    }

    @Test
    void scrollsSummonAndRecallUnits() {
        // The first use targets a block out of reach, so the scroll passes and no archer appears.
        assertTrue(printed("use 3 -61 3").contains("scroll_archer: PASS"), "out of reach: nothing summoned");
        assertTrue(printed("use 2 -61 2").contains("use hundred_years_war:scroll_archer: CONSUME"));
        assertTrue(printed("use -2 -61 2").contains("use hundred_years_war:cannon: CONSUME"));
        assertTrue(printed("use 2 -61 -2").contains("use hundred_years_war:scroll_lumberjack: CONSUME"));
        // The archer summoned by the scroll is expected to have RequiresSupply set.
        found(100, "@e[type=hundred_years_war:archer,nbt={RequiresSupply:1b}]", 1);
        found(101, "@e[type=hundred_years_war:lumberjack]", 1);
        probe("/hyw add_to_squad 102 @e[type=hundred_years_war:cannon]", // an engine without crew has no owner
                "You don't have permission to control entity.hundred_years_war.cannon", "No valid units could be added to squad");
        // A sneaking use on the archer recalls it, which is why the probe two lines below finds no
        // archer.
        assertTrue(printed("use @e[type=hundred_years_war:archer,limit=1]").contains(": SUCCESS"));
        assertTrue(printed("use @e[type=hundred_years_war:cannon,limit=1]").contains(": PASS"), "siege recall is off by default");
        none(103, "@e[type=hundred_years_war:archer]");
        assertTrue(printed("use -2 -61 -2").contains("use hundred_years_war:scroll_archer: CONSUME"));
        // The re-summoned archer still holds free_fight, which was set by the strategy command
        // before the recall.
        found(104, "@e[type=hundred_years_war:archer,nbt={AttackStrategy:\"free_fight\"}]", 1);
    }

    @Test
    void freecamRidesAPuppetBodyThatTakesOrders() {
        // Turning freecam on leaves exactly one puppet body.
        found(128, "@e[type=hundred_years_war:melee_puppet]", 1);
        found(129, "@e[type=hundred_years_war:melee_puppet,x=5.5,y=-60,z=-20.5,distance=..3]", 1);
        // Leaving freecam removes the puppet.
        none(130, "@e[type=hundred_years_war:melee_puppet]");
        // The selector does match: the player stands where the puppet's move ended, but a player
        // is no unit and cannot join a squad.
        probe("/hyw add_to_squad 131 @a[x=5.5,y=-60,z=-20.5,distance=..3]", "No valid units could be added to squad");
    }

    @Test
    void aSelectedSquadTakesTheMoveOrder() {
        // Squad 3 holds the two spear men. Selecting it again after the lumberjack selection sends
        // the move to both of them, not to the lumberjack.
        found(107, "@e[type=hundred_years_war:spear_man,x=0.5,y=-60,z=-11.5,distance=..3]", 2);
    }

    @Test
    void ordersMoveQueueHoldPatrolCancelAttackFollowAndMarch() {
        // The second move, sent with its first flag true, runs after the first one, so both spear
        // men end at the later point.
        found(108, "@e[type=hundred_years_war:spear_man,x=10.5,y=-60,z=-1.5,distance=..3]", 2);
        // Hold is sent 40 ticks into the move toward -19.5, so both carry CommandHold and, per the
        // next probe, neither reached that point.
        found(109, "@e[type=hundred_years_war:spear_man,nbt={CommandHold:1b}]", 2);
        none(110, "@e[type=hundred_years_war:spear_man,x=-19.5,y=-60,z=-1.5,distance=..4]");
        found(111, "@e[type=hundred_years_war:spear_man," + PATROL + "]", 2);
        // A cancel clears the patrol points within one tick.
        none(112, "@e[type=hundred_years_war:spear_man," + PATROL + "]");
        // The bandit is assigned to England and not owned by the player, so it cannot be added.
        probe("/hyw add_to_squad 113 @e[type=hundred_years_war:bandit_soldier,nbt={Health:22.0f}]", // a neutral unit is left alone unordered
                "You don't have permission to control entity.hundred_years_war.bandit_soldier", "No valid units could be added to squad");
        // After the target order, no bandit keeps its full 22 health.
        none(114, "@e[type=hundred_years_war:bandit_soldier,nbt={Health:22.0f}]");
        // The tagged bandit was made by plain /summon with 20 health. The hold comes first and the
        // attack packet second with its flag true, and the squad still hurts it.
        none(134, "@e[tag=held_squad_target,nbt={Health:20.0f}]"); // a held squad carries out an attack queued after the hold
        found(115, "@e[type=hundred_years_war:spear_man,x=-10.5,y=-60,z=10.5,distance=..3]", 2);
        // The archers follow a spear man, so they end near the spear men's move-attack point,
        // within a wider radius of 6.
        found(116, "@e[type=hundred_years_war:archer,x=-10.5,y=-60,z=10.5,distance=..6]", 1);
        found(117, "@e[type=hundred_years_war:spear_man,nbt={MarchFormationState:{Follow:1b}}]", 2);
    }

    @Test
    void formationsTypeFacingSpacingCombinedAndDragged() {
        found(118, "@e[type=hundred_years_war:spear_man,nbt={FormationType:\"line\"}]", 2);
        found(119, "@e[type=hundred_years_war:spear_man,nbt={IdleFacingYaw:90.0f}]", 2);
        found(120, "@e[type=hundred_years_war:spear_man,nbt={FormationSpacing:2}]", 2);
        // Combining the selection marks three entities. The false packet two steps later removes
        // every mark, as probe 122 shows.
        found(121, "@e[nbt={CombinedFormation:{}}]", 3);
        none(122, "@e[nbt={CombinedFormation:{}}]");
        // The drag runs from z 10 to z 20, so the probe looks around the line's middle, x 10.5 and
        // z 15, within 6 blocks.
        found(123, "@e[type=hundred_years_war:spear_man,nbt={FormationType:\"dragged\"},x=10.5,y=-60,z=15,distance=..6]", 2);
    }

    @Test
    void modeTogglesReachTheSelectedUnits() {
        found(124, "@e[type=hundred_years_war:mounted_lancer_rider,nbt={HorseEnabled:0b}]", 1);
        found(125, "@e[type=hundred_years_war:shieldman,nbt={ShieldUseMode:3}]", 1);
        found(126, "@e[type=hundred_years_war:archer,nbt={AttackMode:1}]", 1);
        // The selection covers every non-player entity, so the cease_fire strategy reaches six of
        // them.
        found(127, "@e[type=!minecraft:player,nbt={AttackStrategy:\"cease_fire\"}]", 6);
        // Following the siege tower makes the shieldman board it as a passenger.
        found(132, "@e[type=hundred_years_war:siege_tower,nbt={Passengers:[{id:\"hundred_years_war:shieldman\"}]}]", 1);
        // Unloading puts the shieldman down within 2 blocks of the packet's point.
        found(133, "@e[type=hundred_years_war:shieldman,x=0.5,y=-60,z=-3.5,distance=..2]", 1);
    }

    @Test
    void squadNumbersOutsideTheWheelsAreRefused() throws Throwable {
        // Squad numbers -1 and 10 are both sent, and afterwards squad 10 is queried.
        StartRun squads = StartRun.start("/hyw summon spear_man 1 1 @s", "tick 1", "packet SelectionPacket @e[type=hundred_years_war:spear_man]",
                "packet SquadCreatePacket -1", "packet SquadCreatePacket 10", "tick 1", "/hyw squad_stop_follow 10");
        // Neither out-of-range squad number may make the server-side handling of a packet fail.
        assertFalse(squads.output.contains("server-side work of a packet failed"), squads.output);
        // Squad 10 was never created.
        assertEquals(List.of("Squad #10 does not exist"), squads.chatAfter("/hyw squad_stop_follow 10"));
    }

    @Test
    void aLevelThreeUnitIsRecalledIntoItsLevelThreeScroll() {
        // The script's last steps summon a crossbowman and recall it with a sneaking use, and the
        // inventory listing is printed after that.
        String recalled = printed("inventory");
        assertTrue(recalled.contains("hundred_years_war:scroll_french_shield_crossbowman_3"), recalled);
    }
}
