/*
 * Draws the mangonel projectile as its baked model, scaled up and tumbling on three axes, in place
 * of the arrow drawing the parent renderer would produce. The spin depends only on the entity's
 * age and id, so each projectile keeps its own steady pattern from frame to frame.
 */
package minelio.hundred_years_war.client.renderer.projectile;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.projectile.MangonelsBulletModel;
import minelio.hundred_years_war.main.entity.entities.projectile.MangonelsBulletEntity;

public class MangonelsBulletRenderer extends ArrowRenderer<MangonelsBulletEntity> {
    private final MangonelsBulletModel<MangonelsBulletEntity> model;

    public MangonelsBulletRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new MangonelsBulletModel<>(context.bakeLayer(MangonelsBulletModel.LAYER_LOCATION));
    }

    @Override
    public void render(MangonelsBulletEntity entity, float entityYaw, float partialTicks, 
                      PoseStack poseStack, MultiBufferSource buffer, int packedLight) {

        // This push and the matching pop keep the scale and rotations from leaking into whatever
        // is drawn after this entity.
        poseStack.pushPose();

        // 1.25倍放大炮弹尺寸
        poseStack.scale(1.25f, 1.25f, 1.25f);

        // 随机化旋转系数 - 使每个巨型炮弹的旋转方式都不同
        float ticksExisted = entity.tickCount + partialTicks;

        // 根据实体ID生成固定的随机值，使每个实体有自己独特的旋转模式
        int entityId = entity.getId();

        // 生成三个不同的旋转因子
        float randomFactor1 = ((entityId * 31) % 20) / 10.0f + 0.5f; // 范围约为0.5-2.4
        // For id 3 the three factors come to 1.8, 1.4 and 2.1, since 93 mod 20 is 13, 51 mod 15 is
        // 6 and 69 mod 18 is 15.
        float randomFactor2 = ((entityId * 17) % 15) / 10.0f + 0.8f; // 范围约为0.8-2.2
        float randomFactor3 = ((entityId * 23) % 18) / 10.0f + 0.6f; // 范围约为0.6-2.3

        // 更加随机的方向变化
        float wobbleX = Mth.sin(ticksExisted * 0.05F) * 5.0F;
        // Each wobble stays within 5 degrees either way and runs at its own rate, so the axes
        // drift out of step.
        float wobbleY = Mth.cos(ticksExisted * 0.07F) * 5.0F;
        float wobbleZ = Mth.sin(ticksExisted * 0.06F + 0.3F) * 5.0F;

        // 基于实体随机因子的旋转角度
        poseStack.mulPose(Axis.XP.rotationDegrees(ticksExisted * 5.0F * randomFactor1 + wobbleX));
        // The X turn grows linearly with age: for id 3 at age 10 it is 10 times 5 times 1.8, which
        // is 90 degrees, plus about 2.4 degrees of wobble, and the Y and Z turns follow the same
        // form with their own rates.
        poseStack.mulPose(Axis.YP.rotationDegrees(ticksExisted * 3.0F * randomFactor2 + wobbleY));
        poseStack.mulPose(Axis.ZP.rotationDegrees(ticksExisted * 2.0F * randomFactor3 + wobbleZ));

        // 渲染模型
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutout(this.getTextureLocation(entity)));
        // An all-ones color argument leaves the texture's colors unchanged, and NO_OVERLAY skips
        // the hurt tint.
        this.model.renderToBuffer(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);

        poseStack.popPose();

    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(MangonelsBulletEntity entity) {
        // The texture is fixed and is the same for every entity.
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/mangonels_bullet.png");
    }
}
