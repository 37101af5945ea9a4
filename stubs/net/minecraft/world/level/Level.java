// Stand-in for net.minecraft.world.level.Level: the host type the mod compiles and runs against.
package net.minecraft.world.level;

public abstract class Level implements LevelAccessor {
}
