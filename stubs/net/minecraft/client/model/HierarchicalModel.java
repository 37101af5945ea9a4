// Stand-in for net.minecraft.client.model.HierarchicalModel: the host type the mod compiles and runs against.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
}
