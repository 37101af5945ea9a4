// Stand-in for net.minecraft.world.entity.PathfinderMob: the host type the mod compiles and runs against.
package net.minecraft.world.entity;

public abstract class PathfinderMob extends Mob {
}
