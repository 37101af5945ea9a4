/*
 * Runs one server script for squads, player relations with a second player Bob, NPC diplomacy, the
 * freecam whitelist and recruitment progress. Each test then compares the chat lines that followed
 * a given command. Some orders in the script depend on earlier ones: a squad probed later is built
 * by a distance selector that only matches units that have already moved. A second start on the
 * same world checks that a relation with Bob survives while he is offline.
 */
package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Squads by command, player relations (with a second player, Bob), NPC diplomacy, RTS freecam whitelist,
 * recruitment progress. Units are summoned at the player, who looks along +z; squads are probed
 * with add_to_squad and a distance selector, which counts the units that really moved.
 */
class SquadsAndRelationsTest {
    /**
     * run is the main script, and restart is the second start on its world. Both are filled once
     * before any test.
     */
    static StartRun run;
    static StartRun restart;

    @BeforeAll
    static void start() throws Throwable {
        // The French shieldman is moved off before the English units appear, so distance=..1 finds
        // only the two English units. Squads 2, 3 and 4 count the English units at 6 or more
        // blocks after the formation move, 14 or more after the attack-move, and within 4 after
        // following the player. squad_move 5 runs before squad 5 exists. The French archer is
        // refused for squad 7 before its faction assignment and accepted for squad 6 after England
        // is raised to 1000 toward Player.
        run = StartRun.start(
                "/hyw summon french_shieldman 1 1 Player",
                "/hyw move @e[type=hundred_years_war:french_shieldman] false",
                "tick 40",
                "/hyw summon english_shieldman 1 1 Player",
                "/hyw summon english_longbowman 1 1 Player",
                "/hyw add_to_squad 1 @e[distance=..1,type=!minecraft:player]",
                "/hyw add_to_squad 1 @e[distance=..1,type=hundred_years_war:english_shieldman]",
                "/hyw squad_form_move 1 false line",
                "tick 80",
                "/hyw add_to_squad 2 @e[distance=6..,type=!hundred_years_war:french_shieldman]",
                "/hyw squad_move 1 true",
                "tick 80",
                "/hyw add_to_squad 3 @e[distance=14..,type=!hundred_years_war:french_shieldman]",
                "/hyw squad_follow 1 @p",
                "tick 150",
                "/hyw add_to_squad 4 @e[distance=..4,type=!hundred_years_war:french_shieldman]",
                "/hyw squad_stop_follow 1",
                "/hyw squad_attack_target 1",
                "/hyw squad_move 5 false",
                "/hyw summon lumberjack 1 1 Player",
                "/hyw add_to_squad 5 @e[type=hundred_years_war:lumberjack]",
                "/hyw squad_attack_target 5",
                "/hyw relation get @s",
                "/hyw relation set @s ally",
                "/hyw relation set Nobody hostile",
                "login Bob", "/hyw relation set Bob hostile", "as Bob /hyw relation list", "logout Bob",
                "/hyw relation list bogus",
                "/hyw diplomacy get france england",
                "/hyw diplomacy set france england 50",
                "/hyw diplomacy add france england 10",
                "/hyw diplomacy set hostile france 10",
                "/hyw diplomacy get nobody france",
                "/hyw diplomacy set Player france -300",
                "/hyw relation list hostile",
                "/hyw summon french_archer",
                "/hyw add_to_squad 7 @e[type=hundred_years_war:french_archer]",
                "/hyw diplomacy assign @e[distance=..1] england",
                "/hyw diplomacy set england Player 1000",
                "/hyw add_to_squad 6 @e[type=hundred_years_war:french_archer]",
                "/hyw rtsfreecam whitelist enabled false",
                "/hyw rtsfreecam whitelist clear",
                "/hyw rtsfreecam whitelist enable",
                "/hyw rtsfreecam whitelist add Bob",
                "/hyw rtsfreecam whitelist add bob",
                "/hyw rtsfreecam whitelist list",
                "/hyw rtsfreecam whitelist remove Bob",
                "/hyw rtsfreecam whitelist",
                "/hyw rtsfreecam whitelist disable",
                "/hyw_recruitment reputation Player add 50",
                "/hyw_recruitment reputation Player set 1500",
                "/hyw_recruitment reputation Player add 100",
                "/hyw_recruitment unlock Player desert_raider",
                "/hyw_recruitment tags Player");
        // Bob logged out in the first run, so this shows the relation was saved with the world.
        restart = StartRun.startIn(run.world, "/hyw relation get Bob"); // a second start on the same world, Bob offline
    }

    /**
     * The chat lines after the command must equal the expected ones exactly and in order.
     */
    private static void chat(String line, String... expected) {
        assertEquals(List.of(expected), run.chatAfter(line), run.output);
    }

