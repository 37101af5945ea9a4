// Stand-in for net.minecraft.client.model.HorseModel: the host type the mod compiles and runs against.
package net.minecraft.client.model;

import net.minecraft.world.entity.animal.horse.AbstractHorse;

public class HorseModel<T extends AbstractHorse> extends EntityModel<T> {
}
