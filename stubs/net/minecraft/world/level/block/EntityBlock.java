// Stand-in for net.minecraft.world.level.block.EntityBlock: the host type the mod compiles and runs against.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
