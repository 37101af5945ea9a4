/*
 * Draws a debug grid of chunk outlines around the player, red for chunks HiddenChunkClientState
 * reports as marked hidden and green for the rest. It runs on every level render event, draws only
 * in the AFTER_ENTITIES stage and only while its own static flag is on; that flag starts false and
 * is switched with setEnabled or toggle. Each chunk in a square of the effective render distance
 * becomes a flat line box at a fixed height, drawn in world coordinates through a camera-relative
 * pose, and the line batch is flushed right after drawing.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class HiddenChunkDebugRenderer {

    // Height at which the chunk outlines are drawn.
    private static final double DEBUG_RENDER_Y = -60.0D;

    // Vertical thickness of each outline box.
    private static final double DEBUG_RENDER_HEIGHT = 0.01D;

    private static final float HIDDEN_R = 1.0F;
    private static final float HIDDEN_G = 0.0F;
    private static final float HIDDEN_B = 0.0F;
    private static final float VISIBLE_R = 0.0F;
    private static final float VISIBLE_G = 1.0F;
    private static final float VISIBLE_B = 0.0F;
    private static final float ALPHA = 1.0F;

    /**
     * Starts false, so nothing is drawn until a toggle or setEnabled call.
     */
    private static boolean enabled;

    private HiddenChunkDebugRenderer() {
    }

    public static void register() {
        // Event bus will discover this class automatically through @EventBusSubscriber.
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        HiddenChunkDebugRenderer.enabled = enabled;
    }

    /**
     * Flips the flag and returns the new value, letting a caller report the resulting state.
     */
    public static boolean toggle() {
        enabled = !enabled;
        return enabled;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Other stages are ignored so the grid is drawn once per frame, after entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        MultiBufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        render(event.getPoseStack(), bufferSource);

        // Only the default buffer source can be flushed; the lines batch is ended here so the
        // outlines are submitted in this stage.
        if (bufferSource instanceof MultiBufferSource.BufferSource defaultBufferSource) {
            defaultBufferSource.endBatch(RenderType.lines());
        }
    }

    private static void render(PoseStack poseStack, MultiBufferSource bufferSource) {
        if (!enabled) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }

        // The radius is at least 1, and the loop covers (2r + 1)² chunks; a radius of 12 draws 625
        // boxes.
        int radius = Math.max(1, minecraft.options.getEffectiveRenderDistance());
        ChunkPos centerChunk = minecraft.player.chunkPosition();
        // isChunkMarkedHidden is used, so hidden chunks still show red when the state's own
        // enabled flag is off.
        HiddenChunkClientState state = HiddenChunkClientState.getInstance();
        Vec3 cameraPos = minecraft.gameRenderer.getMainCamera().getPosition();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());

        poseStack.pushPose();
        // Shifting by the negative camera position lets the boxes below use plain world block
        // coordinates.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);

        for (int chunkX = centerChunk.x - radius; chunkX <= centerChunk.x + radius; chunkX++) {
            for (int chunkZ = centerChunk.z - radius; chunkZ <= centerChunk.z + radius; chunkZ++) {
                long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
                boolean markedHidden = state.isChunkMarkedHidden(minecraft.level, chunkKey);

                float red = markedHidden ? HIDDEN_R : VISIBLE_R;
                float green = markedHidden ? HIDDEN_G : VISIBLE_G;
                float blue = markedHidden ? HIDDEN_B : VISIBLE_B;

                // Shifting the chunk coordinate left by 4 gives its first block, so chunk -2
                // starts at x = -32 and spans 16 blocks.
                double minX = (double) (chunkX << 4);
                double minZ = (double) (chunkZ << 4);
                double maxX = minX + 16.0D;
                double maxZ = minZ + 16.0D;

                LevelRenderer.renderLineBox(
                        poseStack, consumer,
                        minX, DEBUG_RENDER_Y, minZ,
                        maxX, DEBUG_RENDER_Y + DEBUG_RENDER_HEIGHT, maxZ,
                        red, green, blue, ALPHA
                );
            }
        }

        poseStack.popPose();
    }
}
