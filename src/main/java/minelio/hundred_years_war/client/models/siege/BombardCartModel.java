/*
 * Packed bombard on its cart: a flat bed on two axles with the barrel lying along it, plain boxes
 * on a 128x128 texture. The four wheels roll as the cart is drawn.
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

public class BombardCartModel extends RigidSiegeModel<BombardEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bombard_cart"), "main");
    /**
     * Wheel names passed to rollWheels; they are the names addWheels creates.
     */
    private static final String[] WHEELS = {"wheel_l1", "wheel_r1", "wheel_l2", "wheel_r2"};

    public BombardCartModel(ModelPart root) {
        // Only the wheels move on the cart. Set.of rejects duplicate entries, so the names in
        // WHEELS must stay distinct.
        super(root, Set.of(WHEELS));
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The offset of 24 puts ground level at y 0 inside "parts"; root() returns this node.
        PartDefinition parts = mesh.getRoot().addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
        // The 3-thick bed spans y -12..-9 and 40 in z; wheel rims (radius 6 about y -6) reach y
        // -12, level with its top.
        parts.addOrReplaceChild("bed", CubeListBuilder.create().texOffs(0, 0).addBox(-10.0F, -12.0F, -20.0F, 20.0F, 3.0F, 40.0F), PartPose.ZERO);
        // The barrel pivot sits at y -18 and the box is 12 tall about it, so its bottom is at -12
        // and it lies on the bed's top face.
        parts.addOrReplaceChild("barrel", CubeListBuilder.create().texOffs(0, 44).addBox(-6.0F, -6.0F, -18.0F, 12.0F, 12.0F, 34.0F),
                PartPose.offset(0.0F, -18.0F, 0.0F));
        // Puts the axles at z -13 and 13.
        addWheels(parts, -13.0F);
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * Package-private so MangonelsCartModel can reuse it; it creates the four wheels whose names
     * the WHEELS arrays rely on. Each is 12 across, centred on a pivot at y -6 so the rim meets
     * the ground and xRot spins it in place; x ±11 places them outside the 20-wide bed. The "1"
     * pair goes at axleZ and the "2" pair at -axleZ, so passing -13 puts the "1" pair at the
     * front.
     */
    static void addWheels(PartDefinition parts, float axleZ) {
        CubeListBuilder wheel = CubeListBuilder.create().texOffs(96, 0).addBox(-1.0F, -6.0F, -6.0F, 2.0F, 12.0F, 12.0F);
        parts.addOrReplaceChild("wheel_l1", wheel, PartPose.offset(11.0F, -6.0F, axleZ));
        parts.addOrReplaceChild("wheel_r1", wheel, PartPose.offset(-11.0F, -6.0F, axleZ));
        parts.addOrReplaceChild("wheel_l2", wheel, PartPose.offset(11.0F, -6.0F, -axleZ));
        parts.addOrReplaceChild("wheel_r2", wheel, PartPose.offset(-11.0F, -6.0F, -axleZ));
    }

    @Override
    public void setupAnim(BombardEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Reset clears last frame's rotations before the wheels are turned again.
        this.root().getAllParts().forEach(ModelPart::resetPose);
        // Wheel angle follows the distance walked, via limbSwing.
        this.rollWheels(limbSwing, WHEELS);
    }
}
