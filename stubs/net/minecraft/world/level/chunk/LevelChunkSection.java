// Stand-in for net.minecraft.world.level.chunk.LevelChunkSection: one 16x16x16 cube of block states (and 4x4x4 biomes) with a non-air count.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
    public static final int SECTION_SIZE = 4096;
    private short nonEmptyBlockCount;
    private short tickingBlockCount;
    private short tickingFluidCount;
    private final PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states; this.biomes = biomes;
        recalcBlockCounts();
    }

    public LevelChunkSection(Registry<Biome> biomeRegistry) {
        this.states = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
        this.biomes = new PalettedContainer<>(biomeRegistry, net.minecraft.world.level.biome.Biomes.PLAINS_HOLDER, PalettedContainer.Strategy.SECTION_BIOMES); // plains, as everywhere in the stand-in
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    public FluidState getFluidState(int x, int y, int z) { return states.get(x, y, z).getFluidState(); }

    /**
     * This and release do nothing here; Minecraft locks the section's containers.
     */
    public void acquire() {}

    public void release() {}

    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }

    /**
     * useLocks is ignored in this stub.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        if (old.isRandomlyTicking()) tickingBlockCount--;
        if (state.isRandomlyTicking()) tickingBlockCount++;
        // Counts any non-empty fluid, unlike Minecraft, which counts only randomly ticking fluids;
        // recalcBlockCounts does the same.
        if (!old.getFluidState().isEmpty()) tickingFluidCount--;
        if (!state.getFluidState().isEmpty()) tickingFluidCount++;
        return old;
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }

    public boolean maybeHas(java.util.function.Predicate<BlockState> predicate) { return states.maybeHas(predicate); }

    public boolean isRandomlyTicking() { return tickingBlockCount > 0 || tickingFluidCount > 0; }

    public void recalcBlockCounts() {
        int[] counts = new int[3];
        states.count((state, n) -> {
            if (!state.isAir()) counts[0] += n;
            if (state.isRandomlyTicking()) counts[1] += n;
            if (!state.getFluidState().isEmpty()) counts[2] += n;
        });
        nonEmptyBlockCount = (short) counts[0];
        tickingBlockCount = (short) counts[1];
        tickingFluidCount = (short) counts[2];
    }

    /** The section's blocks on the wire (the client's section reads them back; biomes stay plains). */
    public void write(net.minecraft.network.FriendlyByteBuf buf) { states.write(buf); }

    public void read(net.minecraft.network.FriendlyByteBuf buf) {
        states.read(buf);
        recalcBlockCounts();
    }

    public PalettedContainer<BlockState> getStates() { return states; }

    public PalettedContainerRO<Holder<Biome>> getBiomes() { return biomes; }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes.get(x, y, z); }

}
