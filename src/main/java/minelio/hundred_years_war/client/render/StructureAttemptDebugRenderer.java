/*
 * Structure-generation debug view. The server sends the bounds of recent structure placement
 * attempts for one dimension in a StructureAttemptDebugPacket; each is outlined as an orange box
 * while the player is in that dimension. A packet with enabled false clears them. Drawn in the
 * AFTER_ENTITIES stage and flushed right away.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import minelio.hundred_years_war.main.network.packets.StructureAttemptDebugPacket;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class StructureAttemptDebugRenderer {
    /**
     * Shared state that update writes and onRenderLevelStage reads each frame; attempts starts as
     * an empty list and is never set to null.
     */
    private static boolean enabled;
    /**
     * Stays null until the first update, and then the dimension check below fails, so nothing is
     * drawn.
     */
    private static ResourceLocation dimension;
    private static List<StructureAttemptDebugPacket.AttemptBounds> attempts = List.of();

    private StructureAttemptDebugRenderer() {
    }

    public static void register() {
        // Event bus will discover this class automatically through @EventBusSubscriber.
    }

    public static void update(boolean enabled, ResourceLocation dimension, List<StructureAttemptDebugPacket.AttemptBounds> attempts) {
        StructureAttemptDebugRenderer.enabled = enabled;
        StructureAttemptDebugRenderer.dimension = dimension;
        // List.copyOf keeps a fixed snapshot, so later changes to the caller's list do not reach
        // drawing, and it throws on null elements; when disabled, any given list is dropped.
        StructureAttemptDebugRenderer.attempts = enabled && attempts != null ? List.copyOf(attempts) : List.of();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !enabled || attempts.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Level is null when no world is loaded; attempts from another dimension are kept but not
        // shown.
        if (minecraft.level == null || !minecraft.level.dimension().location().equals(dimension)) {
            return;
        }
        MultiBufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        Vec3 cameraPos = minecraft.gameRenderer.getMainCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Shifting by the negative camera position lets the world coordinates of each bound be
        // passed as they are.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        for (StructureAttemptDebugPacket.AttemptBounds bounds : attempts) {
            // Bounds hold inclusive block coordinates, so one is added to each max to enclose the
            // last block: minX 10 and maxX 12 give a box from 10 to 13, three blocks wide.
            LevelRenderer.renderLineBox(poseStack, consumer, bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX() + 1.0D, bounds.maxY() + 1.0D, bounds.maxZ() + 1.0D, 1.0F, 0.55F, 0.0F, 1.0F);
        }
        // Matches the pushPose above, so later renderers get the event's pose unchanged.
        poseStack.popPose();
        // Only the default BufferSource exposes endBatch; any other source is left for its owner
        // to flush.
        if (bufferSource instanceof MultiBufferSource.BufferSource defaultBufferSource) {
            defaultBufferSource.endBatch(RenderType.lines());
        }
    }
}
