// Stand-in for net.minecraft.world.entity.item.FallingBlockEntity: the host type the mod compiles and runs against.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;

public class FallingBlockEntity extends Entity {
}
