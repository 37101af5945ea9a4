/*
 * Draws the cannonball with CannonballModel, tumbling slowly as it flies. The spin rate depends only on age and entity id, so each ball keeps a steady pattern.
 * The culverin and great cannon balls extend it with their own texture and size.
 */
package minelio.hundred_years_war.client.renderer.projectile;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.projectile.CannonballModel;
import minelio.hundred_years_war.main.entity.entities.projectile.CannonballEntity;

/**
 * Draws a ball entity with one shared model, a texture and a uniform size picked by the
 * constructor: the pose is lifted, scaled, then spun about x and y by an angle growing with age,
 * and the model is drawn before the pose is popped. The public constructor gives the plain ball at
 * size 1.0; subclasses pass their own texture and size through the protected one. super.render
 * runs after the pop, outside the spin.
 */
public class CannonballRenderer extends EntityRenderer<CannonballEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/cannonball.png");
    private final CannonballModel<CannonballEntity> model;
    private final ResourceLocation texture;
    /**
     * Uniform size factor, applied to both the lift and the model.
     */
    private final float scale;

    public CannonballRenderer(EntityRendererProvider.Context context) {
        this(context, TEXTURE, 1.0F);
    }

    protected CannonballRenderer(EntityRendererProvider.Context context, ResourceLocation texture, float scale) {
        super(context);
        this.model = new CannonballModel<>(context.bakeLayer(CannonballModel.LAYER_LOCATION));
        this.texture = texture;
        this.scale = scale;
    }

    @Override
    public void render(CannonballEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // The lift is multiplied by the scale and applied before scaling, so it is in world units:
        // 0.125 at size 1.0, 0.0875 at 0.7, 0.225 at 1.8.
        poseStack.translate(0.0F, 0.125F * this.scale, 0.0F);
        poseStack.scale(this.scale, this.scale, this.scale);
        // Adding partialTicks keeps the spin smooth between ticks.
        float age = entity.tickCount + partialTicks;
        // id % 7 gives 0 to 6 for non-negative ids, so the factor runs from 1.0 to 1.9; id 10
        // gives 3 and a factor of 1.45.
        float spin = 1.0F + (entity.getId() % 7) * 0.15F;
        // About x the ball turns 12 degrees per tick times the factor, about y 5 degrees; at age
        // 20 with factor 1.45 that is 348 and 145 degrees.
        poseStack.mulPose(Axis.XP.rotationDegrees(age * 12.0F * spin));
        poseStack.mulPose(Axis.YP.rotationDegrees(age * 5.0F * spin));
        this.model.renderToBuffer(poseStack, buffer.getBuffer(RenderType.entityCutout(this.getTextureLocation(entity))), packedLight,
                OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        poseStack.popPose();
        // Called after popPose, so the name tag drawn by the base renderer is not spun or scaled.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(CannonballEntity entity) {
        return this.texture;
    }
}
