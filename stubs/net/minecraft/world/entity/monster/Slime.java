// Stand-in for net.minecraft.world.entity.monster.Slime: the host type the mod compiles and runs against.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Mob;

public class Slime extends Mob implements Enemy {
}
