/*
 * Shows the walls of hidden chunks near the player. While HiddenChunkClientState is enabled, the
 * barrier columns it would collide with inside BARRIER_RADIUS of the player (indexed hidden chunk
 * columns and the world-boundary slabs) are outlined in red, cut to a band of BAND_HEIGHT blocks
 * around the player so the wall reads as a fence rather than a full-height box. Drawn in the
 * AFTER_ENTITIES stage and flushed right away, like HiddenChunkDebugRenderer.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class HiddenChunkBarrierRenderer {
    private static final double BARRIER_RADIUS = 24.0D;
    private static final double BAND_HEIGHT = 6.0D;

    private HiddenChunkBarrierRenderer() {
    }

    public static void register() {
        // Event bus will discover this class automatically through @EventBusSubscriber.
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        HiddenChunkClientState state = HiddenChunkClientState.getInstance();
        if (minecraft.player == null || minecraft.level == null || !state.isEnabled()) {
            return;
        }
        AABB query = minecraft.player.getBoundingBox().inflate(BARRIER_RADIUS);
        java.util.List<VoxelShape> shapes = state.collectBarrierCollisionShapes(minecraft.level, query);
        if (shapes.isEmpty()) {
            return;
        }
        MultiBufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        Vec3 cameraPos = minecraft.gameRenderer.getMainCamera().getPosition();
        double bandMin = minecraft.player.getY() - BAND_HEIGHT * 0.5D;
        double bandMax = minecraft.player.getY() + BAND_HEIGHT * 0.5D;
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        for (VoxelShape shape : shapes) {
            AABB box = shape.bounds();
            double minX = Math.max(box.minX, query.minX);
            double maxX = Math.min(box.maxX, query.maxX);
            double minZ = Math.max(box.minZ, query.minZ);
            double maxZ = Math.min(box.maxZ, query.maxZ);
            double minY = Math.max(box.minY, bandMin);
            double maxY = Math.min(box.maxY, bandMax);
            if (minX >= maxX || minZ >= maxZ || minY >= maxY) {
                continue;
            }
            LevelRenderer.renderLineBox(poseStack, consumer, minX, minY, minZ, maxX, maxY, maxZ, 1.0F, 0.2F, 0.2F, 1.0F);
        }
        poseStack.popPose();
        if (bufferSource instanceof MultiBufferSource.BufferSource defaultBufferSource) {
            defaultBufferSource.endBatch(RenderType.lines());
        }
    }
}
