// Stand-in for net.minecraft.client.renderer.entity.ArrowRenderer: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.projectile.AbstractArrow;

public abstract class ArrowRenderer<T extends AbstractArrow> extends EntityRenderer<T> {
}
