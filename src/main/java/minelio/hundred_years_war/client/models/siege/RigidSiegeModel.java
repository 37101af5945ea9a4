/*
 * Common frame of the plain-box siege models: the baked root holds one "parts" node (offset to
 * ground level), a RigidModelMesh is built over it with the names of the parts the model moves,
 * and rendering tries the cached mesh first and falls back to the part tree. Wheels, when present,
 * roll with the distance walked.
 */
package minelio.hundred_years_war.client.models.siege;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.client.render.mesh.RigidModel;
import minelio.hundred_years_war.client.render.mesh.RigidModelMesh;

abstract class RigidSiegeModel<E extends Entity> extends HierarchicalModel<E> implements RigidModel {
    protected final ModelPart parts;
    private final RigidModelMesh rigidMesh;

    protected RigidSiegeModel(ModelPart root, Set<String> movingParts) {
        this.parts = root.getChild("parts");
        this.rigidMesh = new RigidModelMesh(this.parts, movingParts);
    }

    @Override
    public RigidModelMesh rigidMesh() {
        return this.rigidMesh;
    }

    @Override
    public ModelPart root() {
        return this.parts;
    }

    /**
     * Turns every named wheel about its axle by the walked distance.
     */
    protected void rollWheels(float limbSwing, String... wheels) {
        for (String wheel : wheels) {
            this.parts.getChild(wheel).xRot = limbSwing * 0.5F;
        }
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        if (this.rigidMesh.render(poseStack, vertexConsumer, packedLight, packedOverlay,
                (color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F, (color >>> 24) / 255.0F)) {
            return;
        }
        this.parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }
}
