// Stand-in for net.minecraft.world.level.PathNavigationRegion: a read-only view of a level's loaded chunks between two corners, for pathfinding.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PathNavigationRegion implements BlockGetter, CollisionGetter {
    protected final int centerX;
    protected final int centerZ;
    protected final Level level;

    /**
     * The to corner is ignored and no chunks are copied, so lookups reach the live level at any
     * position. Minecraft copies the chunks between the two corners when the region is built and
     * treats positions outside them as empty.
     */
    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
        this.centerX = from.getX() >> 4;
        this.centerZ = from.getZ() >> 4;
    }

    /** The loaded chunk at chunk coordinates, or null (nothing is loaded by a region). */
    private ChunkAccess getChunk(int x, int z) { return level.getChunk(x, z, ChunkStatus.FULL, false); }

    @Override public WorldBorder getWorldBorder() { return level.getWorldBorder(); }

    @Override public BlockGetter getChunkForCollisions(int x, int z) { return getChunk(x, z); }

    @Override public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) { return List.of(); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Fluids.EMPTY.defaultFluidState();
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Fluids.EMPTY.defaultFluidState() : chunk.getFluidState(pos);
    }

    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    @Override public int getHeight() { return level.getHeight(); }
}
