/*
 * Keeps the client's copy of which chunks the server has marked hidden, and answers hidden, cull
 * and collision queries for rendering and movement. Two sources are combined: per-dimension
 * boundary limits, which sync packets replace wholesale, and individually indexed chunk keys,
 * which remove packets trim. Every query first checks the dimension or level against
 * GenerationScope, and the enabled flag gates the cull, hide and collision answers but not the
 * "marked" queries. Boundaries also become one-block-thick collision slabs, so movement near an
 * edge is blocked even without indexed chunks.
 */
package minelio.hundred_years_war.client.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityBounds;
import minelio.hundred_years_war.main.chunk.HiddenChunkIndex;
import minelio.hundred_years_war.main.generation.GenerationScope;
import minelio.hundred_years_war.main.network.packets.HywHiddenChunkRemovePacket;
import minelio.hundred_years_war.main.network.packets.HywHiddenChunkSyncPacket;

public final class HiddenChunkClientState {

    private static final HiddenChunkClientState INSTANCE = new HiddenChunkClientState();

    private final HiddenChunkIndex hiddenChunkIndex = new HiddenChunkIndex();
    /**
     * Holds only dimensions with at least one boundary; a missing entry reads as UNBOUNDED through
     * getBounds.
     */
    private final Map<ResourceKey<Level>, ChunkVisibilityBounds> boundsByDimension = new LinkedHashMap<>();
    private boolean enabled = true;

    private HiddenChunkClientState() {
    }

    public static HiddenChunkClientState getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Replaces the stored bounds for the packet's dimension; the chunk index is not touched here.
     */
    public void applySync(HywHiddenChunkSyncPacket packet) {
        if (packet == null) {
            return;
        }

        ChunkVisibilityBounds bounds = packet.bounds();
        ChunkVisibilityBounds previous = this.boundsByDimension.get(packet.dimension());
        // Bounds that are null or have no boundary are treated as a removal, so the map never
        // keeps an empty entry.
        ChunkVisibilityBounds next = bounds != null && bounds.hasAnyBoundary() ? bounds : null;
        if (next == null) {
            this.boundsByDimension.remove(packet.dimension());
        } else {
            this.boundsByDimension.put(packet.dimension(), next);
        }

        // Terrain culling is refreshed only when the bounds really changed and a shader pack is in
        // use, so repeated identical syncs cause no renderer update.
        if (!Objects.equals(previous, next) && ShaderPackCompat.isShaderPackInUse()) {
            refreshTerrainCulling();
        }
    }

    public void applyRemove(HywHiddenChunkRemovePacket packet) {
        if (packet == null) {
            return;
        }
        this.hiddenChunkIndex.remove(packet.dimension(), packet.chunkKeys());
    }

    /**
     * Wipes both the index and the boundaries for every dimension at once.
     */
    public void clearSyncedData() {
        this.hiddenChunkIndex.clear();
        this.boundsByDimension.clear();
    }

    public ChunkVisibilityBounds getBounds(ResourceKey<Level> dimension) {
        return dimension == null ? ChunkVisibilityBounds.UNBOUNDED : this.boundsByDimension.getOrDefault(dimension, ChunkVisibilityBounds.UNBOUNDED);
    }

    public int getHiddenChunkCount(ResourceKey<Level> dimension) {
        if (!GenerationScope.isGenerationDimension(dimension)) {
            return 0;
        }
        // The total is the indexed chunks plus the bounds' wallCount, so boundary-hidden chunks
        // add to the count without being listed by snapshotMarkedHiddenChunks.
        return this.hiddenChunkIndex.snapshot(dimension).size() + this.getBounds(dimension).wallCount();
    }

    public Set<Long> snapshotMarkedHiddenChunks(ResourceKey<Level> dimension) {
        if (!GenerationScope.isGenerationDimension(dimension)) {
            return Set.of();
        }
        return this.hiddenChunkIndex.snapshot(dimension);
    }

    /**
     * A chunk is marked when it lies beyond a boundary or is in the index, and only if
     * GenerationScope says the chunk is affected; the enabled flag is ignored here.
     */
    public boolean isChunkMarkedHidden(Level level, ChunkPos chunkPos) {
        return GenerationScope.shouldAffectWorldChunk(level, chunkPos)
                && (this.getBounds(level.dimension()).isHidden(chunkPos.x, chunkPos.z)
                || this.hiddenChunkIndex.contains(level.dimension(), chunkPos.toLong()));
    }

    /**
     * Same test as the ChunkPos overload, with the packed key decoded to get x and z for the
     * boundary check.
     */
    public boolean isChunkMarkedHidden(Level level, long chunkKey) {
        ChunkPos chunkPos = new ChunkPos(chunkKey);
        return GenerationScope.shouldAffectWorldChunk(level, chunkKey)
                && (this.getBounds(level.dimension()).isHidden(chunkPos.x, chunkPos.z)
                || this.hiddenChunkIndex.contains(level.dimension(), chunkKey));
    }

    public boolean isChunkHidden(Level level, ChunkPos chunkPos) {
        return this.enabled && this.isChunkMarkedHidden(level, chunkPos);
    }

    public boolean isChunkHidden(Level level, long chunkKey) {
        return this.enabled && this.isChunkMarkedHidden(level, chunkKey);
    }

