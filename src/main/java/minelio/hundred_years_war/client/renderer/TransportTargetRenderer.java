/*
 * Listens to level render stages on the client and draws overlays while the player holds a
 * transport order item. Before translucent blocks are drawn, it outlines the bound workstation in
 * green and each route target in white. After translucent blocks, it draws see-through numbers: 0
 * on the workstation, then 1, 2, … on the targets in list order. If an optional text-rendering
 * class is present, it is switched to the vanilla path while the numbers are drawn and reset
 * afterwards. Debug logging is throttled by game time.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import minelio.hundred_years_war.main.item.TransportOrderItem;
import minelio.hundred_years_war.main.utils.HywLogger;

// 手持运输指令时，在世界中绘制绑定工作站与各目标方块的轮廓及编号。
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT)
public class TransportTargetRenderer {
    /**
     * Both methods are looked up once, by reflection, when the class loads; each is null when that
     * class cannot be found.
     */
    private static final Method USE_VANILLA_TEXT_PIPELINE = findTextPipelineMethod("useVanillaPipeline");
    private static final Method RESET_TEXT_PIPELINE = findTextPipelineMethod("resetPipeline");
    /**
     * Last game tick logged for each phase. Render runs in two stages and in many frames per tick,
     * so these keep one log line per phase per tick.
     */
    private static long lastStateDebugTick = Long.MIN_VALUE;
    private static long lastSubmittedDebugTick = Long.MIN_VALUE;

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only two stages do any work: outlines are drawn after entities, numbers after
        // translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                && event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource bufferSource = Minecraft.getInstance().renderBuffers().bufferSource();
        float tickDelta = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        render(poseStack, bufferSource, tickDelta,
                event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES);
    }

    private static void render(PoseStack poseStack, MultiBufferSource bufferSource, float tickDelta,
            boolean renderOutlines) {
        Minecraft mc = Minecraft.getInstance();
        // No player or level means no world is loaded, so there is nothing to draw.
        if (mc.player == null || mc.level == null) return;

        ItemStack mainHand = mc.player.getMainHandItem();
        ItemStack offHand = mc.player.getOffhandItem();
        ItemStack transportOrderStack = null;
        // The main hand is checked first, so when both hands hold an order, the main-hand one is
        // shown.
        if (mainHand.getItem() instanceof TransportOrderItem) {
            transportOrderStack = mainHand;
        } else if (offHand.getItem() instanceof TransportOrderItem) {
            transportOrderStack = offHand;
        }
        if (transportOrderStack == null) return;

        Vec3 cameraPos = mc.gameRenderer.getMainCamera().getPosition();
        BlockPos boundPos = TransportOrderItem.getBoundWorkstation(transportOrderStack);
        if (renderOutlines && boundPos != null) {
            poseStack.pushPose();
            // Moves world coordinates into camera-relative space for the line box, and the
            // matching pop undoes it.
            poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
            // Growing the box by 0.002 keeps the lines just outside the block faces, so they do
            // not flicker against them.
            AABB boundBox = new AABB(boundPos).inflate(0.002);
            VertexConsumer boundConsumer = bufferSource.getBuffer(RenderType.lines());
            LevelRenderer.renderLineBox(
                    poseStack, boundConsumer,
                    boundBox.minX, boundBox.minY, boundBox.minZ,
                    boundBox.maxX, boundBox.maxY, boundBox.maxZ,
                    0.0F, 1.0F, 0.0F, 1.0F
            );
            poseStack.popPose();
        }

        List<BlockPos> positions = TransportOrderItem.getPositionsForRender(transportOrderStack);
        logRenderState(mc, transportOrderStack, boundPos, positions, "state");
        // Runs after the state log, so an order with nothing bound and no targets is still logged
        // before returning.
        if (boundPos == null && positions.isEmpty()) return;

        if (renderOutlines) {
            for (BlockPos pos : positions) {
                renderBlockOutline(poseStack, bufferSource, pos, cameraPos);
            }
            // Flushes the line buffer right away, so the outlines are drawn in this stage.
            mc.renderBuffers().bufferSource().endBatch(RenderType.lines());
            return;
        }

        // Numbers need a batched source that can be flushed here; any other kind of source skips
        // them.
        if (!(bufferSource instanceof MultiBufferSource.BufferSource batchedBuffer)) return;

        // 若加载了加速渲染模组，绘制编号期间临时切回 vanilla 文本管线，结束后再恢复。
        boolean restoreTextPipeline = useVanillaTextPipeline();
        try {
            // Depth test and depth writes are off, so the numbers show through blocks; the finally
            // block turns both back on even if drawing throws.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);

            if (boundPos != null) {
                renderNumber(poseStack, batchedBuffer, boundPos, 0, cameraPos);
            }

            // Target numbering starts at 1 because 0 is kept for the workstation, whether or not
            // one is bound.
            int i = 1;
            for (BlockPos pos : positions) {
                renderNumber(poseStack, batchedBuffer, pos, i, cameraPos);
                i++;
            }

            // Flushes everything while depth is still disabled; flushing after the finally block
            // would draw the text with depth back on.
            batchedBuffer.endBatch();
            logRenderState(mc, transportOrderStack, boundPos, positions, "submitted");
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            // Resets the text path only if it was actually switched, so a failed switch is never
            // undone.
            if (restoreTextPipeline) {
                invokeTextPipelineMethod(RESET_TEXT_PIPELINE);
            }
        }
    }

    /**
     * Draws a white line box around one block, translated into camera-relative space.
     */
    private static void renderBlockOutline(PoseStack poseStack, MultiBufferSource bufferSource,
                                           BlockPos pos, Vec3 cameraPos) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        poseStack.pushPose();
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        AABB box = new AABB(pos).inflate(0.002);
        LevelRenderer.renderLineBox(
                poseStack, consumer,
                box.minX, box.minY, box.minZ,
                box.maxX, box.maxY, box.maxZ,
                1.0F, 1.0F, 1.0F, 1.0F
        );
        poseStack.popPose();
    }

    private static void renderNumber(PoseStack poseStack, MultiBufferSource bufferSource, BlockPos pos, int number, Vec3 cameraPos) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        String text = String.valueOf(number);

        poseStack.pushPose();

        // Block centre relative to the camera.
        double x = pos.getX() + 0.5 - cameraPos.x;
        double y = pos.getY() + 0.5 - cameraPos.y;
        double z = pos.getZ() + 0.5 - cameraPos.z;
        poseStack.translate(x, y, z);

        // Applying the camera rotation turns the text to face the viewer.
        poseStack.mulPose(mc.gameRenderer.getMainCamera().rotation());

        float scale = 0.05F;
        // Shrinks font units to world size; y is negated because font y grows downward while world
        // y grows upward.
        poseStack.scale(scale, -scale, scale);

        Matrix4f matrix = poseStack.last().pose();
        // Centres the text: a string w pixels wide starts at -w/2 and ends at +w/2.
        float xOffset = -font.width(text) / 2f;
        float yOffset = -font.lineHeight / 2f;

        // Full block and sky light, so numbers keep the same brightness in darkness.
        int packedLight = 0xF000F0;
        // Opaque white text over a black background at 0x40 alpha (about 25%), drawn in
        // see-through mode.
        font.drawInBatch(text, xOffset, yOffset, 0xFFFFFFFF, false, matrix, bufferSource,
                Font.DisplayMode.SEE_THROUGH, 0x40000000, packedLight);

        poseStack.popPose();
    }

    private static void logRenderState(Minecraft mc, ItemStack transportOrderStack, BlockPos boundPos,
                                       List<BlockPos> positions, String phase) {
        // Logs only when transport debug is on, and only on game ticks that are multiples of 20.
        if (!HywLogger.isTransportOrderDebugEnabled() || mc.level == null) return;
        long gameTime = mc.level.getGameTime();
        if (gameTime % 20L != 0L) return;
        if ("state".equals(phase) && gameTime == lastStateDebugTick) return;
        if ("submitted".equals(phase) && gameTime == lastSubmittedDebugTick) return;
        if ("state".equals(phase)) {
            lastStateDebugTick = gameTime;
        } else if ("submitted".equals(phase)) {
            lastSubmittedDebugTick = gameTime;
        }
        HywLogger.transportOrderInfo(HywLogger.LOGGER,
                "TransportOrderDebug | side=client | phase=render_{} | gameTime={} | handItem={} | bound={} | routes={} | positions={} | tag={}",
                phase, gameTime, transportOrderStack.getItem(), boundPos, positions.size(), positions,
                TransportOrderItem.describeTransportTag(transportOrderStack));
    }

    /**
     * Returns a public no-argument method of the optional class, or null if the class or method is
     * missing or cannot be linked.
     */
    private static Method findTextPipelineMethod(String methodName) {
        try {
            return Class.forName("com.github.argon4w.acceleratedrendering.features.text.AcceleratedTextRenderingFeature")
                    .getMethod(methodName);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Both methods must exist before switching, so a switch can always be reset; returns true only
     * after the switch call succeeds.
     */
    private static boolean useVanillaTextPipeline() {
        return USE_VANILLA_TEXT_PIPELINE != null && RESET_TEXT_PIPELINE != null
                && invokeTextPipelineMethod(USE_VANILLA_TEXT_PIPELINE);
    }

    /**
     * Calls the method with no receiver, which works only for a static method; any reflective or
     * linkage failure is caught and returns false.
     */
    private static boolean invokeTextPipelineMethod(Method method) {
        try {
            method.invoke(null);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

}
