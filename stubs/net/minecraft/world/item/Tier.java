// Stand-in for net.minecraft.world.item.Tier: the host type the mod compiles and runs against.
package net.minecraft.world.item;

public interface Tier {
}
