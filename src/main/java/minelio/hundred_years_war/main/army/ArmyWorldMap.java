/*
 * Collects terrain colours for the army map and builds map snapshots for players. Each server
 * tick, tick runs the preview, then survey, then the atlas. survey rebuilds a list of chunk cells
 * every 20 ticks, or when the list is empty: cells come from each online player's tracked view and
 * from a square around each army with a general. A cursor then walks that list across ticks,
 * turning a few loaded chunks into shaded pixel tiles for the atlas. send gathers nearby anchors,
 * asks the preview for tiles, adds dimensions and visible armies, and sends the result as one
 * packet.
 */
package minelio.hundred_years_war.main.army;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

import minelio.hundred_years_war.main.generation.StructureCandidateMapDebug;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.ArmyStatePacket;

/** Bounded server-owned terrain previews and observer snapshots for army maps. */
final class ArmyWorldMap {
    /**
     * Pairs a level with a chunk coordinate; survey builds one per sampled cell and reads the
     * level and chunk through it.
     */
    private record Anchor(ServerLevel level, ChunkPos chunk) {}

    /**
     * One chunk column to sample; record equality makes the LinkedHashSet in survey drop cells
     * shared by overlapping anchors.
     */
    private record Cell(ServerLevel level, int x, int z) {}

    /**
     * A player's cached, distance-sorted chunk list, valid while level, centre chunk and distance
     * stay the same.
     */
    private record View(ServerLevel level, ChunkPos center, int distance, List<ChunkPos> chunks) {}

    /**
     * player is non-null for player anchors, which use the tracked view, and null for army
     * anchors, which use a square of the given radius.
     */
    private record SurveyAnchor(ServerLevel level, ChunkPos center, int radius, ServerPlayer player) {}

    final ArmyMapAtlas atlas;
    /**
     * surveyCursor is the next index into surveyCells and is reset to 0 once it passes the end, so
     * it stays usable when a rebuild shrinks the list.
     */
    private List<Cell> surveyCells = List.of();
    private int surveyCursor;
    private List<SurveyAnchor> lastAnchors = List.of();
    /**
     * Keyed by player UUID; survey removes entries for players who are no longer online.
     */
    private final Map<UUID, View> views = new HashMap<>();

    ArmyWorldMap(ArmyManager manager) {
        atlas = new ArmyMapAtlas(manager);
    }

    /**
     * True only when the general exists, is alive, points back to this army, shares its owner,
     * holds the GENERAL role and is accepted by the army.
     */
    private static boolean hasAssignedGeneral(ArmyManager manager, ArmyData.Army army) {
        var general = manager.data.units.get(army.general);
        return general != null && general.alive() && army.id.equals(general.army) && army.owner.equals(general.owner)
                && general.role == ArmyData.Role.GENERAL && army.accepts(general);
    }

    /**
     * Archived or campaign-hidden armies never show. Otherwise an army shows with a valid general,
     * or, when it has no general at all, if it is deployed, has a death position and keeps a
     * living, assigned member it accepts.
     */
    static boolean visibleOnMap(ArmyManager manager, ArmyData.Army army) {
        if (army.archived || !manager.campaigns.visibleOnMap(army)) return false;
        if (hasAssignedGeneral(manager, army)) return true;
        return army.general == null && army.deployment != ArmyData.Deployment.IDLE && army.deathPosition != null
                && manager.members(army).stream().anyMatch(unit -> unit.alive()
                && army.id.equals(unit.army) && army.owner.equals(unit.owner)
                && unit.role != ArmyData.Role.UNASSIGNED && army.accepts(unit));
    }

    static void tick(ArmyManager manager, long time) {
        manager.mapPreview.tick(manager, time);
        manager.worldMap.survey(manager, time);
        manager.worldMap.atlas.tick(time);
    }

    /**
     * Squared distances use long arithmetic so large chunk coordinates cannot overflow; the sort
     * puts the nearest chunks first in the survey list.
     */
    private static List<ChunkPos> playerView(ServerPlayer player, int distance) {
        List<ChunkPos> chunks = new ArrayList<>();
        ChunkPos center = player.chunkPosition();
        ChunkTrackingView.of(center, distance).forEach(chunks::add);
        chunks.sort(Comparator.comparingLong(chunk -> {
            long dx = (long) chunk.x - center.x;
            long dz = (long) chunk.z - center.z;
            return dx * dx + dz * dz;
        }));
        return chunks;
    }

    /**
     * Rebuilds and stores the sorted list only when level, distance or centre chunk changed;
     * otherwise it returns the cached list.
     */
    private List<ChunkPos> viewFor(ServerPlayer player, int distance) {
        View view = views.get(player.getUUID());
        if (view == null || view.level() != player.serverLevel() || view.distance() != distance
                || !view.center().equals(player.chunkPosition())) {
            view = new View(player.serverLevel(), player.chunkPosition(), distance, playerView(player, distance));
            views.put(player.getUUID(), view);
        }
        return view.chunks();
    }

