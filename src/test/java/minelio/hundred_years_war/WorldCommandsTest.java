/*
 * Runs the game with its client once, before all tests, on a fixed script of commands,
 * building-tool packets, reads of client state, a walk and waits. The tests then only search what
 * that run printed, sent to chat or saved in the world folder. The helpers held and chatAfter pick
 * the printed value or the chat of the n-th typing of a line, which matters where the script types
 * a line twice. Script order carries meaning: the template is saved before it is located or
 * placed, the hidden-chunk bounds are read before and after the walk, and the clear comes before
 * the last stats. The main config is removed before the start and put back after all tests.
 */
package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /hyw_ai, /hyw_debug, /hyw_path, /hyw_road debug nodes; /hyw_structure; natural structures near the
 * player, their materialization and the hidden-chunk walls synced to the client; roads.
 * One run with the client: a template is captured with the building tool, located, placed twice with roads, and
 * generated around the player after a walk.
 */
class WorldCommandsTest {
    /**
     * Typed twice in the script, before and after the walk, so held(BOUNDS, 0) and held(BOUNDS, 1)
     * give the client's walls at the spawn and after walking.
     */
    static final String BOUNDS = "client $render.HiddenChunkClientState.getInstance.boundsByDimension";
    /**
     * Deleted after all tests; it is the file named after the template the script saves as
     * world_test_hut.
     */
    static final Path TEMPLATE = Path.of("config/hundredyearswar/templates/world_test_hut.hywt");
    /**
     * Read back in aiDebugAndPathSwitchesAnswer to check that the disperse switch reached the
     * file.
     */
    static final Path MAIN_CONFIG = Path.of("config/hundredyearswar/hyw_main.json5");
    static String mainConfig; // the config file as it was before the run, put back afterwards
    static StartRun run;

    /**
     * The script runs once and every test reads the same run, so what a test sees depends on the
     * order of the script, not on the order in which the tests run.
     */
    @BeforeAll
    static void start() throws Throwable {
        // The start writes the config anew with its defaults, so only the commands' save can change it.
        mainConfig = Files.exists(MAIN_CONFIG) ? Files.readString(MAIN_CONFIG) : null;
        // Removed so that any disperseMoveTargets value found in the file later was written during
        // this run.
        Files.deleteIfExists(MAIN_CONFIG);
        // The debug group switch is typed twice, first while the group manager is off and again
        // after it is turned on, so the tests read its two answers with chatAfter n 0 and n 1. The
        // walk lies between the two BOUNDS reads, and 600 ticks pass after it before the second
        // read.
        run = StartRun.startClient(
                "/hyw_ai disabled true", "/hyw_ai disabled toggle",
                "/hyw_debug road true", "/hyw_debug no_such_flag true", "/hyw_debug list",
                "/hyw_path march_width 3", "/hyw_path group disperse false", "/hyw_path group enable false", "/hyw_path debug group true",
                "/hyw_path group enable true", "/hyw_path debug group true", "/hyw_road debug nodes true",
                "/hyw_structure debug timings on", "/hyw_structure debug timings status",
                "/hyw_structure debug attempts on", "/hyw_structure debug attempts status", "/hyw_structure debug export",
                // a small log hut at the spawn, captured with the building tool
                "/give @s minecraft:oak_log 64", "/give @s hundred_years_war:building_tool",
                "slot 2", "use 3 -61 3", "use 4 -61 3", "use 3 -60 3", "slot 3",
                "packet BuildingToolActionPacket SET_FIRST_POS 2,-61,2 null",
                "packet BuildingToolActionPacket SET_SECOND_POS 6,-57,6 null",
                "packet BuildingToolActionPacket SET_ENTRANCE_POS 4,-60,2 null",
                "packet BuildingToolActionPacket SAVE_BUILDING null world_test_hut|{\"enableGeneration\":true,\"generationWeight\":5}",
                "tick 20",
                "/hyw_structure locate no_such_template", "/hyw_structure locate world_test_hut", "tick 100",
                "packet BuildingToolActionPacket PLACE_BUILDING 20,-60,20 world_test_hut|0", "tick 100",
                "packet BuildingToolActionPacket PLACE_BUILDING 60,-60,40 world_test_hut|0", "tick 200",
                "client $render.RoadDebugRenderer.nodes",
                BOUNDS, "walk 240 -60 -90", "tick 600", BOUNDS,
                "/hyw_structure stats", "/hyw_structure regions", "/hyw_structure sim list",
                "/hyw_structure group reload", "/hyw_structure hidden_chunks clear", "/hyw_structure stats");
    }

