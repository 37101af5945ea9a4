// Stand-in for net.minecraft.world.entity.monster.EnderMan: the host type the mod compiles and runs against.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.NeutralMob;

public class EnderMan extends Monster implements NeutralMob {
}
