/*
 * Road-network debug view. The server sends the road nodes near the player in a
 * RoadNodeDebugPacket while road debugging is on; each node is drawn as a small cyan box on its
 * block, with a vertical post so it can be seen over terrain. A packet with enabled false clears
 * the list. Drawn in the AFTER_ENTITIES stage and flushed right away.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class RoadDebugRenderer {
    /**
     * Nodes farther than this from the camera are skipped.
     */
    private static final double MAX_DISTANCE_SQ = 128.0D * 128.0D;

    private static boolean enabled;
    private static List<BlockPos> nodes = List.of();

    private RoadDebugRenderer() {
    }

    public static void register() {
        // Event bus will discover this class automatically through @EventBusSubscriber.
    }

    public static void updateNodes(boolean enabled, List<BlockPos> nodes) {
        RoadDebugRenderer.enabled = enabled;
        RoadDebugRenderer.nodes = enabled && nodes != null ? List.copyOf(nodes) : List.of();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !enabled || nodes.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        MultiBufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        Vec3 cameraPos = minecraft.gameRenderer.getMainCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        for (BlockPos node : nodes) {
            if (cameraPos.distanceToSqr(node.getX() + 0.5D, node.getY() + 0.5D, node.getZ() + 0.5D) > MAX_DISTANCE_SQ) {
                continue;
            }
            LevelRenderer.renderLineBox(poseStack, consumer, node.getX() + 0.25D, node.getY() + 1.0D, node.getZ() + 0.25D,
                    node.getX() + 0.75D, node.getY() + 1.5D, node.getZ() + 0.75D, 0.0F, 1.0F, 1.0F, 1.0F);
            LevelRenderer.renderLineBox(poseStack, consumer, node.getX() + 0.45D, node.getY() + 1.5D, node.getZ() + 0.45D,
                    node.getX() + 0.55D, node.getY() + 4.0D, node.getZ() + 0.55D, 0.0F, 0.6F, 1.0F, 1.0F);
        }
        poseStack.popPose();
        if (bufferSource instanceof MultiBufferSource.BufferSource defaultBufferSource) {
            defaultBufferSource.endBatch(RenderType.lines());
        }
    }
}
