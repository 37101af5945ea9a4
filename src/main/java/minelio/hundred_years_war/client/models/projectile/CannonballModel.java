/*
 * Stone or iron cannonball: a rounded ball made of three crossed boxes centred on the entity origin, 32x32 texture. Culverin and great cannon balls reuse it at other scales.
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

public class CannonballModel<T extends Entity> extends EntityModel<T> {
    /**
     * Layer key for "cannonball"; the baked layer must come from createBodyLayer so the root has
     * the "body" child read below.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "cannonball"), "main");

    private final ModelPart body;

    public CannonballModel(ModelPart root) {
        // Name must match the "body" child built in createBodyLayer.
        this.body = root.getChild("body");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // A 4-cube plus three bars, each 5 long on one axis and 3 on the others, pushed through
        // its faces to round the silhouette. The UV offsets keep the four face strips apart: the
        // cube takes 16x8 at 0,0, the x bar 16x6 at 0,8, the y bar 12x8 at 0,16, and the z bar
        // 2*(5+3)=16 by 5+3=8 at 16,0, ending exactly at the right edge.
        mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F).texOffs(0, 8).addBox(-2.5F, -1.5F, -1.5F, 5.0F, 3.0F, 3.0F).texOffs(0, 16).addBox(-1.5F, -2.5F, -1.5F, 3.0F, 5.0F, 3.0F).texOffs(16, 0).addBox(-1.5F, -1.5F, -2.5F, 3.0F, 3.0F, 5.0F), PartPose.ZERO);
        // The texture size must match the image; 32x32 is the smallest square that holds the
        // regions above.
        return LayerDefinition.create(mesh, 32, 32);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
        // No animation, so the baked part is drawn as is with the caller's colour.
        this.body.render(poseStack, consumer, packedLight, packedOverlay, color);
    }
}
