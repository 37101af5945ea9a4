/*
 * Base renderer for the galley ships: it wraps the cached mesh render with an appearance set-up
 * before and the connection bridges after, and widens frustum culling so bridges stay visible.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import minelio.hundred_years_war.client.models.navy.NavyMeshModel;
import minelio.hundred_years_war.client.render.mesh.CachedMobRenderer;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.CustomizableShipEntity;

public abstract class NavyMobRenderer<T extends AbstractGalleyEntity, M extends NavyMeshModel<T>>
        extends CachedMobRenderer<T, M> {

    protected NavyMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (entity instanceof CustomizableShipEntity shipEntity) {
            // Only customizable ships get this call, and it comes before super.render draws the
            // hull and its layers.
            ShipAppearanceTextures.beginAppearance(shipEntity);
        }
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        // Bridges are drawn after the hull with the same stack, buffers and light.
        NavyBridgeRenderer.render(entity, partialTicks, poseStack, bufferSource, packedLight);
    }

    @Override
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        double renderScale = entity.getModelScale() * entity.getScale();
        // The radius grows with render scale: extent 40 at scale 1 gives 40 × 0.0227 + 0.15 ≈
        // 1.06.
        double radius = model.visualBounds().extent() * renderScale * Math.toRadians(1.3) + 0.15;
        // Connected ships also draw their bridges, which reach beyond the hull.
        if (!entity.getNavyConnections().isEmpty()) {
            radius += 17.0;
        }
        // The last argument is minus the draft, matching the sink applied in GalleyRenderPose.
        return model.visualBounds().visible(entity, frustum, camX, camY, camZ, renderScale, radius, -entity.getDraft());
    }
}
