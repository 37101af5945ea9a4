// Stand-in for net.minecraft.client.model.EntityModel: the host type the mod compiles and runs against.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
}
