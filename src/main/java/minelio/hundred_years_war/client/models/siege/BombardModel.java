/*
 * Deployed bombard: a heavy wooden bed with a thick barrel raised on it, plain boxes on a 128x128
 * texture. Nothing moves; the packed form is BombardCartModel.
 */
package minelio.hundred_years_war.client.models.siege;

import java.util.Set;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.siege.BombardEntity;

public class BombardModel extends RigidSiegeModel<BombardEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bombard"), "main");

    public BombardModel(ModelPart root) {
        // The empty set means no part is treated as moving; setupAnim changes nothing.
        super(root, Set.of());
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The offset of 24 puts the ground at y 0 inside "parts", which root() returns.
        PartDefinition parts = mesh.getRoot().addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
        // The 6-high bed spans y -6..0, resting on the ground.
        parts.addOrReplaceChild("bed", CubeListBuilder.create().texOffs(0, 0).addBox(-9.0F, -6.0F, -18.0F, 18.0F, 6.0F, 36.0F), PartPose.ZERO);
        // The wide front box spans z -22..8 and a narrower 12-square box sits directly behind it
        // at z 8..18. The pivot at y -13 with a half height of 7 puts the barrel's bottom at -6,
        // the bed top, and the -0.12 rad x rotation tilts it about that pivot as part of its baked
        // pose.
        parts.addOrReplaceChild("barrel", CubeListBuilder.create()
                .texOffs(0, 42).addBox(-7.0F, -7.0F, -22.0F, 14.0F, 14.0F, 30.0F)
                .texOffs(0, 86).addBox(-6.0F, -6.0F, 8.0F, 12.0F, 12.0F, 10.0F),
                PartPose.offsetAndRotation(0.0F, -13.0F, 0.0F, -0.12F, 0.0F, 0.0F));
        // The front barrel box takes 2*(30+14)=88 by 30+14=44 pixels from row 42, ending at row
        // 86, where the rear box starts; 128x128 holds both.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(BombardEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Resetting restores the baked pose, including the barrel tilt, and nothing else is
        // changed.
        this.root().getAllParts().forEach(ModelPart::resetPose);
    }
}
