// Stand-in for net.minecraft.world.level.biome.BiomeManager: biome lookup by position (plains everywhere here).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
    public static final BiomeManager EMPTY = new BiomeManager();
    private static final Holder<Biome> PLAINS = Biomes.PLAINS_HOLDER;

    /**
     * Ignores pos, whereas Minecraft samples biomes from its source.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return PLAINS; }

    public BiomeManager withDifferentSource(NoiseBiomeSource source) { return this; }

    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int x, int y, int z);
    }
}
