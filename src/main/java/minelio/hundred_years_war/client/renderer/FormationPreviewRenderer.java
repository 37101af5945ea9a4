/*
 * While the player drags a formation line with the right mouse button, shows where each selected
 * unit will stand: the drag handler's preview is refreshed, and every slot is outlined on the
 * ground as a square of the unit's footprint, light blue for ranged units and green for the rest.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.freecam.formation.FormationDragHandler;
import minelio.hundred_years_war.main.entity.utils.DraggedFormationLayout;

public final class FormationPreviewRenderer {
    private static final double LIFT = 0.05D;

    private FormationPreviewRenderer() {
    }

    public static void render(PoseStack poseStack, Camera camera) {
        if (!FormationDragHandler.isDragging()) {
            return;
        }
        FormationDragHandler.updatePreview();
        List<FormationDragHandler.PreviewSlot> slots = FormationDragHandler.getPreviewSlots();
        if (slots.isEmpty()) {
            return;
        }
        MultiBufferSource.BufferSource bufferSource = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        Vec3 cameraPos = camera.getPosition();
        for (FormationDragHandler.PreviewSlot preview : slots) {
            DraggedFormationLayout.Slot slot = preview.slot();
            Vec3 center = new Vec3(slot.x(), preview.y() + LIFT, slot.z()).subtract(cameraPos);
            double half = Math.max(0.25D, slot.width() * 0.5D);
            float red = slot.ranged() ? 0.3F : 0.2F;
            float green = slot.ranged() ? 0.7F : 1.0F;
            float blue = slot.ranged() ? 1.0F : 0.3F;
            Vec3[] corners = {
                    center.add(-half, 0.0D, -half), center.add(half, 0.0D, -half),
                    center.add(half, 0.0D, half), center.add(-half, 0.0D, half)
            };
            for (int i = 0; i < corners.length; i++) {
                CommandMarkerRendering.drawLine(poseStack, consumer, corners[i], corners[(i + 1) % corners.length], red, green, blue);
            }
        }
        CommandMarkerRendering.endBatch(bufferSource);
    }
}
