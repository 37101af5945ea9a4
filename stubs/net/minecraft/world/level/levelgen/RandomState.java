// Stand-in for net.minecraft.world.level.levelgen.RandomState: a generator's noise state (only the biome sampler is reached).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private final Climate.Sampler sampler = Climate.empty();

    public Climate.Sampler sampler() { return sampler; }
}
