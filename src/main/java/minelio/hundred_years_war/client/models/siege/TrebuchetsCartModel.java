/*
 * Packed trebuchet on its cart: bed, the beam laid flat and the counterweight box, plain boxes on
 * a 128x128 texture. The four wheels roll as the cart is drawn.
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

import minelio.hundred_years_war.main.entity.entities.siege.TrebuchetsEntity;

/**
 * The wheel part names go to the base model as a set in the constructor, and to rollWheels every
 * frame, both from the single WHEELS array.
 */
public class TrebuchetsCartModel extends RigidSiegeModel<TrebuchetsEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "trebuchets_cart"), "main");
    /**
     * These names have to match the wheel parts that the addWheels call puts under "parts".
     * Otherwise the set given to the base model and the rollWheels call would name parts that are
     * not in the mesh.
     */
    private static final String[] WHEELS = {"wheel_l1", "wheel_r1", "wheel_l2", "wheel_r2"};

    public TrebuchetsCartModel(ModelPart root) {
        super(root, Set.of(WHEELS));
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Moving the group 24 pixels down puts its y=0 at the model's ground line, so negative y
        // in the children means height above it. For example, the bed at -12..-9 sits 9 to 12
        // pixels up.
        PartDefinition parts = mesh.getRoot().addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
        parts.addOrReplaceChild("bed", CubeListBuilder.create().texOffs(0, 0).addBox(-10.0F, -12.0F, -26.0F, 20.0F, 3.0F, 52.0F), PartPose.ZERO);
        // In the group the beam spans y -17..-13, one pixel above the bed's top face at -12. Its z
        // range of -30..30 overhangs the bed's -26..26 by 4 at each end.
        parts.addOrReplaceChild("beam", CubeListBuilder.create().texOffs(0, 56).addBox(-2.0F, -2.0F, -30.0F, 4.0F, 4.0F, 60.0F),
                PartPose.offset(-4.0F, -15.0F, 0.0F));
        // With its offset the box spans x -2..10, y -20..-12 and z 6..18. It rests on the bed top
        // at -12 and its side at x -2 meets the beam's side.
        parts.addOrReplaceChild("counterweight", CubeListBuilder.create().texOffs(0, 100).addBox(-6.0F, -8.0F, -6.0F, 12.0F, 8.0F, 12.0F),
                PartPose.offset(4.0F, -12.0F, 12.0F));
        BombardCartModel.addWheels(parts, -18.0F);
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(TrebuchetsEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // All parts go back to their baked pose first, so no rotation from an earlier frame stays
        // on the model before the wheels are rolled again.
        this.root().getAllParts().forEach(ModelPart::resetPose);
        this.rollWheels(limbSwing, WHEELS);
    }
}
