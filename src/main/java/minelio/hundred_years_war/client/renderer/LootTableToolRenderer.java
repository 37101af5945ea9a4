/*
 * While the player holds the loot table tool, outlines the containers around them: gold for a
 * container that still has a loot table, grey for one without. The server answers a
 * LootTableToolRenderRequestPacket with the containers in range (LootTableToolRenderDataPacket);
 * this class asks again every REFRESH_INTERVAL_TICKS while the tool is held and drops the list as
 * soon as it is put away. Outlines are drawn in the AFTER_ENTITIES stage and flushed right away.
 */
package minelio.hundred_years_war.client.renderer;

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

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.LootTableToolRenderDataPacket;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT)
public class LootTableToolRenderer {
    /**
     * Sent as the radius of every render request; the client does no range filtering of its own.
     */
    private static final int RENDER_RADIUS = 24;
    /**
     * 40 ticks is two seconds at the normal 20 ticks per second, so while the tool is held,
     * outlines lag changes by at most that long plus the server's reply.
     */
    private static final long REFRESH_INTERVAL_TICKS = 40L;

    /**
     * Always an immutable list that is swapped whole, never changed in place; empty means nothing
     * is drawn.
     */
    private static List<LootTableToolRenderDataPacket.RenderTarget> renderTargets = List.of();
    /**
     * Long.MIN_VALUE means no request has been sent yet, and it forces a request on the next frame
     * the tool is held.
     */
    private static long lastRequestTick = Long.MIN_VALUE;
    /**
     * Holds the previous frame's state, so the clean-up below runs only on the frame the tool is
     * put away.
     */
    private static boolean wasHolding;

    public static void updateRenderTargets(List<LootTableToolRenderDataPacket.RenderTarget> targets) {
        // A null argument becomes an empty list; otherwise the list is copied, so later changes by
        // the caller can't change what is drawn. List.copyOf throws if any element is null.
        renderTargets = targets == null ? List.of() : List.copyOf(targets);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once for each stage of a frame; drawing only at AFTER_ENTITIES keeps the
        // boxes from being drawn several times.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // There is no player or level before a world is joined, and both are read below.
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        // The tool counts in either hand.
        boolean holding = minecraft.player.getMainHandItem().is(HywItemRegistry.LOOT_TABLE_TOOL.get())
                || minecraft.player.getOffhandItem().is(HywItemRegistry.LOOT_TABLE_TOOL.get());
        if (!holding) {
            // Clearing the list stops stale outlines from flashing when the tool is picked up
            // again, and resetting the tick makes that pickup send a request at once.
            if (wasHolding) {
                renderTargets = List.of();
                lastRequestTick = Long.MIN_VALUE;
            }
            wasHolding = false;
            return;
        }
        wasHolding = true;
        long gameTime = minecraft.level.getGameTime();
        // The sentinel is checked first because gameTime minus Long.MIN_VALUE would overflow. With
        // a last request at tick 100, tick 139 skips and tick 140 sends. A game time below the
        // last request, as after changing level, also sends at once.
        if (lastRequestTick == Long.MIN_VALUE || gameTime - lastRequestTick >= REFRESH_INTERVAL_TICKS || gameTime < lastRequestTick) {
            lastRequestTick = gameTime;
            // The reply arrives later, so this frame and the next ones draw the previous list
            // until it comes.
            ClientPacketHandler.sendLootTableToolRenderRequest(RENDER_RADIUS);
        }
        if (renderTargets.isEmpty()) {
            return;
        }
        MultiBufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        // The main camera is read directly rather than from the event.
        Vec3 cameraPos = minecraft.gameRenderer.getMainCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Shifting by minus the camera position lets the boxes be given in plain world
        // coordinates.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        for (LootTableToolRenderDataPacket.RenderTarget target : renderTargets) {
            BlockPos pos = target.pos();
            float red = target.hasLootTable() ? 1.0F : 0.6F;
            float green = target.hasLootTable() ? 0.8F : 0.6F;
            float blue = target.hasLootTable() ? 0.1F : 0.6F;
            // Each box is grown by 0.002 on every side so its edges sit just outside the block
            // faces and don't flicker into them; block (10, 64, -3) spans 9.998 to 11.002, 63.998
            // to 65.002, and -3.002 to -1.998.
            LevelRenderer.renderLineBox(poseStack, consumer, pos.getX() - 0.002D, pos.getY() - 0.002D, pos.getZ() - 0.002D,
                    pos.getX() + 1.002D, pos.getY() + 1.002D, pos.getZ() + 1.002D, red, green, blue, 1.0F);
        }
        // Undoes the camera shift so later drawing with the event's pose stack isn't moved.
        poseStack.popPose();
        // Only a BufferSource has endBatch; flushing here submits the lines now instead of leaving
        // them for a later flush.
        if (bufferSource instanceof MultiBufferSource.BufferSource defaultBufferSource) {
            defaultBufferSource.endBatch(RenderType.lines());
        }
    }
}
