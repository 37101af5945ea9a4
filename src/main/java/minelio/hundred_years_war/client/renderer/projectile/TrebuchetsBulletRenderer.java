/*
 * Draws the trebuchet projectile as its baked model at one and a half times its size, tumbling on
 * three axes, instead of the arrow drawing the parent renderer would produce. Rotation is computed
 * from age and entity id alone, so every projectile spins in a repeatable way of its own.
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

import minelio.hundred_years_war.client.models.projectile.TrebuchetsBulletModel;
import minelio.hundred_years_war.main.entity.entities.projectile.TrebuchetsBulletEntity;

public class TrebuchetsBulletRenderer extends ArrowRenderer<TrebuchetsBulletEntity> {
    private final TrebuchetsBulletModel<TrebuchetsBulletEntity> model;

    public TrebuchetsBulletRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new TrebuchetsBulletModel<>(context.bakeLayer(TrebuchetsBulletModel.LAYER_LOCATION));
    }

    @Override
    public void render(TrebuchetsBulletEntity entity, float entityYaw, float partialTicks,
                      PoseStack poseStack, MultiBufferSource buffer, int packedLight) {

        // The pose pushed here is popped at the end, so the transform affects only this model.
        poseStack.pushPose();

        // 1.5倍放大炮弹尺寸
        poseStack.scale(1.5f, 1.5f, 1.5f);

        // 添加随机旋转动画 - 每个实体使用不同的旋转模式
        float ticksExisted = entity.tickCount + partialTicks;

        // 根据实体ID生成固定的随机值，使每个实体有自己独特的旋转模式
        int entityId = entity.getId();

        // 生成三个不同的旋转因子
        float randomFactor1 = ((entityId * 31) % 20) / 10.0f + 0.5f; // 范围约为0.5-2.4
        // For id 7 the factors are 2.2, 2.2 and 2.3, because 217 mod 20 is 17, 119 mod 15 is 14
        // and 161 mod 18 is 17.
        float randomFactor2 = ((entityId * 17) % 15) / 10.0f + 0.8f; // 范围约为0.8-2.2
        float randomFactor3 = ((entityId * 23) % 18) / 10.0f + 0.6f; // 范围约为0.6-2.3

        // 添加更加随机的方向变化
        float wobbleX = Mth.sin(ticksExisted * 0.05F) * 5.0F;
        // The three wobbles are each bounded by 5 degrees and run at different rates, adding a
        // slow, irregular drift on top of the steady spin.
        float wobbleY = Mth.cos(ticksExisted * 0.07F) * 5.0F;
        float wobbleZ = Mth.sin(ticksExisted * 0.06F + 0.3F) * 5.0F;

        // 基于实体随机因子的旋转角度
        poseStack.mulPose(Axis.XP.rotationDegrees(ticksExisted * 5.0F * randomFactor1 + wobbleX));
        // For id 7 at age 10, the X turn is 10 times 5 times 2.2, which is 110 degrees, plus about
        // 2.4 degrees of wobble. The Y turn is 66 degrees plus 5 times cos 0.7, which is about
        // 3.8.
        poseStack.mulPose(Axis.YP.rotationDegrees(ticksExisted * 3.0F * randomFactor2 + wobbleY));
        poseStack.mulPose(Axis.ZP.rotationDegrees(ticksExisted * 2.0F * randomFactor3 + wobbleZ));

        // 渲染模型
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutout(this.getTextureLocation(entity)));
        // An all-ones color argument keeps the texture as drawn, and NO_OVERLAY skips the hurt
        // tint.
        this.model.renderToBuffer(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);

        poseStack.popPose();

    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(TrebuchetsBulletEntity entity) {
        // The same texture serves every entity and is bound through entityCutout, so fully
        // transparent texels are cut out.
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/trebuchets_bullet.png");
    }
}