    /**
     * Maps a section's centre block to its chunk with floorDiv, so negative blocks round down; for
     * example block -1 gives chunk -1, not 0.
     */
    public boolean shouldCullSection(Level level, int centerBlockX, int centerBlockZ) {
        if (!this.enabled || level == null || !GenerationScope.isGenerationDimension(level.dimension())) {
            return false;
        }

        int chunkX = Math.floorDiv(centerBlockX, 16);
        int chunkZ = Math.floorDiv(centerBlockZ, 16);
        return this.getBounds(level.dimension()).isHidden(chunkX, chunkZ)
                || this.hiddenChunkIndex.contains(level.dimension(), ChunkPos.asLong(chunkX, chunkZ));
    }

    public boolean shouldCullBox(Level level, AABB box) {
        if (!this.enabled || box == null || !GenerationScope.isGenerationLevel(level)) {
            return false;
        }

        // The cheaper hidden test runs first, and the world-bounds scope check only runs for boxes
        // that pass it.
        return this.isBoxMarkedHidden(level, box) && GenerationScope.shouldAffectWorldBounds(level, box);
    }

    /**
     * Boundary planes sit half a block inside the boundary chunk's edge; with westInclusive 2 the
     * plane is x = 32.5, so any box whose maxX is at most 32.5 counts as hidden.
     */
    private boolean isBoxMarkedHidden(Level level, AABB box) {
        ChunkVisibilityBounds bounds = this.getBounds(level.dimension());
        if (bounds.westInclusive() != null && box.maxX <= (bounds.westInclusive() << 4) + 0.5) {
            return true;
        }
        if (bounds.eastExclusive() != null && box.minX >= (bounds.eastExclusive() << 4) - 0.5) {
            return true;
        }
        if (bounds.northInclusive() != null && box.maxZ <= (bounds.northInclusive() << 4) + 0.5) {
            return true;
        }
        if (bounds.southExclusive() != null && box.minZ >= (bounds.southExclusive() << 4) - 0.5) {
            return true;
        }

        // nextDown keeps a max edge that lies exactly on a chunk border inside the lower chunk; a
        // box from x 16 to 32 gives chunk 1 for both ends, not 1 and 2.
        int minChunkX = Mth.floor(box.minX) >> 4;
        int maxChunkX = Mth.floor(Math.nextDown(box.maxX)) >> 4;
        int minChunkZ = Mth.floor(box.minZ) >> 4;
        int maxChunkZ = Mth.floor(Math.nextDown(box.maxZ)) >> 4;
        // Indexed chunks hide a box only when the whole box sits inside one chunk column; a box
        // spanning two chunks is never hidden by the index alone.
        return minChunkX == maxChunkX && minChunkZ == maxChunkZ
                && this.hiddenChunkIndex.contains(level.dimension(), ChunkPos.asLong(minChunkX, minChunkZ));
    }

    private static void refreshTerrainCulling() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.levelRenderer != null) {
            minecraft.levelRenderer.needsUpdate();
        }
    }

    /**
     * Returns one shape per blocking column: indexed chunk columns from the index over the full
     * build height, plus any boundary slabs near the query.
     */
    public List<VoxelShape> collectBarrierCollisionShapes(Level level, AABB bounds) {
        if (!this.enabled || !GenerationScope.shouldAffectWorldBounds(level, bounds)) {
            return List.of();
        }

        List<AABB> columns = new ArrayList<>(this.hiddenChunkIndex.collectIntersectingChunkColumns(level.dimension(), bounds, level.getMinBuildHeight(), level.getMaxBuildHeight()));
        this.appendBoundaryCollisionColumns(columns, level, bounds);
        // An empty result comes back as List.of() instead of building an empty copy.
        if (columns.isEmpty()) {
            return List.of();
        }

        List<VoxelShape> shapes = new ArrayList<>(columns.size());
        for (AABB column : columns) {
            shapes.add(Shapes.create(column));
        }
        return List.copyOf(shapes);
    }

    /**
     * Each boundary yields a slab one block thick on the outer side of its plane, spanning the
     * full build height and the query's extent plus one block on the perpendicular axis; with
     * westInclusive 2 the slab runs from x 31.5 to 32.5.
     */
    private void appendBoundaryCollisionColumns(List<AABB> columns, Level level, AABB query) {
        ChunkVisibilityBounds bounds = this.getBounds(level.dimension());
        double minY = level.getMinBuildHeight();
        double maxY = level.getMaxBuildHeight();

        if (bounds.westInclusive() != null) {
            double plane = (bounds.westInclusive() << 4) + 0.5;
            // The slab is added only when the query reaches within one block of the plane, so
            // distant queries collect nothing.
            if (query.maxX >= plane - 1.0 && query.minX <= plane) {
                columns.add(new AABB(plane - 1.0, minY, query.minZ - 1.0, plane, maxY, query.maxZ + 1.0));
            }
        }

        if (bounds.eastExclusive() != null) {
            double plane = (bounds.eastExclusive() << 4) - 0.5;
            if (query.maxX >= plane && query.minX <= plane + 1.0) {
                columns.add(new AABB(plane, minY, query.minZ - 1.0, plane + 1.0, maxY, query.maxZ + 1.0));
            }
        }

        if (bounds.northInclusive() != null) {
            double plane = (bounds.northInclusive() << 4) + 0.5;
            if (query.maxZ >= plane - 1.0 && query.minZ <= plane) {
                columns.add(new AABB(query.minX - 1.0, minY, plane - 1.0, query.maxX + 1.0, maxY, plane));
            }
        }

        if (bounds.southExclusive() != null) {
            double plane = (bounds.southExclusive() << 4) - 0.5;
            if (query.maxZ >= plane && query.minZ <= plane + 1.0) {
                columns.add(new AABB(query.minX - 1.0, minY, plane, query.maxX + 1.0, maxY, plane + 1.0));
            }
        }
    }
}
