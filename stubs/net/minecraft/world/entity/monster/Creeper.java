// Stand-in for net.minecraft.world.entity.monster.Creeper: the host type the mod compiles and runs against.
package net.minecraft.world.entity.monster;

public class Creeper extends Monster {
}
