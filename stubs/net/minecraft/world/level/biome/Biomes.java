// Stand-in for net.minecraft.world.level.biome.Biomes: keys of vanilla biomes, and the plains biome every stand-in column uses.
package net.minecraft.world.level.biome;

import java.util.Optional;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    /** The biome value used where the stand-in needs one. */
    public static final Biome PLAINS_BIOME = new Biome(0.8F, true,
            new BiomeSpecialEffects(12638463, 4159204, 329011, 7907327, Optional.empty(), Optional.empty()));
    /** The plains biome registered in the biome registry, as the stand-in's biome sources and managers hand it out. */
    public static final net.minecraft.core.Holder.Reference<Biome> PLAINS_HOLDER =
            net.minecraft.core.Registry.registerForHolder(net.minecraft.core.registries.BuiltInRegistries.BIOME, PLAINS, PLAINS_BIOME);

    private static ResourceKey<Biome> key(String id) { return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(id)); }
}
