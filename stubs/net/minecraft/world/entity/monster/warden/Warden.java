// Stand-in for net.minecraft.world.entity.monster.warden.Warden: the host type the mod compiles and runs against.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.monster.Monster;

public class Warden extends Monster {
}
