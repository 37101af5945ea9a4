// Stand-in for net.minecraft.world.level.BlockGetter: the host type the mod compiles and runs against.
package net.minecraft.world.level;

public interface BlockGetter extends LevelHeightAccessor {
}
