/*
 * Runs one scripted client session before any test, then checks what it printed. The script places
 * supply points, spawn points, recruitment orders, a staff, scroll summons and a warehouse, and
 * sends the packets their screens would send. Each test reads only the shared run: its output, its
 * chat, or the world's saved supply.dat. Most checks go through after(line, n), which picks the
 * n-th echo of a repeated input line. Reordering, adding or removing a repeated script line
 * therefore shifts which echo a test reads.
 */
package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Supply, spawn points, recruitment, creative settings and the warehouse, played
 * through the blocks, items and the packets their screens send, in one world.
 */
class EconomyTest {
    /**
     * Sent three times: before the bread is converted, after it, and after the 1100-tick upkeep
     * wait. Tests tell them apart with after(OPEN_SUPPLY, 1), 2 and 3.
     */
    static final String OPEN_SUPPLY = "client network.ClientPacketHandler.sendOpenPlayerSupplyPacket";
    /**
     * Read twice, once before and once after the second creative settings update. after(HINT, 1)
     * and after(HINT, 2) depend on that order.
     */
    static final String HINT = "client $utils.EquipmentReplacementClientHelper.cachedRecallHintResult";
    /** The server's bandit archer (a value the client does not hold). */
    static final String SERVER_ARCHER = StartRun.serverEntity("@e[type=hundred_years_war:bandit_archer]");
    /** Bob's archer, whose owner's store is empty (a value the client does not hold). */
    static final String BOBS_ARCHER = StartRun.serverEntity("@e[type=hundred_years_war:archer]");
    /** The spawn point screen's horizontal range box. */
    static final String SPAWN_RANGE = "client $net.minecraft.client.Minecraft.getInstance.screen.scrollableWidgets.12.widget.getValue";
    /**
     * The name-based UUID of "OfflinePlayer:Player", matched against the bandit archer's owner and
     * the Id of a supply source in supply.dat.
     */
    static final String PLAYER = java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    /**
     * Set once by start() and only read by the tests, so the tests can run in any order.
     */
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        // Several tests count echoes of repeated lines: OPEN_SUPPLY, "use 3 -60 0", "use -3 -60
        // 0", "use", HINT, "inventory", the flag cancel line and "tick 5". A new copy of any of
        // them before an existing one changes the n those tests need. "use 3 -61 0" and "use -3
        // -61 0" place blocks on the ground, and the -60 lines then open them.
        run = StartRun.startClient(
                "tick 20",
                // food converted into the player's store, a supply point, transfers, range, upkeep
                "/give @s minecraft:bread 10", OPEN_SUPPLY, "shift-click 37",
                "client network.ClientPacketHandler.sendPlayerSupplyConvertPacket", OPEN_SUPPLY,
                "/give @s hundred_years_war:supply_point", "slot 2", "use 3 -61 0", "use 3 -60 0",
                "client network.ClientPacketHandler.sendSupplyTransferPacket 3,-60,0 30 true",
                "client network.ClientPacketHandler.sendSupplyTransferPacket 3,-60,0 10 false",
                "/give @s minecraft:bread 4", "use 3 -60 0", "shift-click 37", "tick 100",
                "/give @s hundred_years_war:scroll_lumberjack", "use 1 -61 -1",
                "login Bob", "/give Bob hundred_years_war:scroll_archer", "as Bob slot 2", "as Bob use -2 -61 -3",
                "client network.ClientPacketHandler.sendSupplyRangeConfigPacket 3,-60,0 1 true",
                "tick 1100", OPEN_SUPPLY, "use 3 -60 0", "client " + BOBS_ARCHER + ".getArmorValue", "client " + BOBS_ARCHER + ".getHealth",
                // a spawn point set from its screen, its settings saved and restored
                "/give @s hundred_years_war:spawn_point", "use -3 -61 0", "use -3 -60 0",
                "client network.ClientPacketHandler.sendSpawnPointConfig -3,-60,0 [32,0,3,2,2,3,5,10,0,5,false,false,false,false,false,true,0,0,0,[[\"hundred_years_war:fisher\",1,1,0,false,\"cease_fire\"]]]",
                "client network.ClientPacketHandler.sendSpawnPointConfigCommand -3,-60,0 SAVE_DEFAULTS",
                "tick 200", "/hyw strategy @e[type=hundred_years_war:fisher] cease_fire",
                "client network.ClientPacketHandler.sendSpawnPointConfigCommand -3,-60,0 RESTORE_DEFAULTS",
                "tick 200", "/hyw strategy @e[type=hundred_years_war:fisher] free_fight",
                "client network.ClientPacketHandler.sendSpawnPointConfig -3,-60,0 [0,0,3,2,2,10,5,10,0,5,false,false,false,false,false,true,0,0,0,[[\"hundred_years_war:fisher\",1,1,0,false,\"cease_fire\"]]]",
                "tick 200", "/hyw strategy @e[type=hundred_years_war:fisher] free_roam",
                // a survival order without experience, mementos, creative orders, the war flag
                "client network.ClientPacketHandler.sendRecruitmentOrder [[\"worker\",\"porter\",1,1]]",
                "/give @s hundred_years_war:memento_desert_raider 2", "use", "use",
                "/gamemode creative",
                "client network.ClientPacketHandler.sendRecruitmentOrder [[\"worker\",\"porter\",1,2]]",
                "use @e[type=hundred_years_war:recruitment_flag]",
                "client network.ClientPacketHandler.sendRecruitmentFlagCancel $net.minecraft.client.Minecraft.getInstance.screen.packet.getOrderId",
                "client network.ClientPacketHandler.sendRecruitmentOrder [[\"worker\",\"craftsman\",1,1]]",
                "tick 120",
                "/hyw strategy @e[type=hundred_years_war:craftsman] cease_fire",
                "/hyw strategy @e[type=hundred_years_war:porter] cease_fire",
                "use @e[type=hundred_years_war:recruitment_flag,limit=1]",
                // the staff opens the scroll summon screen; creative settings, summon config, recall hints
                "/give @s hundred_years_war:conquerors_staff", "slot 3", "use",
                "client $net.minecraft.client.Minecraft.getInstance.screen",
                "client network.ClientPacketHandler.sendCreativeSettingsUpdate false false",
                "/give @s hundred_years_war:scroll_bandit_soldier", "slot 4", "use 1 -61 1",
                "client network.ClientPacketHandler.sendScrollRecallHintRequest @e[type=hundred_years_war:bandit_soldier]", HINT,
                "client network.ClientPacketHandler.sendCreativeSettingsUpdate false true",
                "client network.ClientPacketHandler.sendScrollRecallHintRequest @e[type=hundred_years_war:bandit_soldier,limit=1]", HINT,
                "client network.ClientPacketHandler.sendScrollSummonConfigUpdate [\"@s\",3,true,\"CEASE_FIRE\"]",
                "/give @s hundred_years_war:scroll_bandit_archer", "slot 5", "use 2 -61 0",
                "tick 1", "client $@e[type=hundred_years_war:bandit_archer].getOwnerUUID",
                "client $@e[type=hundred_years_war:bandit_archer].getLevel",
                "client " + SERVER_ARCHER + ".commandHold",
                // a warehouse control with one storage block in range
                "/give @s hundred_years_war:warehouse_control", "slot 6", "use 0 -61 3",
                "/give @s hundred_years_war:warehouse_storage", "slot 7", "use 0 -61 5",
                "/give @s minecraft:oak_log 640", "use 0 -60 3",
                "client network.ClientPacketHandler.sendWarehouseItemDeposit 0,-60,3", "inventory",
                "client network.ClientPacketHandler.sendWarehouseItemRequest 0,-60,3 minecraft:oak_log false true", "inventory",
                "client network.ClientPacketHandler.sendWarehouseSortChange 0,-60,3 true false",
                "client network.ClientPacketHandler.sendWarehouseRangeUpdate 0,-60,3 3 3 1 -3 true",
                "client network.ClientPacketHandler.sendWarehouseItemRequest 0,-60,3 minecraft:oak_log true false", "inventory",
                // recruitment again: an order of twelve whose first recruits have arrived, cancelled at its flag
                "client network.ClientPacketHandler.sendRecruitmentOrder [[\"worker\",\"porter\",1,12]]",
                "tick 101", "use @e[type=hundred_years_war:recruitment_flag]",
                "client network.ClientPacketHandler.sendRecruitmentFlagCancel $net.minecraft.client.Minecraft.getInstance.screen.packet.getOrderId",
                "tick 5",
                // the spawn point's horizontal range typed as 30, the distance box clicked, then the pause box rebuilds the screen
                "key ESCAPE", "use -3 -60 0", "tick 2", "mouse 570 340 left", "key LEFT", "key BACKSPACE", "mouse 570 296 left",
                "mouse 192 180 left", "tick 2", "key ESCAPE", "use -3 -60 0", "tick 2", SPAWN_RANGE);
    }

    /** What was printed after the n-th time (from 1) the line was typed, up to the next input line. */
    static String after(String line, int n) {
        // Starting at -1 makes the first search begin at index 0. Each further search starts one
        // past the previous echo, so a loop of n finds the n-th echo.
        int from = -1;
        for (int i = 0; i < n; i++) {
            // Including "\n" in the match means "use" matches only a bare "use" line, never "use 3
            // -60 0" or "use @e[...]".
            from = run.output.indexOf("> " + line + "\n", from + 1);
            // Fails the calling test, rather than returning text from the wrong place, when the
            // line was echoed fewer than n times.
            assertTrue(from >= 0, "input not echoed " + n + " times: " + line);
        }
        // The slice ends at the next echoed input line, or at the end of the output if there is
        // none. It starts with the echo itself, so a check can also match text inside the input
        // line.
        int next = run.output.indexOf("\n> ", from + 1);
        return run.output.substring(from, next < 0 ? run.output.length() : next);
    }

    @Test
    void playerSupplyConvertsFoodAndTradesWithASupplyPoint() {
        // The first opening comes before any conversion, so the store's first value is 0.
        assertTrue(after(OPEN_SUPPLY, 1).contains("[menu] hundred_years_war:player_supply screen.hundred_years_war.player_supply data=0,2000,0,0,0"), run.output);
        assertTrue(after(OPEN_SUPPLY, 2).contains("data=50,2000,0,0,0"), run.output); // ten bread of 5 nutrition
        // The first "use 3 -60 0" opens the supply point right after "use 3 -61 0" placed it.
        assertTrue(after("use 3 -60 0", 1).contains("[menu] hundred_years_war:supply_point hundred_years_war.supply_point data=0,10000"), run.output);
        assertTrue(after("use 3 -60 0", 2).contains("data=20,10000"), run.output); // 30 deposited, 10 withdrawn
        // Four bread of 5 nutrition add 20 to the 20 already there, giving 40.
        assertTrue(after("use 3 -60 0", 3).contains("data=40,10000"), run.output); // and four bread eaten by the point
    }

    @Test
    void unitOutsideTheNarrowedPointRangeLivesOnThePlayersSupply() throws Exception {
        // one unit linked to the player, eating 1.0 a day; one upkeep charge (1200 of 24000 ticks) taken
        assertTrue(after(OPEN_SUPPLY, 3).contains("data=30,2000,1,10,0"), run.output);
        // supply.dat is compressed NBT. An unlimited accounter reads it with no size cap.
        CompoundTag saved = NbtIo.readCompressed(run.world.resolve("supply.dat"), NbtAccounter.unlimitedHeap());
        // Stays -1 if no source has the player's Id, so the assertion below fails with -1 rather
        // than throwing.
        double player = -1;
        for (Tag entry : saved.getList("Sources", Tag.TAG_COMPOUND)) {
            if (((CompoundTag) entry).getUUID("Id").toString().equals(PLAYER)) player = ((CompoundTag) entry).getDouble("Value");
        }
        // 50 converted, minus 30 sent to the point, plus 10 taken back, leaves 30. One charge of
        // 1.0 × 1200 / 24000 = 0.05 then leaves 29.95. The 1e-6 delta absorbs double rounding.
        assertEquals(29.95, player, 1e-6, run.output);
    }

    @Test
    void unsuppliedUnitStarvesThroughItsArmour() {
        // Bob's store is empty: his archer takes the upkeep's starvation strike of 1.0, which armour does not lower
        assertTrue(after("client " + BOBS_ARCHER + ".getArmorValue", 1).contains(" = 12"), run.output);
        // The armour is read first so the test records that the archer wore 12 points while the
        // health check ran.
        assertTrue(after("client " + BOBS_ARCHER + ".getHealth", 1).contains(" = 19.0"), run.output);
    }

    @Test
    void spawnPointSpawnsItsSettingsAndRestoresTheSavedOnes() {
        // The first "use -3 -60 0" is the opening right after placement. The two later ones, near
        // the end of the script, reopen the screen for the range box.
        assertTrue(after("use -3 -60 0", 1).contains("[menu] hundred_years_war:spawn_point"), run.output);
        // Each strategy command's reply "for N entities" doubles as a head count of the fishers
        // alive at that moment, 200 ticks after each config change.
        assertTrue(run.chatAfter("/hyw strategy @e[type=hundred_years_war:fisher] cease_fire").contains("Updated attack strategy to cease_fire for 3 entities"), run.output);
        // the restored stock of 3 spawns again up to the cap of 5 alive
        assertTrue(run.chatAfter("/hyw strategy @e[type=hundred_years_war:fisher] free_fight").contains("Updated attack strategy to free_fight for 5 entities"), run.output);
    }

    /**
     * This count follows the third config, sent with a first value of 0 and a stock of 10.
     */
    @Test
    void spawnPointWithoutActivationDistanceKeepsItsCap() {
        // always active with no distance: a stock of 10 spawns none while the cap of 5 is alive
        assertTrue(run.chatAfter("/hyw strategy @e[type=hundred_years_war:fisher] free_roam").contains("Updated attack strategy to free_roam for 5 entities"), run.output);
    }

    @Test
    void recruitmentOrdersArriveOrAreCancelledAtTheirWarFlag() {
        // The first order is sent in survival before the memento lines, and is the only one
        // refused as locked.
        assertEquals("[recruitment.hundred_years_war.locked]", run.chatAfter("client network.ClientPacketHandler.sendRecruitmentOrder [[\"worker\",\"porter\",1,1]]").toString());
        assertTrue(run.chatAfter("client network.ClientPacketHandler.sendRecruitmentOrder [[\"worker\",\"porter\",1,2]]").contains("recruitment.hundred_years_war.order_placed[5]"), run.output);
        // This selector without limit appears twice in the script. Index 1 is the flag of the
        // creative two-porter order.
        assertTrue(after("use @e[type=hundred_years_war:recruitment_flag]", 1).contains("recruitment_flag: CONSUME"), run.output);
        assertTrue(run.chatAfter("client network.ClientPacketHandler.sendRecruitmentFlagCancel $net.minecraft.client.Minecraft.getInstance.screen.packet.getOrderId").contains("recruitment.hundred_years_war.cancelled"), run.output);
        assertTrue(run.chatAfter("tick 120").contains("recruitment.hundred_years_war.arrived"), run.output);
        assertTrue(run.chatAfter("/hyw strategy @e[type=hundred_years_war:craftsman] cease_fire").contains("Updated attack strategy to cease_fire for 1 entities"), run.output);
        // The porter order was cancelled at its flag, so no porter ever arrived, while the
        // craftsman order delivered one craftsman.
        assertTrue(run.chatAfter("/hyw strategy @e[type=hundred_years_war:porter] cease_fire").contains("No entity was found"), run.output);
        // After the craftsman arrived, no flag is left to use. The limit=1 selector keeps this
        // line apart from the earlier flag lines.
        assertTrue(after("use @e[type=hundred_years_war:recruitment_flag,limit=1]", 1).contains("use: no entity"), run.output);
    }

    @Test
    void anOrderWhoseRecruitsAreArrivingIsNoLongerCancelled() {
        String cancel = "client network.ClientPacketHandler.sendRecruitmentFlagCancel $net.minecraft.client.Minecraft.getInstance.screen.packet.getOrderId";
        // The second cancel targets the twelve-porter order 101 ticks after it was placed. It is
        // denied, and the reply is read after the second echo of the same line.
        assertTrue(after(cancel, 2).contains("[chat] recruitment.hundred_years_war.cancel_denied"), run.output);
        // "tick 5" occurs once in the script, so index 1 is the tick right after the denied
        // cancel.
        assertTrue(after("tick 5", 1).contains("[chat] recruitment.hundred_years_war.arrived"), run.output);
    }

    @Test
    void mementoUnlocksOnce() {
        // The first two bare "use" lines use the two mementos. The third bare "use" is the staff
        // and is not checked here.
        assertTrue(after("use", 1).contains("[chat] message.hundred_years_war.memento.unlocked[recruitment.hundred_years_war.unlock.desert_raider]"), run.output);
        assertTrue(after("use", 2).contains("[chat] message.hundred_years_war.memento.already_unlocked"), run.output);
    }

    @Test
    void creativeSettingsDecideScrollSummonsAndRecallHints() {
        // The only bare read of the screen, taken just after the staff was used.
        assertTrue(after("client $net.minecraft.client.Minecraft.getInstance.screen", 1).contains("ScrollSummonConfigScreen"), run.output);
        assertTrue(run.chatAfter("use 1 -61 1").contains("message.hundred_years_war.creative_summon_state[hud.hundred_years_war.creative_summon_relation.hostile]"), run.output);
        assertTrue(after(HINT, 1).contains(" = false"), run.output); // a hostile unit, without control of all units
        // The same request, now with limit=1, answered after the second creative settings update.
        assertTrue(after(HINT, 2).contains(" = true"), run.output);
        assertTrue(run.chatAfter("use 2 -61 0").contains("message.hundred_years_war.creative_summon_state[hud.hundred_years_war.creative_summon_relation.friendly]"), run.output);
        // The bandit archer was summoned while summons were friendly, so its owner is the player's
        // offline UUID.
        assertTrue(after("client $@e[type=hundred_years_war:bandit_archer].getOwnerUUID", 1).contains(" = " + PLAYER), run.output);
        assertTrue(after("client $@e[type=hundred_years_war:bandit_archer].getLevel", 1).contains(" = 3"), run.output);
        assertTrue(after("client " + SERVER_ARCHER + ".commandHold", 1).contains(" = true"), run.output); // the hold order is the server's
    }

    @Test
    void warehouseDepositsWithdrawsAndHonoursItsRange() {
        // 640 oak logs are ten stacks of 64, given just before the control block is opened.
        assertTrue(after("use 0 -60 3", 1).contains("[menu] hundred_years_war:warehouse_control"), run.output);
        String deposited = after("inventory", 1);
        // The last deposited-to slot shown holds 64 logs and nothing is listed from slot 9 on.
        // That shows every stack outside the kept slots went into storage.
        assertTrue(deposited.contains("8=64 minecraft:oak_log") && !deposited.contains(" 9="), run.output); // the main rows went into storage
        // The withdrawal put 32 logs, half a stack, into slot 9.
        assertTrue(after("inventory", 2).contains("9=32 minecraft:oak_log"), run.output); // right click: half a stack back
        String outOfRange = after("inventory", 3);
        // After the range update, a second withdrawal adds nothing. Slot 9 still holds 32 and slot
        // 10 stays empty.
        assertTrue(outOfRange.contains("9=32 minecraft:oak_log") && !outOfRange.contains(" 10="), run.output); // storage no longer in range
    }

    @Test
    void spawnPointScreenKeepsATypedValueOfAnUnfocusedBox() {
        // Read from widget 12 of the spawn point screen after it was closed and opened again. The
        // typed 30 had to survive the focus moving to other boxes and the screen being rebuilt.
        assertTrue(after(SPAWN_RANGE, 1).contains(" = 30.0"), run.output);
    }
}
