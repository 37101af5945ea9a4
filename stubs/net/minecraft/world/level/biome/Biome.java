// Stand-in for net.minecraft.world.level.biome.Biome: a biome's climate and colours (plains values by default).
package net.minecraft.world.level.biome;

/**
 * Unlike vanilla, it holds no spawn or generation settings and no per-position temperature.
 */
public class Biome {
    private final float baseTemperature;
    private final boolean hasPrecipitation;
    private final BiomeSpecialEffects specialEffects;

    public Biome(float baseTemperature, boolean hasPrecipitation, BiomeSpecialEffects specialEffects) {
        this.baseTemperature = baseTemperature; this.hasPrecipitation = hasPrecipitation; this.specialEffects = specialEffects;
    }

    public float getBaseTemperature() { return baseTemperature; }

    public boolean hasPrecipitation() { return hasPrecipitation; }

    public BiomeSpecialEffects getSpecialEffects() { return specialEffects; }

    public int getWaterColor() { return specialEffects.getWaterColor(); }

    public int getFogColor() { return specialEffects.getFogColor(); }

    public int getSkyColor() { return specialEffects.getSkyColor(); }

}
