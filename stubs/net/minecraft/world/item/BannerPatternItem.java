// Stand-in for net.minecraft.world.item.BannerPatternItem: the host type the mod compiles and runs against.
package net.minecraft.world.item;

public class BannerPatternItem extends Item {
}
