package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Workers and workstations: each station is placed from its item, filled through its menu or
 * set from its screen, a worker is summoned from its scroll, and after the ticks the station's
 * menu shows the work done (the breeder's calf is counted among the cows saved with the world).
 */
class WorkersTest {
    static StartRun run;
    static StartRun fields;

    @BeforeAll
    static void start() throws Throwable {
        run = StartRun.startClient(
                "tick 20",
                // lumber: two logs in the default range, one five rows out that the range screen reaches
                "/give @s hundred_years_war:lumber_workstation", "slot 2", "use 0 -61 4",
                "/give @s minecraft:oak_log 3", "use 1 -61 6", "use 1 -60 6", "use 1 -61 9",
                "client network.ClientPacketHandler.sendLumberWorkstationRangePacket 0,-60,4 3 3 6 true",
                // mining: a log in the dug area
                "/give @s hundred_years_war:mining_workstation", "use 0 -61 -4",
                "/give @s minecraft:oak_log", "use 0 -61 -6",
                // farming: seeds shift-clicked into the store
                "/give @s hundred_years_war:farming_workstation", "use -4 -61 0",
                "/give @s minecraft:wheat_seeds 20", "use -4 -60 0", "shift-click 55",
                // crafting: logs into the store, a one-log recipe of four sticks
                "/give @s hundred_years_war:crafting_workstation", "use 4 -61 0",
                "/give @s minecraft:oak_log 2", "use 4 -60 0",
                "client network.ClientPacketHandler.sendOpenCraftingInventory 4,-60,0", "shift-click 55",
                "client network.ClientPacketHandler.sendCraftingRecipeUpdate 4,-60,0 minecraft:oak_log|-|-|-|-|-|-|-|- minecraft:stick*4",
                // fishing and breeding stations with their range screens; wheat in the breeding store and two cows in the pen
                "/give @s hundred_years_war:fishing_workstation", "use -2 -61 3",
                "client network.ClientPacketHandler.sendFishingWorkstationRangePacket -2,-60,3 4 4 5 -3 true",
                "/give @s hundred_years_war:breeding_workstation", "use 3 -61 -3",
                "client network.ClientPacketHandler.sendBreedingWorkstationRangePacket 3,-60,-3 4 4 8 true 20",
                "/give @s minecraft:wheat 4", "use 3 -60 -3", "shift-click 55",
                "/summon minecraft:cow 5.5 -60 -4.5", "/summon minecraft:cow 6.5 -60 -5.5",
                // transport: an order bound to the station with the fishing station as its route, logs in the store
                "/give @s hundred_years_war:transport_workstation", "use -3 -61 -3",
                "/give @s hundred_years_war:transport_order", "sneak on", "use -3 -60 -3", "use -2 -60 3", "sneak off",
                "/give @s minecraft:oak_log 3", "slot 3", "use -3 -60 -3", "shift-click 56",
                "/give @s hundred_years_war:scroll_lumberjack", "use 1 -61 0",
                "/give @s hundred_years_war:scroll_miner", "use 1 -61 0",
                "/give @s hundred_years_war:scroll_farmer", "use 1 -61 0",
                "/give @s hundred_years_war:scroll_crafter", "use 1 -61 0",
                "/give @s hundred_years_war:scroll_porter", "use 1 -61 0",
                "/give @s hundred_years_war:scroll_breeder", "use 1 -61 0",
                "tick 600",
                "use 0 -60 4", "use 0 -60 -4", "use -4 -60 0",
                "client network.ClientPacketHandler.sendOpenCraftingInventory 4,-60,0",
                "use -2 -60 3", "use 3 -60 -3");
        // a second world: a farm whose crops ripen on random ticks (sped up) and a pond of nine water
        // sources in front of a fishing station, worked for longer
        List<String> input = new ArrayList<>(List.of("tick 20", "/gamerule randomTickSpeed 200",
                "/give @s hundred_years_war:farming_workstation", "slot 2", "use -4 -61 0",
                "/give @s minecraft:wheat_seeds 20", "use -4 -60 0", "shift-click 55",
                "/give @s hundred_years_war:fishing_workstation", "use -2 -61 3",
                "client network.ClientPacketHandler.sendFishingWorkstationRangePacket -2,-60,3 4 4 5 -3 true"));
        for (int x = -3; x <= -1; x++) for (int z = 5; z <= 7; z++) input.add("/setblock " + x + " -61 " + z + " minecraft:water");
        input.addAll(List.of("/give @s hundred_years_war:scroll_farmer", "use 1 -61 0", "/give @s hundred_years_war:scroll_fisher", "use 1 -61 0",
                "tick 1500", "use -4 -60 0", "use -2 -60 3"));
        fields = StartRun.startClient(input.toArray(String[]::new));
    }

    /** What was printed after the last time the line was typed, up to the next input line. */
    static String last(String line) {
        int from = run.output.lastIndexOf("> " + line + "\n");
        assertTrue(from >= 0, "input not echoed: " + line);
        int next = run.output.indexOf("\n> ", from + 1);
        return run.output.substring(from, next < 0 ? run.output.length() : next);
    }

    @Test
    void lumberjackFellsTheLogsInTheRangeSetOnTheScreen() {
        assertTrue(last("use 0 -60 4").contains("[menu] hundred_years_war:lumber_workstation hundred_years_war.lumber_workstation: 3 minecraft:oak_log"), run.output);
    }

    @Test
    void minerDigsTheBlocksInFrontOfItsStation() {
        assertTrue(last("use 0 -60 -4").contains("hundred_years_war:mining_workstation hundred_years_war.mining_workstation: 1 minecraft:oak_log"), run.output);
    }

    @Test
    void farmerPlantsTheSeedsOfItsStore() {
        assertTrue(run.output.contains("> shift-click 55\n[start] shift-click: slot 55 holds 0 air"), "the seeds did not reach the store: " + run.output);
        assertTrue(last("use -4 -60 0").contains("[menu] hundred_years_war:farming_workstation"), run.output);
        Matcher seeds = Pattern.compile("(\\d+) minecraft:wheat_seeds").matcher(last("use -4 -60 0"));
        assertTrue(!seeds.find() || Integer.parseInt(seeds.group(1)) < 20, "no seed was planted: " + run.output);
    }

    @Test
    void craftsmanCraftsTheRecipeSetOnTheScreen() {
        assertTrue(last("client network.ClientPacketHandler.sendOpenCraftingInventory 4,-60,0").contains("crafting_workstation_inventory block.hundred_years_war.crafting_workstation: 8 minecraft:stick"), run.output);
    }

    @Test
    void porterCarriesTheStoreAlongTheOrdersRoute() {
        assertTrue(run.chatAfter("use -2 -60 3").contains("message.hundred_years_war.transport_order.route_added[-2, -60, 3]"), run.output);
        assertTrue(last("use -2 -60 3").contains("[menu] hundred_years_war:fishing_workstation hundred_years_war.fishing_workstation: 3 minecraft:oak_log"), run.output);
    }

    @Test
    void farmerHarvestsTheWheatThatRipenedOnRandomTicks() {
        assertTrue(Pattern.compile("farming_workstation: .*\\d+ minecraft:wheat(,|$)", Pattern.MULTILINE).matcher(fields.output).find(), fields.output);
    }

    @Test
    void fisherCatchesFishInThePondInFrontOfItsStation() {
        assertTrue(Pattern.compile("fishing_workstation: .*minecraft:(cod|salmon|pufferfish|tropical_fish)").matcher(fields.output).find(), fields.output);
    }

    @Test
    void breederFeedsTwoCowsThatHaveACalf() throws Exception {
        ListTag entities = NbtIo.readCompressed(run.world.resolve("entities.dat"), NbtAccounter.unlimitedHeap()).getList("Entities", Tag.TAG_COMPOUND);
        List<Integer> ages = entities.stream().map(e -> (CompoundTag) e).filter(e -> e.getString("id").equals("minecraft:cow")).map(e -> e.getInt("Age")).sorted().toList();
        assertEquals(3, ages.size(), ages.toString());
        assertTrue(ages.get(0) < 0 && ages.get(1) > 0 && ages.get(2) > 0, ages.toString()); // a calf growing up, two parents waiting to breed again
        assertTrue(last("use 3 -60 -3").contains("breeding_workstation: 2 minecraft:wheat"), run.output); // two of the four fed
    }
}
