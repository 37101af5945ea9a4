/*
 * Trebuchet stone: a large boulder of two crossed boxes centred on the entity origin, 64x64 texture; the renderer scales and tumbles it.
 */
package minelio.hundred_years_war.client.models.projectile;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class TrebuchetsBulletModel<T extends Entity> extends EntityModel<T> {
    /**
     * Layer key for "trebuchets_bullet"; bake it from createBodyLayer so "body" exists.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "trebuchets_bullet"), "main");

    private final ModelPart body;

    public TrebuchetsBulletModel(ModelPart root) {
        // The name must match the "body" child built in createBodyLayer.
        this.body = root.getChild("body");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The 10-cube spans -5 to 5; the 12x7x8 box stays inside it in y (-3.5 to 3.5) and z (-4
        // to 4) and pokes out 1 unit on each x side. The cube's faces take 2*(10+10)=40 by 20
        // pixels, so the second box starts at row 20 and takes 2*(8+12)=40 by 8+7=15, ending at
        // row 35.
        mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-5.0F, -5.0F, -5.0F, 10.0F, 10.0F, 10.0F).texOffs(0, 20).addBox(-6.0F, -3.5F, -4.0F, 12.0F, 7.0F, 8.0F), PartPose.ZERO);
        // 64x64 covers the 40-wide strips and the 35 rows used.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
        // Drawn as baked; any scaling or tumbling comes from the PoseStack the caller sets up.
        this.body.render(poseStack, consumer, packedLight, packedOverlay, color);
    }
}
