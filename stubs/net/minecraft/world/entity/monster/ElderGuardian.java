// Stand-in for net.minecraft.world.entity.monster.ElderGuardian: the host type the mod compiles and runs against.
package net.minecraft.world.entity.monster;

public class ElderGuardian extends Monster {
}
