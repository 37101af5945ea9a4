// Stand-in for net.minecraft.world.level.block.entity.BannerPatterns: keys of vanilla banner patterns.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only three keys are defined here, while Minecraft's class lists every built-in banner pattern.
 */
public class BannerPatterns {
    public static final ResourceKey<BannerPattern> BASE = key("base");
    public static final ResourceKey<BannerPattern> STRAIGHT_CROSS = key("straight_cross");
    public static final ResourceKey<BannerPattern> FLOWER = key("flower");

    private static ResourceKey<BannerPattern> key(String id) { return ResourceKey.create(Registries.BANNER_PATTERN, ResourceLocation.withDefaultNamespace(id)); }
}
