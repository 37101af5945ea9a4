// Stand-in for net.minecraft.world.level.LevelReader: the host type the mod compiles and runs against.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter, CollisionGetter {
}
