// Stand-in for net.minecraft.world.level.block.entity.BannerPatterns: the host type the mod compiles and runs against.
package net.minecraft.world.level.block.entity;

public class BannerPatterns {
}
