// Stand-in for net.minecraft.world.level.block.entity.BannerPatternLayers: the host type the mod compiles and runs against.
package net.minecraft.world.level.block.entity;

public record BannerPatternLayers() {
}
