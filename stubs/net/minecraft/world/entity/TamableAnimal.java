// Stand-in for net.minecraft.world.entity.TamableAnimal: the host type the mod compiles and runs against.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
}
