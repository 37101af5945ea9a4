/*
 * Draws a small diamond marker above an entity in the colour of its relation to the local player
 * (ClientRelationHelper: red hostile, green controlled, yellow friendly, white neutral). A selected
 * entity gets a larger marker with a second, inner diamond. The pose stack is expected to sit at
 * the entity's render position, as the render dispatcher leaves it.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.utils.ClientRelationHelper;

public final class TeamIndicatorRenderer {
    /**
     * Gap, in blocks, between the top of the entity (or its topmost rider) and the marker.
     */
    private static final double HEIGHT_ABOVE = 0.45D;

    private TeamIndicatorRenderer() {
    }

    public static void render(Entity entity, PoseStack poseStack, MultiBufferSource bufferSource, boolean selected) {
        float[] color = ClientRelationHelper.getInstance().getRelationColor(entity);
        double top = entity.getBbHeight();
        for (Entity passenger : entity.getPassengers()) {
            top = Math.max(top, passenger.getY() - entity.getY() + passenger.getBbHeight());
        }
        Vec3 center = new Vec3(0.0D, top + HEIGHT_ABOVE, 0.0D);
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        double size = selected ? 0.22D : 0.15D;
        diamond(poseStack, consumer, center, size, color);
        if (selected) {
            diamond(poseStack, consumer, center, size * 0.5D, color);
        }
    }

    /**
     * A diamond standing upright in the x/y plane plus one in the z/y plane, so it reads from any
     * side.
     */
    private static void diamond(PoseStack poseStack, VertexConsumer consumer, Vec3 center, double size, float[] color) {
        Vec3 up = center.add(0.0D, size, 0.0D);
        Vec3 down = center.add(0.0D, -size, 0.0D);
        Vec3[] sides = {
                center.add(size * 0.6D, 0.0D, 0.0D), center.add(0.0D, 0.0D, size * 0.6D),
                center.add(-size * 0.6D, 0.0D, 0.0D), center.add(0.0D, 0.0D, -size * 0.6D)
        };
        for (Vec3 side : sides) {
            NavyDebugRenderer.line(poseStack, consumer, up, side, color[0], color[1], color[2]);
            NavyDebugRenderer.line(poseStack, consumer, side, down, color[0], color[1], color[2]);
        }
    }
}
