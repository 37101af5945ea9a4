// Stand-in for net.minecraft.client.renderer.entity.CamelRenderer: camel renderer on a given layer (body, head, four legs).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.camel.Camel;

/**
 * Uses a cut-down private model: a body with a child head, plus four legs swung on a cosine of
 * limbSwing, with the head turned within clamped angles. The game's public CamelModel has more
 * parts and keyframe animations for walking, sitting and dashing, and its body layer is defined
 * there rather than in this renderer.
 */
public class CamelRenderer extends MobRenderer<Camel, EntityModel<Camel>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/camel/camel.png");

    public CamelRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer) {
        super(context, new CamelModel(context.bakeLayer(layer)), 0.7F);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 25).addBox(-7.5F, -12.0F, -23.5F, 15.0F, 12.0F, 27.0F), PartPose.offset(0.0F, 4.0F, 9.5F));
        body.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(60, 24).addBox(-3.5F, -7.0F, -15.0F, 7.0F, 8.0F, 19.0F), PartPose.offset(0.0F, -3.0F, -19.5F));
        CubeListBuilder leg = CubeListBuilder.create().texOffs(58, 16).addBox(-2.5F, 2.0F, -2.5F, 5.0F, 21.0F, 5.0F);
        root.addOrReplaceChild("left_hind_leg", leg, PartPose.offset(4.9F, 1.0F, 9.5F));
        root.addOrReplaceChild("right_hind_leg", leg, PartPose.offset(-4.9F, 1.0F, 9.5F));
        root.addOrReplaceChild("left_front_leg", leg, PartPose.offset(4.9F, 1.0F, -10.5F));
        root.addOrReplaceChild("right_front_leg", leg, PartPose.offset(-4.9F, 1.0F, -10.5F));
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public ResourceLocation getTextureLocation(Camel entity) {
        return TEXTURE;
    }

    private static final class CamelModel extends HierarchicalModel<Camel> {
        private final ModelPart root;
        private final ModelPart head;

        CamelModel(ModelPart root) {
            this.root = root;
            this.head = root.getChild("body").getChild("head");
        }

        @Override
        public ModelPart root() {
            return root;
        }

        @Override
        public void setupAnim(Camel entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
            root.getAllParts().forEach(ModelPart::resetPose);
            head.yRot = Mth.clamp(netHeadYaw, -30.0F, 30.0F) * (Mth.PI / 180.0F);
            head.xRot = Mth.clamp(headPitch, -25.0F, 45.0F) * (Mth.PI / 180.0F);
            float swing = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
            root.getChild("left_hind_leg").xRot = swing;
            root.getChild("right_hind_leg").xRot = -swing;
            root.getChild("left_front_leg").xRot = -swing;
            root.getChild("right_front_leg").xRot = swing;
        }
    }
}