    /** Keeps explored terrain growing independently from UI request volume. */
    private void survey(ArmyManager manager, long time) {
        if (time % 20L == 0L || surveyCells.isEmpty()) {
            int distance = manager.server.getPlayerList().getViewDistance();
            List<SurveyAnchor> anchors = new ArrayList<>();
            for (ServerPlayer player : manager.server.getPlayerList().getPlayers()) {
                anchors.add(new SurveyAnchor(player.serverLevel(), player.chunkPosition(), distance, player));
            }
            for (ArmyData.Army army : manager.data.armies.values()) {
                // Armies shown only through a death position are not surveyed, because a general
                // is also required here.
                if (!visibleOnMap(manager, army) || !hasAssignedGeneral(manager, army)) continue;
                ServerLevel level = manager.level(army.dimension);
                if (level == null) continue;
                anchors.add(new SurveyAnchor(level, new ChunkPos(BlockPos.containing(army.position)), 4, null));
            }
            // Cells are rebuilt only when the anchor list changed, so an idle server keeps its
            // cursor position.
            if (!anchors.equals(lastAnchors)) {
                LinkedHashSet<Cell> cells = new LinkedHashSet<>();
                for (SurveyAnchor anchor : anchors) {
                    if (anchor.player() != null) {
                        for (ChunkPos chunk : viewFor(anchor.player(), distance)) {
                            cells.add(new Cell(anchor.level(), chunk.x, chunk.z));
                        }
                    } else {
                        // Radius 4 gives a 9 by 9 square, which is 81 cells around the army's
                        // chunk.
                        for (int dx = -anchor.radius(); dx <= anchor.radius(); dx++) {
                            for (int dz = -anchor.radius(); dz <= anchor.radius(); dz++) {
                                cells.add(new Cell(anchor.level(), anchor.center().x + dx, anchor.center().z + dz));
                            }
                        }
                    }
                }
                surveyCells = List.copyOf(cells);
                lastAnchors = List.copyOf(anchors);
            }
            views.keySet().removeIf(id -> manager.server.getPlayerList().getPlayer(id) == null);
        }
        int sampled = 0;
        // Each tick allows at most 128 attempts, 4 sampled chunks and about one millisecond, and
        // only while the atlas accepts samples.
        long deadline = System.nanoTime() + 1_000_000L;
        for (int attempts = 0; attempts < Math.min(128, surveyCells.size()) && sampled < 4
                && atlas.acceptsSamples() && System.nanoTime() < deadline; attempts++) {
            if (surveyCursor >= surveyCells.size()) surveyCursor = 0;
            Cell cell = surveyCells.get(surveyCursor++);
            Anchor anchor = new Anchor(cell.level(), new ChunkPos(cell.x(), cell.z()));
            int x = cell.x();
            int z = cell.z();
            LevelChunk chunk = anchor.level().getChunkSource().getChunkNow(x, z);
            // Unloaded chunks are skipped: they use an attempt and advance the cursor, but do not
            // count toward the four samples.
            if (chunk == null) continue;
            sampled++;
            String dimension = anchor.level().dimension().location().toString();
                    // 256 opaque ARGB pixels, one per column, indexed z0 * 16 + x0.
                    int[] colors = new int[256];
                    for (int z0 = 0; z0 < 16; z0++) {
                        for (int x0 = 0; x0 < 16; x0++) {
                            int bx = x * 16 + x0;
                            int bz = z * 16 + z0;
                            int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x0, z0);
                            BlockPos.MutableBlockPos top = new BlockPos.MutableBlockPos(bx, y, bz);
                            BlockState state = chunk.getBlockState(top);
                            // Steps down past blocks with no map colour, at most 64 blocks,
                            // stopping at the minimum build height.
                            for (int safety = 64; state.getMapColor(anchor.level(), top) == MapColor.NONE
                                    && top.getY() > anchor.level().getMinBuildHeight() && safety-- > 0; ) {
                                top.move(0, -1, 0);
                                state = chunk.getBlockState(top);
                            }
                            MapColor color = state.getMapColor(anchor.level(), top);
                            int shade = 220;
                            if (color == MapColor.WATER) {
                                int depth = 0;
                                while (top.getY() > anchor.level().getMinBuildHeight() && depth < 16
                                        && !chunk.getBlockState(top).getFluidState().isEmpty()) {
                                    depth++;
                                    top.move(0, -1, 0);
                                }
                                // Counts up to 16 fluid blocks. Example: depth 2 on an even square
                                // gives 0.2, so 255; depth 3 on an odd square gives 0.5, so 220;
                                // depth 8 on an odd square gives 1.0, so 180.
                                double factor = depth * 0.1 + ((bx + bz) & 1) * 0.2;
                                shade = factor < 0.5 ? 255 : factor > 0.9 ? 180 : 220;
                            } else {
                                // Compares with the column to the north. For z0 = 0 this reads row
                                // (0 + 15) & 15 = 15 of chunk z - 1. If that chunk is not loaded,
                                // the column's own height is used, so only the checker term
                                // remains.
                                LevelChunk north = z0 > 0 ? chunk :
                                        anchor.level().getChunkSource().getChunkNow(x, z - 1);
                                int northHeight = north == null ? y : north.getHeight(
                                        Heightmap.Types.WORLD_SURFACE, x0, (z0 + 15) & 15);
                                // Example: one block higher than north gives 0.8 ± 0.2, so 255;
                                // equal heights give ±0.2, so 220; one block lower gives -1.0, so
                                // 180, or -0.6, so 220.
                                double diff = (y - northHeight) * 0.8 + (((bx + bz) & 1) - 0.5) * 0.4;
                                shade = diff > 0.6 ? 255 : diff < -0.6 ? 180 : 220;
                            }
                            int value = color.col;
                            // Scales each channel by shade / 255 and forces full alpha; for
                            // example a channel of 255 at shade 180 becomes 180.
                            colors[z0 * 16 + x0] = 0xff000000
                                    | ((((value >> 16) & 255) * shade / 255) << 16)
                                    | ((((value >> 8) & 255) * shade / 255) << 8)
                                    | ((value & 255) * shade / 255);
                        }
                    }
                    atlas.sample(dimension, x, z, colors);
        }
    }

    /** Builds one map snapshot for the requested view and sends it to the player. */
    static void send(ArmyManager manager, ServerPlayer player, BlockPos requested, int zoom, String requestedDimension) {
        BlockPos center = requested == null ? player.blockPosition() : requested;
        String dimension = requestedDimension.isBlank()
                ? player.level().dimension().location().toString() : requestedDimension;
        // An unknown dimension sends nothing at all.
        if (manager.level(dimension) == null) return;
        LinkedHashMap<Long, Integer> terrain = manager.data.terrain.get(dimension);
        LinkedHashSet<ChunkPos> anchors = new LinkedHashSet<>();
        for (ServerPlayer online : manager.server.getPlayerList().getPlayers()) {
            if (online.level().dimension().location().toString().equals(dimension)) anchors.add(online.chunkPosition());
        }
        for (ArmyData.Army army : manager.data.armies.values()) {
            if (army.dimension.equals(dimension) && visibleOnMap(manager, army)
                    && hasAssignedGeneral(manager, army)) {
                anchors.add(new ChunkPos(BlockPos.containing(army.position)));
            }
        }
        // Radius is in blocks: zoom is clamped to 0..9, giving 64 to 32768; zoom 2 gives 256.
        int radius = 64 << Math.max(0, Math.min(zoom, 9));
        // Keeps anchors within radius plus 1024 blocks of the centre on each axis, then the 16
        // nearest by squared distance.
        List<ChunkPos> previewAnchors = anchors.stream()
                .filter(anchor -> Math.abs((long) anchor.x * 16 - center.getX()) <= radius + 1024L
                        && Math.abs((long) anchor.z * 16 - center.getZ()) <= radius + 1024L)
                .sorted(Comparator.comparingDouble(anchor -> {
                    double dx = anchor.x * 16.0 - center.getX();
                    double dz = anchor.z * 16.0 - center.getZ();
                    return dx * dx + dz * dz;
                }))
                .limit(16L).toList();
        manager.mapPreview.request(player, dimension, previewAnchors, manager.server.overworld().getGameTime(),
                center.getX(), center.getZ(), radius);
        CompoundTag map = new CompoundTag();
        map.putString("Kind", "map");
        map.putUUID("MapWorldId", manager.data.mapWorldId());
        manager.worldMap.atlas.describe(map);
        map.putString("Dimension", dimension);
        ListTag dimensions = new ListTag();
        manager.server.getAllLevels().forEach(level -> dimensions.add(
                StringTag.valueOf(level.dimension().location().toString())));
        map.put("Dimensions", dimensions);
        // terrain is the stored colour map for this dimension and may be null when none exists.
        manager.mapPreview.writeTiles(player.getUUID(), map, terrain);
        ListTag armies = new ListTag();
        // Unlike survey, this includes armies without a general that are visible only through
        // their death position, capped at 1024.
        manager.data.armies.values().stream()
                .filter(army -> army.dimension.equals(dimension) && ArmyWorldMap.visibleOnMap(manager, army)).limit(1024L)
                .forEach(army -> armies.add(manager.armySummary(army)));
        map.put("Armies", armies);
        StructureCandidateMapDebug.writeSnapshot(
                player, manager.level(dimension), map, center, radius);
        ServerPacketHandler.sendArmyState(player, new ArmyStatePacket(map));
    }
}
