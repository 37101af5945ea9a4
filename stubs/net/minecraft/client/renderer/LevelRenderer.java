// Stand-in for net.minecraft.client.renderer.LevelRenderer: world rendering: a frame calls the renderers of the entities and block entities in view and posts the stage events (nothing is drawn); section updates do nothing; renderLineBox writes the box edges as lines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public class LevelRenderer {
    /** The block entity renderers by type, built when resources load (the game's block entity render dispatcher). */
    public final Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers = new HashMap<>();

    /**
     * The level part of a frame, in the game's order: the entities in view (all but the camera's own) through their renderers,
     * AFTER_ENTITIES, the block entities in view and within their renderer's distance, AFTER_TRANSLUCENT_BLOCKS.
     */
    @SuppressWarnings("unchecked")
    public void renderLevel(DeltaTracker deltaTracker, Camera camera, Matrix4f modelView, Matrix4f projection) {
        Minecraft minecraft = Minecraft.getInstance();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 cam = camera.getPosition();
        Frustum frustum = new Frustum(modelView, projection);
        frustum.prepare(cam.x, cam.y, cam.z);
        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        dispatcher.prepare(camera);
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            // The camera's own entity is always skipped here, whereas the game still renders it in
            // third person or while the camera entity sleeps.
            if (entity == minecraft.getCameraEntity() || !dispatcher.shouldRender(entity, frustum, cam.x, cam.y, cam.z)) continue;
            Vec3 at = entity.getPosition(partialTick);
            // Each entity gets full-bright light in this stub, unlike the game, which uses the
            // packed light at the entity's position.
            dispatcher.render(entity, at.x - cam.x, at.y - cam.y, at.z - cam.z, Mth.lerp(partialTick, entity.yRotO, entity.getYRot()), partialTick,
                    poseStack, buffers, LightTexture.FULL_BRIGHT);
        }
        // Only this stage and AFTER_TRANSLUCENT_BLOCKS are posted here; the game posts further
        // stages, such as AFTER_BLOCK_ENTITIES, and draws sky and terrain, which this stub skips.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, modelView, projection, deltaTracker, camera));
        // Every loaded chunk is walked here, while the game takes block entities only from the
        // render sections it found visible.
        for (LevelChunk chunk : ((Level.Loaded) minecraft.level.getChunkSource()).loadedChunks()) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                BlockEntityRenderer<BlockEntity> renderer = (BlockEntityRenderer<BlockEntity>) blockEntityRenderers.get(blockEntity.getType());
                if (renderer == null || !(renderer.shouldRenderOffScreen(blockEntity) || frustum.isVisible(new AABB(blockEntity.getBlockPos())))
                        || !Vec3.atCenterOf(blockEntity.getBlockPos()).closerThan(cam, renderer.getViewDistance())) continue;
                poseStack.pushPose();
                poseStack.translate(blockEntity.getBlockPos().getX() - cam.x, blockEntity.getBlockPos().getY() - cam.y, blockEntity.getBlockPos().getZ() - cam.z);
                // Full-bright light again, not the light at the block as in the game.
                renderer.render(blockEntity, partialTick, poseStack, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                poseStack.popPose();
            }
        }
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, poseStack, modelView, projection, deltaTracker, camera));
        buffers.endBatch();
    }

    /**
     * Does nothing in this stub; in the game these three calls schedule section rebuilds, mark the
     * visible-section graph for update, or rebuild all section storage.
     */
    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
    }

    public void needsUpdate() {
    }

    public void allChanged() {
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha) {
        renderLineBox(poseStack, consumer, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, red, green, blue, alpha);
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) {
        renderLineBox(poseStack, consumer, minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha, red, green, blue);
    }

    /** Twelve edges, two vertices each; the three edges through the min corner take the axis colours. */
    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha,
            float axisRed, float axisGreen, float axisBlue) {
        PoseStack.Pose pose = poseStack.last();
        float x0 = (float) minX, y0 = (float) minY, z0 = (float) minZ, x1 = (float) maxX, y1 = (float) maxY, z1 = (float) maxZ;
        line(pose, consumer, x0, y0, z0, x1, y0, z0, red, axisGreen, axisBlue, alpha, 1, 0, 0);
        line(pose, consumer, x0, y0, z0, x0, y1, z0, axisRed, green, axisBlue, alpha, 0, 1, 0);
        line(pose, consumer, x0, y0, z0, x0, y0, z1, axisRed, axisGreen, blue, alpha, 0, 0, 1);
        line(pose, consumer, x1, y0, z0, x1, y1, z0, red, green, blue, alpha, 0, 1, 0);
        line(pose, consumer, x1, y1, z0, x0, y1, z0, red, green, blue, alpha, -1, 0, 0);
        line(pose, consumer, x0, y1, z0, x0, y1, z1, red, green, blue, alpha, 0, 0, 1);
        line(pose, consumer, x0, y1, z1, x0, y0, z1, red, green, blue, alpha, 0, -1, 0);
        line(pose, consumer, x0, y0, z1, x1, y0, z1, red, green, blue, alpha, 1, 0, 0);
        line(pose, consumer, x1, y0, z1, x1, y0, z0, red, green, blue, alpha, 0, 0, -1);
        line(pose, consumer, x0, y1, z1, x1, y1, z1, red, green, blue, alpha, 1, 0, 0);
        line(pose, consumer, x1, y0, z1, x1, y1, z1, red, green, blue, alpha, 0, 1, 0);
        line(pose, consumer, x1, y1, z0, x1, y1, z1, red, green, blue, alpha, 0, 0, 1);
    }

    private static void line(PoseStack.Pose pose, VertexConsumer consumer, float ax, float ay, float az, float bx, float by, float bz,
            float red, float green, float blue, float alpha, float nx, float ny, float nz) {
        consumer.addVertex(pose, ax, ay, az).setColor(red, green, blue, alpha).setNormal(pose, nx, ny, nz);
        consumer.addVertex(pose, bx, by, bz).setColor(red, green, blue, alpha).setNormal(pose, nx, ny, nz);
    }
}
