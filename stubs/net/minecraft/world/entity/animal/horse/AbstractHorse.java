// Stand-in for net.minecraft.world.entity.animal.horse.AbstractHorse: the host type the mod compiles and runs against.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.animal.Animal;

public abstract class AbstractHorse extends Animal {
}
