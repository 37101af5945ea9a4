/*
 * Line drawing for the RTS command markers. Callers pass end points already made relative to the
 * camera and a consumer from the shared lines buffer; the segments pile up in that buffer and
 * endBatch submits them once all units are drawn.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

public final class CommandMarkerRendering {
    private CommandMarkerRendering() {
    }

    public static void drawLine(PoseStack poseStack, VertexConsumer consumer, Vec3 from, Vec3 to, float red, float green, float blue) {
        Vec3 normal = to.subtract(from);
        // A zero-length segment still needs a unit normal for the line shader.
        normal = normal.lengthSqr() < 1.0E-12D ? new Vec3(0.0D, 1.0D, 0.0D) : normal.normalize();
        PoseStack.Pose pose = poseStack.last();
        consumer.addVertex(pose, (float) from.x, (float) from.y, (float) from.z)
                .setColor(red, green, blue, 1.0F)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
        consumer.addVertex(pose, (float) to.x, (float) to.y, (float) to.z)
                .setColor(red, green, blue, 1.0F)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    public static void endBatch(MultiBufferSource.BufferSource bufferSource) {
        bufferSource.endBatch(RenderType.lines());
    }
}
