// Stand-in for net.minecraft.world.entity.monster.AbstractSkeleton: the host type the mod compiles and runs against.
package net.minecraft.world.entity.monster;

public abstract class AbstractSkeleton extends Monster implements RangedAttackMob {
}
