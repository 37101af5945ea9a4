// Stand-in for net.minecraft.world.entity.animal.camel.Camel: the host type the mod compiles and runs against.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.world.entity.animal.horse.AbstractHorse;

public class Camel extends AbstractHorse {
}
