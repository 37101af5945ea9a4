/*
 * Answers whether a box is free of block collisions for one entity, scanning loaded chunk sections
 * cheaply and calling the level's full collision search only when a block that might collide lies
 * in range. Chunk lookups and per-section palette verdicts are kept in the instance, so one
 * instance can serve many queries over the same area; each section verdict is computed once and
 * then reused. Water and lava count as solid only if the entity's collision context can stand on
 * them, and any box touching an unloaded chunk counts as colliding.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.BiPredicate;

import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class NavyBlockCollisionQuery {
    /**
     * Nudge applied before flooring so a coordinate lying exactly on a block face still selects
     * the neighbouring block.
     */
    private static final double EPSILON = 1.0E-7;
    private final Level level;
    private final Entity entity;
    private final boolean waterCollides;
    private final boolean lavaCollides;
    private final Long2ObjectOpenHashMap<LevelChunk> loadedChunks = new Long2ObjectOpenHashMap<>();
    /**
     * Section verdicts keyed by SectionPos.asLong: 0 (the map's default for a missing key) means
     * not yet computed, 1 means no palette state can collide, 2 means some might.
     */
    private final Long2ByteOpenHashMap emptySections = new Long2ByteOpenHashMap();

    public NavyBlockCollisionQuery(Level level, Entity entity) {
        this.level = level;
        this.entity = entity;
        // A null entity gets the empty context, so the fluid flags are still decided.
        var context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        // A fluid collides if the context lets the entity stand on either its source or its
        // flowing state, with an empty fluid above.
        this.waterCollides = context.canStandOnFluid(Fluids.EMPTY.defaultFluidState(), Fluids.WATER.defaultFluidState())
                || context.canStandOnFluid(Fluids.EMPTY.defaultFluidState(), Fluids.FLOWING_WATER.defaultFluidState());
        this.lavaCollides = context.canStandOnFluid(Fluids.EMPTY.defaultFluidState(), Fluids.LAVA.defaultFluidState())
                || context.canStandOnFluid(Fluids.EMPTY.defaultFluidState(), Fluids.FLOWING_LAVA.defaultFluidState());
    }

    /**
     * True only if every chunk column under the query, widened by one block each side, is already
     * loaded; getChunkNow does not load chunks.
     */
    public static boolean hasLoadedChunks(Level level, AABB query) {
        return hasLoadedChunks(query, (x, z) -> level.getChunkSource().getChunkNow(x, z) != null);
    }

    /**
     * The loaded test is a predicate so the column walk runs without a level; it stops at the
     * first column that fails.
     */
    static boolean hasLoadedChunks(AABB query, BiPredicate<Integer, Integer> loaded) {
        for (int x = firstBlock(query.minX) >> 4; x <= lastBlock(query.maxX) >> 4; ++x) {
            for (int z = firstBlock(query.minZ) >> 4; z <= lastBlock(query.maxZ) >> 4; ++z) {
                if (!loaded.test(x, z)) return false;
            }
        }
        return true;
    }

    private static int firstBlock(double coordinate) {
        // For 5.0 the epsilon gives floor(4.9999999) = 4, minus 1 is 3, leaving a one-block margin
        // below the face.
        return Mth.floor(coordinate - EPSILON) - 1;
    }

    private static int lastBlock(double coordinate) {
        // For 5.0, floor(5.0000001) = 5, plus 1 is 6, giving the same one-block margin on the
        // upper side.
        return Mth.floor(coordinate + EPSILON) + 1;
    }

    public boolean noCollision(AABB query) {
        int minX = firstBlock(query.minX), maxX = lastBlock(query.maxX);
        int minY = firstBlock(query.minY), maxY = lastBlock(query.maxY);
        int minZ = firstBlock(query.minZ), maxZ = lastBlock(query.maxZ);
        // Section rows are clamped to the level's height, so boxes reaching past the world check
        // only real sections.
        int firstSection = Math.max(minY >> 4, this.level.getMinSection());
        int lastSection = Math.min(maxY >> 4, this.level.getMaxSection() - 1);
        var risky = false;
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; ++chunkX) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; ++chunkZ) {
                long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
                var chunk = this.loadedChunks.get(chunkKey);
                if (chunk == null) {
                    chunk = this.level.getChunkSource().getChunkNow(chunkX, chunkZ);
                    if (chunk != null) this.loadedChunks.put(chunkKey, chunk);
                }
                if (chunk == null) return false;
                // After a candidate is found, later columns are still visited, but only to confirm
                // they are loaded.
                if (risky) continue;

                for (int sectionY = firstSection; sectionY <= lastSection; ++sectionY) {
                    long sectionKey = SectionPos.asLong(chunkX, sectionY, chunkZ);
                    var section = chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY));
                    byte cached = this.emptySections.get(sectionKey);
                    // First visit of this section: ask the palette whether any state might collide
                    // and store the answer.
                    if (cached == 0) {
                        cached = (byte) (section.getStates().maybeHas(this::mayCollide) ? 2 : 1);
                        this.emptySections.put(sectionKey, cached);
                    }
                    // A palette hit only means such a state exists somewhere in the section, so
                    // the blocks inside the box's range are checked one by one.
                    if (cached == 2 && this.mayCollideInColumn(section, chunkX, sectionY, chunkZ,
                            minX, minY, minZ, maxX, maxY, maxZ)) {
                        risky = true;
                        break;
                    }
                }
            }
        }
        // Without a candidate the box is free; otherwise the level's exact shapes decide, and any
        // shape at all means a collision.
        return !risky || !this.level.getBlockCollisions(this.entity, query).iterator().hasNext();
    }

    private boolean mayCollideInColumn(LevelChunkSection section,
                                       int sectionX,
                                       int sectionY,
                                       int sectionZ,
                                       int minX,
                                       int minY,
                                       int minZ,
                                       int maxX,
                                       int maxY,
                                       int maxZ) {
        // Converts the absolute range to section-local 0 to 15: with sectionX = 1 (blocks 16 to
        // 31), minX = 30 and maxX = 40 give x0 = 14 and x1 = 15.
        int x0 = Math.max(minX - (sectionX << 4), 0);
        int x1 = Math.min(maxX - (sectionX << 4), 15);
        int y0 = Math.max(minY - (sectionY << 4), 0);
        int y1 = Math.min(maxY - (sectionY << 4), 15);
        int z0 = Math.max(minZ - (sectionZ << 4), 0);
        int z1 = Math.min(maxZ - (sectionZ << 4), 15);
        for (int x = x0; x <= x1; ++x) {
            for (int z = z0; z <= z1; ++z) {
                for (int y = y0; y <= y1; ++y) {
                    if (mayCollide(section.getBlockState(x, y, z))) return true;
                }
            }
        }
        return false;
    }

    private boolean mayCollide(BlockState state) {
        // Underwater plants, bubble columns and air never count; every other state apart from
        // water and lava is a possible collision left to the exact check.
        if (state.is(Blocks.SEAGRASS) || state.is(Blocks.TALL_SEAGRASS) ||
                state.is(Blocks.KELP) || state.is(Blocks.KELP_PLANT) ||
                state.is(Blocks.BUBBLE_COLUMN)) return false;
        if (state.is(Blocks.AIR) || state.is(Blocks.CAVE_AIR) || state.is(Blocks.VOID_AIR)) return false;
        if (!this.waterCollides && state.is(Blocks.WATER)) return false;
        return this.lavaCollides || !state.is(Blocks.LAVA);
    }

    /**
     * True for water and the water-filled plant and bubble-column blocks that mayCollide skips.
     */
    public static boolean isOpenWater(BlockState state) {
        return state.is(Blocks.WATER) || state.is(Blocks.SEAGRASS) || state.is(Blocks.TALL_SEAGRASS)
                || state.is(Blocks.KELP) || state.is(Blocks.KELP_PLANT) || state.is(Blocks.BUBBLE_COLUMN);
    }
}
