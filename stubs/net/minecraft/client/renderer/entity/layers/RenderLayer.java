// Stand-in for net.minecraft.client.renderer.entity.layers.RenderLayer: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

public abstract class RenderLayer<T extends Entity, M extends EntityModel<T>> {
}
