/*
 * Lead ball fired by hand cannons: a small cube centred on the entity origin, 16x16 texture; the renderer orients and scales it.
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

public class BulletModel<T extends Entity> extends EntityModel<T> {
    /**
     * Layer key for the "bullet" model; the same location must be baked from createBodyLayer so
     * the root handed to the constructor holds a "body" child.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bullet"), "main");

    private final ModelPart body;

    public BulletModel(ModelPart root) {
        // getChild looks the part up by name, so "body" must match the name given in
        // createBodyLayer.
        this.body = root.getChild("body");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The box runs from -1 to 1 on each axis, a 2-unit cube centred on the origin, so any turn
        // the renderer applies spins it in place; its unfolded faces take 2*(2+2)=8 by 2+2=4
        // pixels from the corner.
        mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 16, 16);
    }

    /**
     * Left empty because there is nothing to pose; the part keeps its baked pose.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
        // Draws the single part with the caller's light, overlay and packed colour unchanged.
        this.body.render(poseStack, consumer, packedLight, packedOverlay, color);
    }
}