    @AfterAll
    static void forgetTemplateAndSwitches() throws Exception {
        Files.deleteIfExists(TEMPLATE); // natural generation of other runs should not pick the test hut
        // Null means no config existed before the run, so the one written during it is removed
        // rather than kept.
        if (mainConfig == null) Files.deleteIfExists(MAIN_CONFIG);
        else Files.writeString(MAIN_CONFIG, mainConfig);
    }

    /** The value the launcher printed for the (n+1)-th input line "client $..." equal to line. */
    static String held(String line, int n) {
        // Pattern.quote keeps the $ and the dots of the line literal; the group takes the rest of
        // that printed line, since the dot stops at a line break.
        Matcher m = Pattern.compile(Pattern.quote("[start] " + line + " = ") + "(.*)").matcher(run.output);
        // Each find resumes after the previous match, so after n+1 finds the group holds the
        // (n+1)-th printing; fewer printings fail the assert.
        for (int i = 0; i <= n; i++) assertTrue(m.find(), line + " not printed\n" + run.output);
        return m.group(1);
    }

    /** The chat after the (n+1)-th input line equal to line. */
    static List<String> chatAfter(String line, int n) {
        int from = -1;
        // Each search starts just past the previous echo, the first at index 0 because from starts
        // at -1.
        for (int i = 0; i <= n; i++) from = run.output.indexOf("> " + line + "\n", from + 1);
        assertTrue(from >= 0, "input not echoed: " + line);
        // The slice ends at the next echoed input, or at the end of the output when this was the
        // last line typed.
        int next = run.output.indexOf("\n> ", from + 1);
        // Only lines that start with [chat] are kept, with that seven-character prefix cut off.
        return run.output.substring(from, next < 0 ? run.output.length() : next).lines()
                .filter(l -> l.startsWith("[chat] ")).map(l -> l.substring(7)).toList();
    }

    @Test
    void aiDebugAndPathSwitchesAnswer() throws Exception {
        assertEquals(List.of("command.hundred_years_war.ai.disabled"), run.chatAfter("/hyw_ai disabled true"));
        // Toggle after true flips the switch back, so the second answer is enabled.
        assertEquals(List.of("command.hundred_years_war.ai.enabled"), run.chatAfter("/hyw_ai disabled toggle"));
        assertEquals(List.of("command.hundred_years_war.debug.changed[road, action.hundred_years_war.state.on]"), run.chatAfter("/hyw_debug road true"));
        assertTrue(run.chatAfter("/hyw_debug list").contains("road = true"));
        // The width typed as 3 comes back as 3.0 in the message.
        assertEquals(List.of("command.hundred_years_war.march_width[3.0]"), run.chatAfter("/hyw_path march_width 3"));
        // n 1 is the second typing, made after /hyw_path group enable true, so this time the debug
        // switch is accepted.
        assertEquals(List.of("command.hundred_years_war.group_path.debug.enabled"), chatAfter("/hyw_path debug group true", 1));
        assertEquals(List.of("command.hundred_years_war.group_path.disperse.disabled"), run.chatAfter("/hyw_path group disperse false"));
        // Read from disk after the whole run, so the switch must have been written to the file,
        // not only set in memory.
        assertTrue(Files.readString(MAIN_CONFIG).contains("\"disperseMoveTargets\": false"), "the disperse switch is not saved");
        assertEquals(List.of("command.hundred_years_war.road.debug_nodes.enabled"), run.chatAfter("/hyw_road debug nodes true"));
    }

    @Test
    void unknownNamesAndDisabledManagerAreRefused() {
        assertEquals(List.of("command.hundred_years_war.debug.unknown[no_such_flag]"), run.chatAfter("/hyw_debug no_such_flag true"));
        assertEquals(List.of("command.hundred_years_war.group_path.manager.disabled"), run.chatAfter("/hyw_path group enable false"));
        // n 0 is the first typing, made while the group manager was switched off by the line
        // before it.
        assertEquals(List.of("command.hundred_years_war.group_path.debug.manager_disabled"), chatAfter("/hyw_path debug group true", 0));
        assertEquals(List.of("command.hundred_years_war.structure.locate.unknown_template[no_such_template]"), run.chatAfter("/hyw_structure locate no_such_template"));
    }

