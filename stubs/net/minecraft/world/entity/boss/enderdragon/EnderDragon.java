// Stand-in for net.minecraft.world.entity.boss.enderdragon.EnderDragon: the host type the mod compiles and runs against.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

public class EnderDragon extends Mob implements Enemy {
}
