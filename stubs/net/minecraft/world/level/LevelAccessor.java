// Stand-in for net.minecraft.world.level.LevelAccessor: the host type the mod compiles and runs against.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