    @Test
    void structureCommandsLocateReportAndClear() throws Exception {
        assertEquals(List.of("command.hundred_years_war.structure.locate.started[world_test_hut]"), run.chatAfter("/hyw_structure locate world_test_hut"));
        // (?s) lets .* span lines; x and z may be any integers, negative included, while y must be
        // -61, the lowest level of the capture box.
        assertTrue(run.output.matches("(?s).*\\[chat\\] command\\.hundred_years_war\\.structure\\.locate\\.found\\[world_test_hut, -?\\d+, -61, -?\\d+\\].*"), run.output);
        assertEquals(List.of("command.hundred_years_war.structure.timings.status.enabled"), run.chatAfter("/hyw_structure debug timings status"));
        assertEquals(List.of("command.hundred_years_war.structure.attempts.status.enabled"), run.chatAfter("/hyw_structure debug attempts status"));
        String export = run.chatAfter("/hyw_structure debug export").get(0);
        assertTrue(export.startsWith("command.hundred_years_war.structure.debug_export.generated["), export);
        // The export path is taken between the first [ and the message's final character.
        assertTrue(Files.isRegularFile(Path.of(export.substring(export.indexOf('[') + 1, export.length() - 1))), export);
        assertEquals(List.of("command.hundred_years_war.structure.group.reloaded"), run.chatAfter("/hyw_structure group reload"));
        assertTrue(run.chatAfter("/hyw_structure regions").stream().anyMatch(l -> l.startsWith("command.hundred_years_war.structure.regions.entry[")));
        // [1-9]\d* demands a first count of at least one, so cleared[12, 0, 3] passes and
        // cleared[0, 0, 3] fails.
        assertTrue(run.chatAfter("/hyw_structure hidden_chunks clear").get(0).matches("command\\.hundred_years_war\\.structure\\.hidden_chunks\\.cleared\\[[1-9]\\d*, \\d+, \\d+\\]"));
        // Starting at the clear skips the earlier stats, so the active_regions check applies only
        // to the stats typed last.
        String after = run.output.substring(run.output.indexOf("> /hyw_structure hidden_chunks clear"));
        assertTrue(after.contains("command.hundred_years_war.structure.stats.active_regions[0]"), after);
    }

    @Test
    void structuresMaterializeNearThePlayerAndTheClientGetsTheWalls() {
        List<String> sims = run.chatAfter("/hyw_structure sim list");
        assertTrue(sims.stream().anyMatch(l -> l.matches(".*world_test_hut, PROBE_PASSED, MATERIALIZED, 1\\.00\\]")), String.join("\n", sims));
        // Only the first position_states message is read; its second count must be positive.
        Matcher states = Pattern.compile("stats\\.position_states\\[(\\d+), (\\d+), (\\d+)\\]").matcher(String.join("\n", run.chatAfter("/hyw_structure stats")));
        assertTrue(states.find());
        assertTrue(Integer.parseInt(states.group(2)) > 0, "no completed position slot");
        String before = held(BOUNDS, 0);
        String walked = held(BOUNDS, 1);
        assertTrue(before.contains("minecraft:overworld]=ChunkVisibilityBounds["), before);
        // Equal strings would mean the client's walls stayed where they were at the spawn.
        assertNotEquals(before, walked, "the hidden-chunk walls did not follow the player");
        assertTrue(Files.isRegularFile(run.world.resolve("data/hundred_years_war_placed_buildings.dat")));
        assertTrue(Files.isRegularFile(run.world.resolve("data/hundred_years_war_generation_regions.dat")));
    }

    @Test
    void placedBuildingsAreJoinedByRoads() throws Exception {
        String nodes = held("client $render.RoadDebugRenderer.nodes", 0); // the road debug overlay's nodes, synced to the client
        // Each building placed at y -60 shows a node one block higher, at y -59, with the same x
        // and z.
        assertTrue(nodes.contains("BlockPos{x=20, y=-59, z=20}") && nodes.contains("BlockPos{x=60, y=-59, z=40}"), nodes);
        // The road network's saved fields sit under the data compound of the compressed file.
        CompoundTag roads = NbtIo.readCompressed(run.world.resolve("data/hundred_years_war_road_network.dat"), NbtAccounter.unlimitedHeap()).getCompound("data");
        assertTrue(roads.getList("roadBlocks", Tag.TAG_COMPOUND).size() > 0, "no road block placed");
        // At least five segments are required; on failure the message lists them.
        assertTrue(roads.getList("segments", Tag.TAG_COMPOUND).size() >= 5, "the two buildings' anchors are not joined: " + roads.getList("segments", Tag.TAG_COMPOUND));
    }
}
