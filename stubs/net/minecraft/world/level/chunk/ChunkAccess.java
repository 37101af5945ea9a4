// Stand-in for net.minecraft.world.level.chunk.ChunkAccess: a chunk column of sections with block entities, heightmaps and generation data.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.BelowZeroRetrogen;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final ShortList[] postProcessing;
    protected final UpgradeData upgradeData;
    protected BlendingData blendingData;
    protected volatile boolean unsaved;
    protected volatile boolean isLightCorrect;
    protected long inhabitedTime;
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structuresRefences = new HashMap<>();

    public ChunkAccess(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor, Registry<Biome> biomeRegistry,
                       long inhabitedTime, LevelChunkSection[] sections, BlendingData blendingData) {
        this.chunkPos = pos;
        this.upgradeData = upgradeData;
        this.levelHeightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[heightAccessor.getSectionsCount()];
        this.inhabitedTime = inhabitedTime;
        this.postProcessing = new ShortList[heightAccessor.getSectionsCount()];
        this.blendingData = blendingData;
        if (sections != null && sections.length == this.sections.length) System.arraycopy(sections, 0, this.sections, 0, sections.length);
        for (int i = 0; i < this.sections.length; i++) {
            if (this.sections[i] == null) this.sections[i] = new LevelChunkSection(biomeRegistry);
        }
    }

    public ChunkPos getPos() { return chunkPos; }

    public LevelChunkSection[] getSections() { return sections; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    @Override public int getHeight() { return levelHeightAccessor.getHeight(); }

    @Override public int getMinBuildHeight() { return levelHeightAccessor.getMinBuildHeight(); }


    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Sets the state and returns the previous one (null when nothing changed). */
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);

    public abstract void setBlockEntity(BlockEntity blockEntity);

    public abstract void addEntity(net.minecraft.world.entity.Entity entity);

    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos); pendingBlockEntities.remove(pos); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntityNbt(CompoundTag tag) { pendingBlockEntities.put(BlockEntity.getPosFromTag(tag), tag); }

    /**
     * Does nothing in this stub; Minecraft records the position in the chunk's post-processing
     * lists.
     */
    public void markPosForPostprocessing(BlockPos pos) {}

    private final net.minecraft.world.level.lighting.ChunkSkyLightSources skyLightSources = new net.minecraft.world.level.lighting.ChunkSkyLightSources();

    public net.minecraft.world.level.lighting.ChunkSkyLightSources getSkyLightSources() { return skyLightSources; }

    // ---- heightmaps ----
    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() { return java.util.Collections.unmodifiableSet(heightmaps.entrySet()); }

    public void setHeightmap(Heightmap.Types type, long[] data) { getOrCreateHeightmapUnprimed(type).setRawData(this, type, data); }

    /**
     * Heightmaps made here start unprimed and nothing computes them from the blocks.
     */
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) { return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t)); }

    /** Y of the highest block matching the heightmap type in the column (local or absolute x/z), or min height - 1. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // A heightmap type not yet present is created unprimed here, so its answer does not
        // reflect the chunk's blocks, unlike Minecraft, which primes a missing heightmap before
        // reading it.
        return getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    // ---- status and generation data ----
    public abstract ChunkStatus getPersistedStatus();

    public UpgradeData getUpgradeData() { return upgradeData; }

    public BlendingData getBlendingData() { return blendingData; }

    public BelowZeroRetrogen getBelowZeroRetrogen() { return null; }

    public long getInhabitedTime() { return inhabitedTime; }

    public void setInhabitedTime(long time) { this.inhabitedTime = time; }

    public boolean isLightCorrect() { return isLightCorrect; }

    public void setLightCorrect(boolean correct) { this.isLightCorrect = correct; unsaved = true; }

    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }

    public Map<Structure, StructureStart> getAllStarts() { return java.util.Collections.unmodifiableMap(structureStarts); }

    public void setAllStarts(Map<Structure, StructureStart> starts) { structureStarts.clear(); structureStarts.putAll(starts); unsaved = true; }

    public void addReferenceForStructure(Structure structure, long reference) {
        structuresRefences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference);
        unsaved = true;
    }

    public Map<Structure, LongSet> getAllReferences() { return java.util.Collections.unmodifiableMap(structuresRefences); }

}
