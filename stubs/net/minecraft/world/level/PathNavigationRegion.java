// Stand-in for net.minecraft.world.level.PathNavigationRegion: the host type the mod compiles and runs against.
package net.minecraft.world.level;

public class PathNavigationRegion implements BlockGetter, CollisionGetter {
}
