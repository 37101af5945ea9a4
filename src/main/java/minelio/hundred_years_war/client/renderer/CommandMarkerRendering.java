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

import minelio.hundred_years_war.client.render.NavyDebugRenderer;

public final class CommandMarkerRendering {
    private CommandMarkerRendering() {
    }

    public static void drawLine(PoseStack poseStack, VertexConsumer consumer, Vec3 from, Vec3 to, float red, float green, float blue) {
        NavyDebugRenderer.line(poseStack, consumer, from, to, red, green, blue);
    }

    public static void endBatch(MultiBufferSource.BufferSource bufferSource) {
        bufferSource.endBatch(RenderType.lines());
    }
}
