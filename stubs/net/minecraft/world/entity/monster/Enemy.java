// Stand-in for net.minecraft.world.entity.monster.Enemy: the host type the mod compiles and runs against.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
