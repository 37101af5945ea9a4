// Stand-in for net.minecraft.world.entity.ambient.AmbientCreature: the host type the mod compiles and runs against.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.Mob;

public abstract class AmbientCreature extends Mob {
}
