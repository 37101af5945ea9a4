// Stand-in for net.minecraft.client.renderer.entity.EntityRendererProvider: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {
}
