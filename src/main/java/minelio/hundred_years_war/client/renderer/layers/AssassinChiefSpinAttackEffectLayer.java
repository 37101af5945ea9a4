/*
 * Whirling wind around the assassin chief while it dashes: two open boxes, textured with the
 * vanilla riptide swirl, spin around the body in opposite directions, like the riptide effect of
 * a player. The swirl geometry is built here, so it needs no registered model layer.
 */
package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinChiefEntity;

/**
 * Draws a whirl around the assassin chief while it dashes, only when isDashing is true. One open
 * box of 16×32×16 model units is built and baked once in the constructor, with a 64×64 texture,
 * and drawn with the riptide texture in cutout, no-cull mode. Because culling is off, the insides
 * of the box show. Each frame, three copies are drawn. Each copy has its own spin rate, size and
 * height. Each copy is pushed and popped so its transforms do not affect the next.
 */
public class AssassinChiefSpinAttackEffectLayer<T extends DesertRaiderAssassinChiefEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/trident_riptide.png");
    private final ModelPart box;

    public AssassinChiefSpinAttackEffectLayer(RenderLayerParent<T, M> parent, EntityModelSet modelSet) {
        super(parent);
        MeshDefinition mesh = new MeshDefinition();
        // The cube is centred on the origin (−8..8, −16..16, −8..8), so scaling and rotating it
        // keep it centred on the body axis.
        mesh.getRoot().addOrReplaceChild("box", CubeListBuilder.create().texOffs(0, 0).addBox(-8.0F, -16.0F, -8.0F, 16.0F, 32.0F, 16.0F),
                PartPose.ZERO);
        this.box = LayerDefinition.create(mesh, 64, 64).bakeRoot().getChild("box");
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!entity.isDashing()) {
            return;
        }
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        for (int i = 0; i < 3; i++) {
            poseStack.pushPose();
            // The spin rate grows with the index. For i=1 the angle is −50 × ageInTicks, for i=2
            // it is −55 × ageInTicks.
            float angle = ageInTicks * (float) (-(45 + i * 5));
            poseStack.mulPose(Axis.YP.rotationDegrees(angle));
            // The scale grows as 0.75 × i, so i=1 gives 0.75 and i=2 gives 1.5.
            float scale = 0.75F * i;
            poseStack.scale(scale, scale, scale);
            // The offset is applied after scaling, so it is in scaled units. i=1 shifts by 0.4,
            // i=2 by 1.0.
            poseStack.translate(0.0F, -0.2F + 0.6F * i, 0.0F);
            this.box.render(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
    }
}
