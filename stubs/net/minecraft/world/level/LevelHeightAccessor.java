// Stand-in for net.minecraft.world.level.LevelHeightAccessor: the host type the mod compiles and runs against.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
}
