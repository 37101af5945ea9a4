/*
 * Base for the siege renderers, adding frustum culling against a VisualBounds box. Subclasses
 * build that box in their constructors with one includeVisualModel call per model and draw scale.
 * shouldRender tests this box in place of the default check, except in poses that move the body
 * away from it.
 */
package minelio.hundred_years_war.client.renderer.siege;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Mob;

import minelio.hundred_years_war.client.render.mesh.CachedMobRenderer;
import minelio.hundred_years_war.client.render.mesh.RigidModel;
import minelio.hundred_years_war.client.render.mesh.VisualBounds;

public abstract class SiegeMobRenderer<T extends Mob, M extends EntityModel<T>> extends CachedMobRenderer<T, M> {
    private final VisualBounds bounds = new VisualBounds();

    protected SiegeMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    /**
     * Only RigidModel instances contribute their mesh bounds; any other model is skipped and
     * leaves the box unchanged.
     */
    protected final void includeVisualModel(EntityModel<?> visualModel, double scale) {
        if (visualModel instanceof RigidModel rigidModel) {
            bounds.include(rigidModel.rigidMesh().bounds(), scale);
        }
    }

    @Override
    public boolean shouldRender(T entity, Frustum frustum, double x, double y, double z) {
        // Dying, spin-attacking, sleeping and upside-down entities are always drawn, because in
        // those states the body is rotated or laid out and the upright box would not cover it.
        if (entity.deathTime > 0 || entity.isAutoSpinAttack()
            || entity.isSleeping() || LivingEntityRenderer.isEntityUpsideDown(entity)) {
            return true;
        }
        // The entity's own scale and a fixed 0.25 are passed along with the render position.
        return bounds.visible(entity, frustum, x, y, z, entity.getScale(), 0.25D);
    }
}
