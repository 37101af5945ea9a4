// Stand-in for net.minecraft.world.level.biome.BiomeSpecialEffects: a biome's colours.
package net.minecraft.world.level.biome;

import java.util.Optional;

public class BiomeSpecialEffects {
    private final int fogColor, waterColor, waterFogColor, skyColor;
    private final Optional<Integer> foliageColorOverride, grassColorOverride;

    /**
     * Public here, whereas Minecraft builds these effects through BiomeSpecialEffects.Builder with
     * more fields.
     */
    public BiomeSpecialEffects(int fogColor, int waterColor, int waterFogColor, int skyColor, Optional<Integer> foliage, Optional<Integer> grass) {
        this.fogColor = fogColor; this.waterColor = waterColor; this.waterFogColor = waterFogColor; this.skyColor = skyColor;
        this.foliageColorOverride = foliage; this.grassColorOverride = grass;
    }

    public int getFogColor() { return fogColor; }

    public int getWaterColor() { return waterColor; }

    public int getSkyColor() { return skyColor; }

    public Optional<Integer> getGrassColorOverride() { return grassColorOverride; }
}
