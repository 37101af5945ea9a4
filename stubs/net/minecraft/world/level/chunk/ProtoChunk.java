// Stand-in for net.minecraft.world.level.chunk.ProtoChunk: a chunk still being generated, with its status.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.BelowZeroRetrogen;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.ticks.ProtoChunkTicks;

public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.EMPTY;
    private BelowZeroRetrogen belowZeroRetrogen;
    private final java.util.List<net.minecraft.nbt.CompoundTag> entities = new java.util.ArrayList<>();

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor level, Registry<Biome> biomes, BlendingData blending) {
        this(pos, upgradeData, null, new ProtoChunkTicks<>(), new ProtoChunkTicks<>(), level, biomes, blending);
    }

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection[] sections, ProtoChunkTicks<?> blockTicks,
                      ProtoChunkTicks<?> fluidTicks, LevelHeightAccessor level, Registry<Biome> biomes, BlendingData blending) {
        // Drops both tick arguments; vanilla keeps them in the chunk.
        super(pos, upgradeData, level, biomes, 0L, sections, blending);
    }

    /**
     * Only sets the block and the unsaved flag; vanilla also updates heightmaps and light data.
     */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return net.minecraft.world.level.block.Blocks.VOID_AIR.defaultBlockState();
        BlockState old = sections[getSectionIndex(y)].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        unsaved = true;
        return old;
    }

    @Override
    public void setBlockEntity(BlockEntity be) { blockEntities.put(be.getBlockPos(), be); unsaved = true; }

    /**
     * Discards the entity; vanilla saves a non-passenger entity to a tag in the list getEntities
     * returns.
     */
    @Override
    public void addEntity(Entity entity) {}

    public void addEntity(net.minecraft.nbt.CompoundTag tag) { entities.add(tag); }

    public java.util.List<net.minecraft.nbt.CompoundTag> getEntities() { return entities; }

    @Override
    public ChunkStatus getPersistedStatus() { return status; }

    public void setPersistedStatus(ChunkStatus status) { this.status = status; unsaved = true; }

    @Override
    public BelowZeroRetrogen getBelowZeroRetrogen() { return belowZeroRetrogen; }

    public void setBelowZeroRetrogen(BelowZeroRetrogen retrogen) { this.belowZeroRetrogen = retrogen; }

    public java.util.Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

}
