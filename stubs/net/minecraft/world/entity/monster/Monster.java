// Stand-in for net.minecraft.world.entity.monster.Monster: the host type the mod compiles and runs against.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.PathfinderMob;

public abstract class Monster extends PathfinderMob implements Enemy {
}
