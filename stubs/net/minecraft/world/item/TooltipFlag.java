// Stand-in for net.minecraft.world.item.TooltipFlag: the host type the mod compiles and runs against.
package net.minecraft.world.item;

public interface TooltipFlag {
}
