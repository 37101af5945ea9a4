// Stand-in for net.minecraft.world.entity.boss.wither.WitherBoss: the host type the mod compiles and runs against.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class WitherBoss extends Monster implements RangedAttackMob {
}
