// Stand-in for net.minecraft.world.entity.animal.horse.Horse: the host type the mod compiles and runs against.
package net.minecraft.world.entity.animal.horse;

public class Horse extends AbstractHorse {
}
