/*
 * Writes what natural structure generation knows about the area around one player to a JSON file,
 * for "/hyw_structure debug export". Covered within 16 chunks of the player: the grid slots of the
 * position registry, the active generation regions, the simulated buildings, the chunks hidden by
 * chunk visibility and the player's visible rectangle. The file goes to
 * <world>/debug/hyw_structure/<player>-<time>.json and its path is returned; I/O failures are
 * thrown to the command, which reports them.
 */
package minelio.hundred_years_war.main.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityBounds;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.generation.StructurePositionGenerationRecord;
import minelio.hundred_years_war.main.generation.StructurePositionGenerationRegistry;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * exportForPlayer builds one JSON tree in memory from the position registry, the region manager,
 * the simulated building registry and the chunk visibility manager of the player's level, and
 * writes it with a single call at the end. The three record sources are filtered with near around
 * the player's chunk, and hidden chunks with the same square in chunk coordinates. Nothing is kept
 * between calls: each export reads the current state of those stores.
 */
public final class StructureDebugExportService {
    /** Chebyshev radius in chunks around the player. */
    private static final int RADIUS_CHUNKS = 16;
    /**
     * With HTML escaping off, characters such as "<", ">" and "=" in ids are written as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Second resolution: two exports by the same player in the same second get the same name, and
     * the later file replaces the earlier.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private StructureDebugExportService() {
    }

    public static Path exportForPlayer(ServerPlayer player) throws IOException {
        ServerLevel level = player.serverLevel();
        ChunkPos center = player.chunkPosition();
        JsonObject root = new JsonObject();
        root.addProperty("player", player.getName().getString());
        root.addProperty("dimension", level.dimension().location().toString());
        root.add("position", pos(player.blockPosition()));
        root.addProperty("chunkX", center.x);
        root.addProperty("chunkZ", center.z);
        root.addProperty("radiusChunks", RADIUS_CHUNKS);
        root.addProperty("gameTime", level.getGameTime());

        JsonArray slots = new JsonArray();
        for (StructurePositionGenerationRecord record : StructurePositionGenerationRegistry.get(level).getAllRecords()) {
            // Slots without a position are skipped, which also guarantees record.position() is
            // non-null when the template is read below.
            BlockPos pos = record.position() == null ? null : record.position().getPosition();
            if (pos == null || !near(center, pos)) continue;
            JsonObject slot = new JsonObject();
            slot.addProperty("gridKey", record.gridKey());
            slot.addProperty("template", record.position().getTemplateId());
            slot.add("position", pos(pos));
            // String.valueOf writes an absent state or id as the text "null" instead of dropping
            // the field.
            slot.addProperty("state", String.valueOf(record.state()));
            slot.addProperty("failureReason", record.failureReason());
            slot.addProperty("simulationBuildingId", String.valueOf(record.simulationBuildingId()));
            slot.addProperty("regionId", String.valueOf(record.regionId()));
            slot.addProperty("realBuildingId", String.valueOf(record.realBuildingId()));
            slot.addProperty("activeWorldTaskId", String.valueOf(record.activeWorldTaskId()));
            // Only the count of related chunks is exported, not the chunks themselves.
            slot.addProperty("relatedChunks", record.relatedChunks().size());
            slot.addProperty("createdAt", record.createdAt());
            slot.addProperty("updatedAt", record.updatedAt());
            slots.add(slot);
        }
        root.add("slots", slots);

        JsonArray regions = new JsonArray();
        for (HYWGenerationRegionRecord record : HYWGenerationRegionManager.get(level).getActiveRegions()) {
            BlockPos pos = record.placement() == null ? null : record.placement().entrancePos();
            if (pos == null || !near(center, pos)) continue;
            JsonObject region = new JsonObject();
            region.addProperty("regionId", String.valueOf(record.regionId()));
            region.addProperty("simulationBuildingId", String.valueOf(record.simulationBuildingId()));
            region.addProperty("phase", String.valueOf(record.phase()));
            region.add("entrance", pos(pos));
            region.addProperty("hiddenChunks", record.hiddenChunks().size());
            region.addProperty("frozenSimulationProgress", record.frozenSimulationProgress());
            region.addProperty("realBuildingId", String.valueOf(record.realBuildingId()));
            region.addProperty("activeWorldTaskId", String.valueOf(record.activeWorldTaskId()));
            regions.add(region);
        }
        root.add("regions", regions);

        JsonArray buildings = new JsonArray();
        for (SimulatedBuildingRecord record : SimulatedBuildingRegistry.get(level).getAllRecords()) {
            BlockPos pos = record.placement() == null ? null : record.placement().entrancePos();
            // Unlike slots and regions, building records carry a dimension and are also filtered
            // by it.
            if (pos == null || !level.dimension().equals(record.dimension()) || !near(center, pos)) continue;
            JsonObject building = new JsonObject();
            building.addProperty("simulationBuildingId", String.valueOf(record.simulationBuildingId()));
            building.addProperty("template", record.templateId());
            building.add("entrance", pos(pos));
            building.addProperty("probeState", String.valueOf(record.probeState()));
            building.addProperty("materializationState", String.valueOf(record.materializationState()));
            building.addProperty("buildState", String.valueOf(record.buildState()));
            building.addProperty("progressAuthority", String.valueOf(record.progressAuthority()));
            building.addProperty("effectiveProgress", record.effectiveProgress());
            building.addProperty("realBuildingId", String.valueOf(record.realBuildingId()));
            buildings.add(building);
        }
        root.add("simulatedBuildings", buildings);

        ChunkVisibilityManager visibility = ChunkVisibilityManager.get(level);
        JsonArray hidden = new JsonArray();
        // Hidden chunks are packed chunk longs; ChunkPos(long) unpacks them, and the test below
        // uses the same square as near.
        for (long key : visibility.snapshotHiddenChunks()) {
            ChunkPos chunk = new ChunkPos(key);
            if (Math.abs(chunk.x - center.x) > RADIUS_CHUNKS || Math.abs(chunk.z - center.z) > RADIUS_CHUNKS) continue;
            JsonArray entry = new JsonArray();
            entry.add(chunk.x);
            entry.add(chunk.z);
            hidden.add(entry);
        }
        root.add("hiddenChunks", hidden);
        // West and north are inclusive, east and south exclusive, in the units the bounds use.
        ChunkVisibilityBounds bounds = visibility.playerWallBounds(player.getUUID());
        JsonObject walls = new JsonObject();
        walls.addProperty("west", bounds.westInclusive());
        walls.addProperty("east", bounds.eastExclusive());
        walls.addProperty("north", bounds.northInclusive());
        walls.addProperty("south", bounds.southExclusive());
        root.add("visibleBounds", walls);

        Path folder = level.getServer().getWorldPath(LevelResource.ROOT).resolve("debug").resolve("hyw_structure");
        Files.createDirectories(folder);
        // Every character outside letters, digits, "_", "." and "-" becomes "_", for example
        // "Steve 2" gives "Steve_2".
        String name = player.getName().getString().replaceAll("[^A-Za-z0-9_.-]", "_")
                + "-" + LocalDateTime.now().format(FILE_TIME) + ".json";
        // Absolute and normalized, so the command can report the full path.
        Path file = folder.resolve(name).toAbsolutePath().normalize();
        Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        HywLogger.LOGGER.info("Structure debug export for {} written to {}", player.getName().getString(), file);
        return file;
    }

    private static boolean near(ChunkPos center, BlockPos pos) {
        // The shift by 4 floors a block coordinate to its chunk, negatives included: x = -1 gives
        // chunk -1. With the player in chunk 0, block x = 272 is chunk 17, more than 16 away, and
        // is left out.
        return Math.abs((pos.getX() >> 4) - center.x) <= RADIUS_CHUNKS && Math.abs((pos.getZ() >> 4) - center.z) <= RADIUS_CHUNKS;
    }

    /**
     * Written as [x, y, z].
     */
    private static JsonArray pos(BlockPos pos) {
        JsonArray array = new JsonArray();
        array.add(pos.getX());
        array.add(pos.getY());
        array.add(pos.getZ());
        return array;
    }
}
