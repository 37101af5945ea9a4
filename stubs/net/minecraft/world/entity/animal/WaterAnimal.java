// Stand-in for net.minecraft.world.entity.animal.WaterAnimal: the host type the mod compiles and runs against.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.PathfinderMob;

public abstract class WaterAnimal extends PathfinderMob {
}
