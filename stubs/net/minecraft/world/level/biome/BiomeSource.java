// Stand-in for net.minecraft.world.level.biome.BiomeSource: biomes of a generator (plains everywhere here).
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;

public class BiomeSource {
    private static final Holder<Biome> PLAINS = Biomes.PLAINS_HOLDER;

    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) { return PLAINS; }

}
