/*
 * Draws wireframe markers for the command staff's move and attack-move targets after entities have
 * been rendered. It does so only when freecam is off, a local player exists and that player holds
 * a CommandStaffItem in the main hand. Before any target is read, it tells the handler which staff
 * the player holds. The move target is drawn in green and the attack-move target in red. If the
 * handler has a naval target for that colour, two flat squares are drawn at that point; otherwise
 * two flat squares are drawn above the target block, with each corner passed through
 * SableEntityRotationCompat.projectToWorld. All geometry is made relative to the camera and goes
 * into the shared lines buffer, which is flushed at once.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.item.CommandStaffHandler;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT)
public class CommandStaffTargetRenderer {

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once for every render stage, so every other stage is ignored to draw the
        // markers only once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        if (Freecam.isEnabled()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null) {
            return;
        }

        ItemStack mainHandItem = player.getMainHandItem();
        if (mainHandItem.isEmpty() || !(mainHandItem.getItem() instanceof CommandStaffItem)) {
            return;
        }

        CommandStaffHandler handler = CommandStaffHandler.getInstance();
        // This runs before renderTargetPositions reads any target, so the positions read below
        // come from the handler's state for this player.
        handler.updateCurrentCommandStaff(player);

        PoseStack poseStack = event.getPoseStack();
        Camera camera = event.getCamera();

        renderTargetPositions(poseStack, camera, handler, minecraft);
    }

    private static void renderTargetPositions(PoseStack poseStack, Camera camera, CommandStaffHandler handler, Minecraft minecraft) {
        Vec3 cameraPos = camera.getPosition();

        // Lines are written to the client's shared buffer source and flushed at the end of the
        // method, not left for a later batch.
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer vertexConsumer = bufferSource.getBuffer(RenderType.lines());

        BlockPos movePos = handler.getTargetBlockPos();
        if (movePos != null) {
            renderTargetBox(poseStack, vertexConsumer, movePos, cameraPos, 0.0F, 1.0F, 0.0F);
        }

        BlockPos attackMovePos = handler.getAttackMoveBlockPos();
        if (attackMovePos != null) {
            renderTargetBox(poseStack, vertexConsumer, attackMovePos, cameraPos, 1.0F, 0.0F, 0.0F);
        }

        // Flushing only the lines render type sends these markers now and leaves other pending
        // batches alone.
        bufferSource.endBatch(RenderType.lines());
    }

    private static void renderTargetBox(PoseStack poseStack, VertexConsumer vertexConsumer, BlockPos pos, Vec3 cameraPos, float r, float g, float b) {
        // Red marks the attack-move target, green the plain move target
        Vec3 naval = CommandStaffHandler.getInstance().getNavyTarget(r > 0.5F);
        if (naval != null) {
            // The squares are lifted 0.05 above the naval point; since min and max y are equal,
            // renderLineBox draws flat squares 1.0 and 0.6 wide.
            Vec3 center = naval.add(0.0D, 0.05D, 0.0D).subtract(cameraPos);
            for (double size : new double[]{0.5D, 0.3D}) {
                LevelRenderer.renderLineBox(poseStack, vertexConsumer,
                        center.x - size, center.y, center.z - size,
                        center.x + size, center.y, center.z + size,
                        r, g, b, 1.0F);
            }
            return;
        }

        // Both markers are centred on the block's middle, 1.1 above its lower face, so a block at
        // y = 64 gets squares at y = 65.1; a vertical radius of 0 makes them flat.
        renderProjectedLineBox(poseStack, vertexConsumer, pos, 1.1D, 0.5D, 0.0D, cameraPos, r, g, b);
        renderProjectedLineBox(poseStack, vertexConsumer, pos, 1.1D, 0.3D, 0.0D, cameraPos, r, g, b);
    }

    private static void renderProjectedLineBox(PoseStack poseStack, VertexConsumer vertexConsumer, BlockPos pos,
                                               double yOffset, double horizontalRadius, double verticalRadius,
                                               Vec3 cameraPos, float r, float g, float b) {
        Vec3 center = new Vec3(pos.getX() + 0.5D, pos.getY() + yOffset, pos.getZ() + 0.5D);
        double minX = center.x - horizontalRadius;
        double minY = center.y - verticalRadius;
        double minZ = center.z - horizontalRadius;
        double maxX = center.x + horizontalRadius;
        double maxY = center.y + verticalRadius;
        double maxZ = center.z + horizontalRadius;

        // Corners 0 to 3 form the bottom ring and 4 to 7 the top ring, in the same order; the
        // lines below join each ring and then link corner i to i + 4.
        Vec3[] corners = new Vec3[]{
                projectBoxCorner(minX, minY, minZ, cameraPos),
                projectBoxCorner(maxX, minY, minZ, cameraPos),
                projectBoxCorner(maxX, minY, maxZ, cameraPos),
                projectBoxCorner(minX, minY, maxZ, cameraPos),
                projectBoxCorner(minX, maxY, minZ, cameraPos),
                projectBoxCorner(maxX, maxY, minZ, cameraPos),
                projectBoxCorner(maxX, maxY, maxZ, cameraPos),
                projectBoxCorner(minX, maxY, maxZ, cameraPos)
        };

        drawLine(poseStack, vertexConsumer, corners[0], corners[1], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[1], corners[2], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[2], corners[3], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[3], corners[0], r, g, b);

        drawLine(poseStack, vertexConsumer, corners[4], corners[5], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[5], corners[6], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[6], corners[7], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[7], corners[4], r, g, b);

        // With a vertical radius of 0 the two rings are the same, so these four edges have zero
        // length.
        drawLine(poseStack, vertexConsumer, corners[0], corners[4], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[1], corners[5], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[2], corners[6], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[3], corners[7], r, g, b);
    }

    // Maps the corner into world space (e.g. onto a moving sub-level) and makes it camera-relative
    private static Vec3 projectBoxCorner(double x, double y, double z, Vec3 cameraPos) {
        // Projection uses the compat layer's partial tick so the corners line up with interpolated
        // motion; with no client level the corner is used unchanged and only the camera offset is
        // applied.
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 corner = new Vec3(x, y, z);
        if (minecraft.level != null) {
            corner = SableEntityRotationCompat.projectToWorld(
                    minecraft.level,
                    corner,
                    SableEntityRotationCompat.getClientPartialTick()
            );
        }
        return corner.subtract(cameraPos);
    }

    /**
     * Two vertices per call make one segment in the lines render type; the normal is the
     * segment's direction.
     */
    private static void drawLine(PoseStack poseStack, VertexConsumer vertexConsumer, Vec3 from, Vec3 to, float r, float g, float b) {
        Vec3 normal = to.subtract(from).normalize();
        vertexConsumer.addVertex(poseStack.last().pose(), (float) from.x, (float) from.y, (float) from.z)
                .setColor(r, g, b, 1.0F)
                .setNormal(poseStack.last(), (float) normal.x, (float) normal.y, (float) normal.z);
        vertexConsumer.addVertex(poseStack.last().pose(), (float) to.x, (float) to.y, (float) to.z)
                .setColor(r, g, b, 1.0F)
                .setNormal(poseStack.last(), (float) normal.x, (float) normal.y, (float) normal.z);
    }
}
