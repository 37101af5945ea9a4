/*
 * Draws line-box previews for castle gates while an upward castle gate item is held. It outlines
 * the zones of existing gates near the camera, the block being aimed at, and, once a first corner
 * is stored on the item, the full gate geometry between the two corners. It draws into the
 * caller's buffers and pose stack and leaves flushing the batch to the caller.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateGeometry;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.item.UpwardCastleGateItem;

public final class CastleGatePreview {
    private CastleGatePreview() {}

    public static void render(PoseStack poses, MultiBufferSource buffers, Vec3 camera) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || buffers == null) return;
        ItemStack stack = mc.player.getMainHandItem();
        // The main hand takes priority; the off hand is checked only when the main hand holds no
        // gate item.
        if (!(stack.getItem() instanceof UpwardCastleGateItem)) stack = mc.player.getOffhandItem();
        if (!(stack.getItem() instanceof UpwardCastleGateItem)) return;

        poses.pushPose();
        poses.translate(-camera.x, -camera.y, -camera.z);
        // Gates are queried in a box 192 by 128 by 192 blocks centred on the camera, that is ±96
        // horizontally and ±64 vertically.
        for (CastleGateEntity gate : GateIndex.query(mc.level, new AABB(
                camera.x - 96, camera.y - 64, camera.z - 96,
                camera.x + 96, camera.y + 64, camera.z + 96)))
            zones(gate.geometry(), poses, buffers);
        BlockPos first = UpwardCastleGateItem.firstPos(stack, mc.level);
        BlockPos second = UpwardCastleGateItem.selectionPos(mc.player);
        // Before a first corner exists, the raw aimed block is shown. After that, the second
        // corner is snapped against the first using the player's facing.
        if (first != null) second = GateGeometry.snapSecond(first, second, mc.player.getDirection());
        // The aimed or snapped block is always drawn in red, even before the first corner is
        // chosen.
        draw(new AABB(second), poses, buffers, 1f, .3f, .3f);
        if (first != null) {
            draw(new AABB(first), poses, buffers, 1f, 1f, 0f);
            GateGeometry geometry = GateGeometry.between(first, second, mc.player.position(), mc.player.getDirection());
            // When between returns null, only the two corner boxes are drawn.
            if (geometry != null) {
                zones(geometry, poses, buffers);
                for (AABB frame : geometry.frame()) draw(frame, poses, buffers, 1f, 1f, 1f);
                // The panel is drawn at parameters 0 and 1, in white and orange respectively.
                draw(geometry.panel(0f), poses, buffers, 1f, 1f, 1f);
                draw(geometry.panel(1f), poses, buffers, 1f, .7f, .2f);
            }
        }
        poses.popPose();
    }

    private static void zones(GateGeometry geometry, PoseStack poses, MultiBufferSource buffers) {
        draw(geometry.captureZone(), poses, buffers, .2f, 1f, .3f);
        // The two trigger zones are grown by 0.02, which offsets their outlines from any faces
        // they share with the capture zone.
        draw(geometry.insideTriggerZone().inflate(.02), poses, buffers, .2f, .5f, 1f);
        draw(geometry.outsideTriggerZone().inflate(.02), poses, buffers, .2f, .5f, 1f);
    }

    private static void draw(AABB box, PoseStack poses, MultiBufferSource buffers, float r, float g, float b) {
        // Every box uses fixed 0.8 alpha and fetches the lines buffer from the source on each
        // call.
        LevelRenderer.renderLineBox(poses, buffers.getBuffer(RenderType.lines()), box, r, g, b, .8f);
    }
}
