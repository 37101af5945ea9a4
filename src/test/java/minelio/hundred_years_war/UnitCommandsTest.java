package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /hyw summon, unit orders by command, idle_facing and owner. The player aims with
 * "use x y z" (the client turns to the clicked block). A bandit assigned to England is the enemy:
 * first under the player's control (England at CONTROL) to walk it 40 blocks out, then hostile
 * (England at HOSTILE), beyond the spear man's own target range, so only the order makes him fight.
 * A second start on the same world folder finds the spear man again, with his owner and pike.
 */
class UnitCommandsTest {
    static final String SPEAR = "@e[type=hundred_years_war:english_spear_man]";
    static final String BANDIT = "@e[type=hundred_years_war:bandit_soldier]";
    static StartRun run;
    static StartRun restart;

    @BeforeAll
    static void start() throws Throwable {
        run = StartRun.start(
                "slot 9", "tick 5", // an empty hand, and the player has landed on the floor
                "/hyw summon english_spear_man 2 1 Player default",
                "/hyw summon nothing_here",
                "/hyw summon english_archer 1 0 Player bogus",
                "/hyw summon bandit_soldier",
                "/hyw strategy " + BANDIT + " cease_fire",
                "/hyw diplomacy assign " + BANDIT + " england",
                "/hyw form_move " + BANDIT + " false tight",
                "/hyw diplomacy set england Player 1000",
                "use 0 -61 40",
                "/hyw move " + BANDIT + " false",
                "tick 300",
                "/hyw strategy @e[type=hundred_years_war:bandit_soldier,distance=35..] cease_fire",
                "use 0 -61 40",
                "/hyw idle_facing 180",
                "/hyw diplomacy set england Player -1000",
                "use 0 -61 40",
                "/hyw attack_target " + SPEAR,
                "tick 400",
                "/hyw strategy " + BANDIT + " default",
                "use 0 -61 20",
                "/hyw form_move " + SPEAR + " false line",
                "tick 200",
                "use 0 -61 30",
                "/hyw owner",
                "/hyw idle_facing clear",
                "/hyw follow " + SPEAR + " @s",
                "tick 200",
                "/hyw strategy @e[type=hundred_years_war:english_spear_man,distance=..6] free_fight",
                "/hyw stop_follow " + SPEAR,
                "/hyw stop_follow @e[type=hundred_years_war:english_spear_man,limit=1]");
        // a second start on the same world folder
        restart = StartRun.startIn(run.world, "use 0 -61 20", "/hyw form_move " + SPEAR + " false line", "tick 200", "use 0 -61 30", "/hyw owner");
    }

    @Test
    void summonAppliesLevelEquipmentAndStrategy() {
        assertEquals(List.of("Successfully summoned english_spear_man (Entity Level: 2) (Strategy: default) (Tier: 1)"),
                run.chatAfter("/hyw summon english_spear_man 2 1 Player default"), run.output);
        assertEquals(List.of("Failed to summon entity"), run.chatAfter("/hyw summon nothing_here"));
        assertEquals(List.of("Unknown attack strategy: bogus"), run.chatAfter("/hyw summon english_archer 1 0 Player bogus"));
    }

    @Test
    void ordersMoveAttackAndFollowOverTicks() {
        assertEquals(List.of("Successfully commanded 1 units to move to position (0, -61, 40)"), run.chatAfter("/hyw move " + BANDIT + " false"), run.output);
        // 300 ticks later the bandit stands 35 or more blocks out
        assertEquals(List.of("Updated attack strategy to cease_fire for 1 entities"),
                run.chatAfter("/hyw strategy @e[type=hundred_years_war:bandit_soldier,distance=35..] cease_fire"));
        assertEquals(List.of("Successfully commanded 1 units to attack target: entity.hundred_years_war.bandit_soldier"), run.chatAfter("/hyw attack_target " + SPEAR));
        // the spear man walked out and killed it
        assertEquals(List.of("No entity was found"), run.chatAfter("/hyw strategy " + BANDIT + " default"));
        assertEquals(List.of("Successfully commanded 1 units to formation move (line) to position (0, -61, 20)"), run.chatAfter("/hyw form_move " + SPEAR + " false line"));
        assertEquals(List.of("Successfully commanded 1 units to follow target"), run.chatAfter("/hyw follow " + SPEAR + " @s"));
        // following, he came back to the player
        assertEquals(List.of("Updated attack strategy to free_fight for 1 entities"),
                run.chatAfter("/hyw strategy @e[type=hundred_years_war:english_spear_man,distance=..6] free_fight"));
        assertEquals(List.of("Successfully commanded 1 units to stop following"), run.chatAfter("/hyw stop_follow " + SPEAR));
    }

    @Test
    void ordersAreRefusedForUnitsThePlayerDoesNotControlOrThatDoNotFollow() {
        assertEquals(List.of("You don't have permission to control entity.hundred_years_war.bandit_soldier", "No valid units could be commanded"),
                run.chatAfter("/hyw form_move " + BANDIT + " false tight"));
        assertEquals(List.of("No units were following a target"), run.chatAfter("/hyw stop_follow @e[type=hundred_years_war:english_spear_man,limit=1]"));
    }

    @Test
    void idleFacingAndOwnerActOnTheLookedAtUnit() {
        assertEquals(List.of("Set idle facing for entity.hundred_years_war.bandit_soldier to yaw 180.0"), run.chatAfter("/hyw idle_facing 180"), run.output);
        // the formation move put the spear man on the line of sight, about 20 blocks out
        String owner = run.output.substring(run.output.indexOf("> /hyw owner\n"));
        assertTrue(owner.startsWith("> /hyw owner\n[chat] Entity: entity.hundred_years_war.english_spear_man\nOwner: Player\nUUID: "), owner);
        assertEquals(List.of("Cleared idle facing for entity.hundred_years_war.english_spear_man"), run.chatAfter("/hyw idle_facing clear"));
    }

    @Test
    void theUnitIsSavedWithTheWorldAndLoadedWithItsOwnerAndEquipmentAtTheNextStart() throws Exception {
        assertEquals(List.of("Successfully commanded 1 units to formation move (line) to position (0, -61, 20)"), restart.chatAfter("/hyw form_move " + SPEAR + " false line"), restart.output);
        assertTrue(restart.output.contains("> /hyw owner\n[chat] Entity: entity.hundred_years_war.english_spear_man\nOwner: Player\n"), restart.output);
        ListTag entities = NbtIo.readCompressed(run.world.resolve("entities.dat"), NbtAccounter.unlimitedHeap()).getList("Entities", Tag.TAG_COMPOUND);
        CompoundTag spear = (CompoundTag) entities.stream().filter(e -> ((CompoundTag) e).getString("id").equals("hundred_years_war:english_spear_man")).findFirst().orElseThrow();
        assertEquals("hundred_years_war:iron_pike", spear.getList("HandItems", Tag.TAG_COMPOUND).getCompound(0).getString("id"), spear.toString());
    }
}
