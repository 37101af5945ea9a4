// Stand-in for net.minecraft.world.level.chunk.LevelChunk: a loaded chunk of a level; block entities are created, kept and ticked here.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FluidState;

public class LevelChunk extends ChunkAccess {
    final Level level;
    private boolean loaded;
    private final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new java.util.LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, UpgradeData.EMPTY, level, null, 0L, null, null);
        this.level = level;
    }

    public Level getLevel() { return level; }

    public boolean isEmpty() { return false; }

    public void setLoaded(boolean loaded) { this.loaded = loaded; }

    public boolean loaded() { return loaded; }

    @Override
    public ChunkStatus getPersistedStatus() { return ChunkStatus.FULL; }

    /**
     * Fixed here; Minecraft's chunk reports the status its holder currently has.
     */
    public FullChunkStatus getFullStatus() { return FullChunkStatus.ENTITY_TICKING; }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public FluidState getFluidState(int x, int y, int z) { return getFluidState(new BlockPos(x, y, z)); }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        LevelChunkSection section = sections[getSectionIndex(y)];
        BlockState old = section.setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        if (old == state) return null;
        boolean server = !level.isClientSide;
        if (server && old.hasBlockEntity() && !state.is(old.getBlock())) removeBlockEntity(pos);
        if (server && !old.is(state.getBlock())) old.onRemove(level, pos, state, isMoving);
        if (!section.getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15).is(state.getBlock())) return null;
        if (server) state.onPlace(level, pos, old, isMoving);
        if (state.hasBlockEntity()) {
            BlockEntity be = getBlockEntity(pos, EntityCreationType.CHECK);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (be != null) addAndRegisterBlockEntity(be);
            } else {
                be.setBlockState(state);
                updateBlockEntityTicker(be);
            }
        }
        unsaved = true;
        return old;
    }

    @Override
    public void addEntity(Entity entity) {}

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return getBlockEntity(pos, EntityCreationType.CHECK); }

    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType type) {
        BlockEntity be = blockEntities.get(pos);
        if (be == null) {
            net.minecraft.nbt.CompoundTag pending = pendingBlockEntities.remove(pos);
            if (pending != null) {
                BlockEntity promoted = BlockEntity.loadStatic(pos.immutable(), getBlockState(pos), pending, level.registryAccess());
                if (promoted != null) { addAndRegisterBlockEntity(promoted); return promoted; }
            }
        }
        if (be == null && type == EntityCreationType.IMMEDIATE) {
            BlockState state = getBlockState(pos);
            if (state.hasBlockEntity()) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (be != null) addAndRegisterBlockEntity(be);
            }
        } else if (be != null && be.isRemoved()) {
            blockEntities.remove(pos);
            return null;
        }
        return be;
    }

    public void addAndRegisterBlockEntity(BlockEntity be) {
        setBlockEntity(be);
        updateBlockEntityTicker(be);
    }

    @Override
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        be.setLevel(level);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(pos.immutable(), be);
        if (old != null && old != be) old.setRemoved();
        be.onLoad();
    }

    @SuppressWarnings("unchecked")
    private void updateBlockEntityTicker(BlockEntity be) {
        BlockState state = be.getBlockState();
        BlockEntityTicker<BlockEntity> ticker = state.getBlock() instanceof EntityBlock eb
                ? (BlockEntityTicker<BlockEntity>) eb.getTicker(level, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.getType()) : null;
        if (ticker == null) tickers.remove(be.getBlockPos()); else tickers.put(be.getBlockPos(), ticker);
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        pendingBlockEntities.remove(pos);
        tickers.remove(pos);
        if (be != null) be.setRemoved();
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    /**
     * The client's chunk takes a chunk packet: its sections' blocks from the buffer, then each block entity is made for its block and
     * loads the server's update tag (NeoForge's handleUpdateTag); heightmaps are computed from the blocks here.
     */
    public void replaceWithPacketData(net.minecraft.network.FriendlyByteBuf buffer, net.minecraft.nbt.CompoundTag heightmaps,
                                      java.util.function.Consumer<net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntityTags) {
        blockEntities.values().forEach(BlockEntity::setRemoved);
        blockEntities.clear();
        tickers.clear();
        for (LevelChunkSection section : sections) section.read(buffer);
        blockEntityTags.accept((pos, type, tag) -> {
            BlockEntity be = getBlockEntity(pos, EntityCreationType.IMMEDIATE);
            if (be != null && be.getType() == type) be.loadWithComponents(tag, level.registryAccess());
        });
    }

    /** Runs the tickers of this chunk's block entities once. */
    public void tickBlockEntities() {
        for (Map.Entry<BlockPos, BlockEntityTicker<BlockEntity>> e : new java.util.ArrayList<>(tickers.entrySet())) {
            BlockEntity be = blockEntities.get(e.getKey());
            if (be == null || be.isRemoved()) { tickers.remove(e.getKey()); continue; }
            e.getValue().tick(level, be.getBlockPos(), be.getBlockState(), be);
        }
    }

    public enum EntityCreationType { IMMEDIATE, QUEUED, CHECK }
}
