// Stand-in for net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: the host type the mod compiles and runs against.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.Container;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
}