    @Test
    void squadsAreBuiltThenMoveFollowAndAttackByCommand() {
        // The English shieldman and longbowman are the two units. The second, narrower selector
        // finds only units already in squad 1, so nothing new is added.
        chat("/hyw add_to_squad 1 @e[distance=..1,type=!minecraft:player]", "Successfully added 2 units to squad #1");
        chat("/hyw add_to_squad 1 @e[distance=..1,type=hundred_years_war:english_shieldman]", "No new units were added to squad #1");
        // The target lies along +z because the player looks that way.
        chat("/hyw squad_form_move 1 false line", "Successfully commanded 2 units in squad #1 to formation move (line) to position (0, -59, 200)");
        chat("/hyw add_to_squad 2 @e[distance=6..,type=!hundred_years_war:french_shieldman]", "Successfully added 2 units to squad #2");
        chat("/hyw squad_move 1 true", "Successfully commanded 2 units in squad #1 to attack-move to position (0, -59, 200)");
        chat("/hyw add_to_squad 3 @e[distance=14..,type=!hundred_years_war:french_shieldman]", "Successfully added 2 units to squad #3");
        chat("/hyw squad_follow 1 @p", "Successfully commanded 2 units in squad #1 to follow target");
        chat("/hyw add_to_squad 4 @e[distance=..4,type=!hundred_years_war:french_shieldman]", "Successfully added 2 units to squad #4");
        chat("/hyw squad_stop_follow 1", "Successfully commanded 2 units in squad #1 to stop following");
        // Only the prefix is checked; the rest names whichever unit type was targeted.
        assertTrue(run.chatAfter("/hyw squad_attack_target 1").get(0).startsWith("Successfully commanded 2 units in squad #1 to attack target: entity.hundred_years_war."), run.output);
    }

    @Test
    void aSquadWithNoFightingUnitIsRefusedAnAttackOrder() {
        // Squad 5 holds only the lumberjack, so no unit could take the order.
        chat("/hyw squad_attack_target 5", "No units in squad #5 could be commanded");
    }

    @Test
    void relationGetAndListByTypeShowStances() {
        // A player's relation to himself is reported as control on every side.
        chat("/hyw relation get @s", "relation.get.result.my[Player, relation.type.control]",
                "relation.get.result.their[Player, relation.type.control]", "relation.get.result.mutual[relation.type.control]");
        // Setting Player against France to -300 lists France as mutually hostile.
        assertTrue(run.chatAfter("/hyw relation list hostile").contains("relation.list.type.entry.mutual[relation.npc.france]"), run.output);
    }

    @Test
    void relationWithAnotherPlayerIsSetAndTheySeeIt() {
        chat("/hyw relation set Bob hostile", "relation.set.success[Bob, relation.type.hostile]");
        // Bob's own chat is captured with the "[chat Bob]" prefix while he is logged in.
        assertTrue(run.output.contains("[chat Bob] relation.list.entry.mutual[Player, relation.type.hostile]"), run.output);
        assertTrue(restart.chatAfter("/hyw relation get Bob").contains("relation.get.result.my[Bob, relation.type.hostile]"), restart.output);
    }

    @Test
    void diplomacyChangesPointsAndAssignedUnitsFollowTheFactionsStance() {
        // The France–England points start at -100; set 50 and then add 10 gives 60.
        chat("/hyw diplomacy get france england", "relation.npc.result[france, england, -100]");
        chat("/hyw diplomacy set france england 50", "relation.npc.result[france, england, 50]");
        chat("/hyw diplomacy add france england 10", "relation.npc.result[france, england, 60]");
        chat("/hyw add_to_squad 7 @e[type=hundred_years_war:french_archer]",
                "You don't have permission to control entity.hundred_years_war.french_archer", "No valid units could be added to squad");
        // The player's own units at the spot are not reassigned, only the unowned archer.
        chat("/hyw diplomacy assign @e[distance=..1] england", "relation.npc.assigned[1, relation.npc.england]");
        chat("/hyw add_to_squad 6 @e[type=hundred_years_war:french_archer]", "Successfully added 1 units to squad #6");
    }

    @Test
    void refusedRequestsSayWhy() {
        // squad_move 5 ran before the lumberjack created squad 5.
        chat("/hyw squad_move 5 false", "Squad #5 does not exist");
        chat("/hyw relation set @s ally", "relation.error.self");
        chat("/hyw relation set Nobody hostile", "relation.error.generic[Unknown player]");
        chat("/hyw relation list bogus", "relation.error.invalid_type");
        // "hostile" names a fixed stance pair rather than a faction, so its points cannot be set.
        chat("/hyw diplomacy set hostile france 10", "relation.npc.fixed_pair");
        chat("/hyw diplomacy get nobody france", "relation.npc.invalid_subject");
    }

    @Test
    void freecamWhitelistIsEditedByCommand() {
        chat("/hyw rtsfreecam whitelist enable", "HYW RTSfreecam whitelist is now enabled.");
        // "bob" matches the "Bob" added before it, so names are compared without regard to case.
        chat("/hyw rtsfreecam whitelist add bob", "bob is already in the HYW RTSfreecam whitelist.");
        chat("/hyw rtsfreecam whitelist list", "HYW RTSfreecam whitelist (1): Bob");
        // The plain form reports 0 entries because Bob was removed just before.
        chat("/hyw rtsfreecam whitelist", "HYW RTSfreecam whitelist is enabled. Entries: 0");
    }

    @Test
    void recruitmentProgressIsSetWithinItsCapAndUnlocksAreKept() {
        // The earlier add of 50 gave the starting 50.
        chat("/hyw_recruitment reputation Player set 1500", "Recruitment reputation of Player: 50 -> 1500.");
        // Adding 100 at 1500 leaves 1500, so 1500 is at the cap.
        chat("/hyw_recruitment reputation Player add 100", "Recruitment reputation of Player: 1500 -> 1500.");
        chat("/hyw_recruitment tags Player", "Recruitment unlocks of Player (1): desert_raider");
    }
}
