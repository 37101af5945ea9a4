/*
 * Fixed ballista bolt: a long shaft along z with an iron head at the front and fletching at the back, centred on the entity origin, 64x32 texture.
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

public class FixedBallistaBoltModel<T extends Entity> extends EntityModel<T> {
    /**
     * Layer key for "fixed_ballista_bolt"; bake it from createBodyLayer so the constructor finds
     * "body".
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "fixed_ballista_bolt"), "main");

    private final ModelPart body;

    public FixedBallistaBoltModel(ModelPart root) {
        // The name must match the child created in createBodyLayer.
        this.body = root.getChild("body");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Negative z is the front: the 1x1 shaft spans z -12 to 12, the 2x2 head fills z -15 to
        // -12 in front of it, and two zero-thickness planes, one flat and one upright, cross at z
        // 9 to 12 as fletching. The shaft's unfolded faces take 2*(24+1)=50 by 24+1=25 pixels, so
        // the other pieces start at row 25.
        mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-0.5F, -0.5F, -12.0F, 1.0F, 1.0F, 24.0F).texOffs(0, 25).addBox(-1.0F, -1.0F, -15.0F, 2.0F, 2.0F, 3.0F).texOffs(10, 25).addBox(-2.0F, 0.0F, 9.0F, 4.0F, 0.0F, 3.0F).texOffs(20, 25).addBox(0.0F, -2.0F, 9.0F, 0.0F, 4.0F, 3.0F), PartPose.ZERO);
        // 64 wide because the shaft strip alone is 50 pixels across; 32 tall covers row 25 and the
        // pieces under it.
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
        // The bolt has no moving parts, so setupAnim above is empty and the part is drawn as
        // baked.
        this.body.render(poseStack, consumer, packedLight, packedOverlay, color);
    }
}
