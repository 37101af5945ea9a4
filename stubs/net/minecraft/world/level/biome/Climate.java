// Stand-in for net.minecraft.world.level.biome.Climate: climate sampling for biome lookup (no noise here).
package net.minecraft.world.level.biome;

public class Climate {
    public static Sampler empty() { return new Sampler(); }

    public static class Sampler {
        public Sampler() {}
    }
}
