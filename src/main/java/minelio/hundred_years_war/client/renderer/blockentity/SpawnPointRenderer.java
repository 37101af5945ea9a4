/*
 * Draws the spawn-point block's editor overlays: a nameplate above the block, a flat line marker
 * showing the spawn yaw, and optionally a wireframe cube with grid lines for the activation range.
 * shouldDisplay gates all of it, so a client with no overlay item in hand and not in creative sees
 * nothing unless the range display is switched on. The line marker is skipped whenever
 * BuildingMarkerVboRenderer reports it is drawing that marker itself, and renderMarker is static
 * and public so it can be called without a renderer instance.
 */
package minelio.hundred_years_war.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

import minelio.hundred_years_war.client.render.BuildingMarkerVboRenderer;
import minelio.hundred_years_war.main.item.AttributeToolItem;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;

public class SpawnPointRenderer implements BlockEntityRenderer<SpawnPointBlockEntity> {

    public SpawnPointRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(SpawnPointBlockEntity entity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        if (!shouldDisplay(entity)) {
            return;
        }
        renderNameplate(entity, poseStack, bufferSource, combinedLight);
        // When the VBO renderer draws the spawn-point marker, skip the line marker
        // here to avoid double drawing.
        if (!BuildingMarkerVboRenderer.shouldRenderSpawnPointVbo()) {
            VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
            renderMarker(poseStack, consumer, entity.getSpawnYaw());
        }
        if (entity.isShowActivationRange()) {
            renderActivationRange(entity, poseStack, bufferSource);
        }
    }

    /**
     * Draws two nested white squares lying flat and a thin orange bar near one edge, all rotated
     * by the yaw so the bar shows which way spawns face.
     */
    public static void renderMarker(PoseStack poseStack, VertexConsumer consumer, float yaw) {
        poseStack.pushPose();
        // Translating to the centre, rotating, then translating back makes the rotation pivot on
        // the block centre instead of its corner.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
        poseStack.translate(-0.5, 0.0, -0.5);
        double flatHeight = 0.09375D;
        LevelRenderer.renderLineBox(poseStack, consumer, 0.4, 0.0, 0.4, 0.6, flatHeight, 0.6, 1.0F, 1.0F, 1.0F, 1.0F);
        LevelRenderer.renderLineBox(poseStack, consumer, 0.2, 0.0, 0.2, 0.8, flatHeight, 0.8, 1.0F, 1.0F, 1.0F, 1.0F);
        LevelRenderer.renderLineBox(poseStack, consumer, 0.3, 0.0, 0.12, 0.7, 0.03, 0.18, 1.0F, 0.45F, 0.0F, 1.0F);
        poseStack.popPose();
    }

    /**
     * Checks are ordered so an enabled range display shows even with no local player; otherwise
     * creative players always see it, and survival players only when holding a highlight item in
     * either hand.
     */
    private boolean shouldDisplay(SpawnPointBlockEntity entity) {
        if (entity.isShowActivationRange()) {
            return true;
        }
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) {
            return false;
        }
        if (player.isCreative()) {
            return true;
        }
        return isHighlightStack(player.getMainHandItem()) || isHighlightStack(player.getOffhandItem());
    }

    private boolean isHighlightStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Matches the spawn point item by its registry id string, and the two tool items by class.
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return itemId.equals("hundred_years_war:spawn_point")
                || stack.getItem() instanceof BuildingToolItem
                || stack.getItem() instanceof AttributeToolItem;
    }

    private void renderNameplate(SpawnPointBlockEntity entity, PoseStack poseStack, MultiBufferSource bufferSource, int light) {
        if (entity == null) {
            return;
        }
        Component nameComponent = entity.getPrimaryEntryName();
        if (nameComponent == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        // Distance is measured from the camera's render position to the block centre; beyond 64
        // blocks (4096 squared) no nameplate is drawn.
        double distanceSq = minecraft.getEntityRenderDispatcher().distanceToSqr(
                entity.getBlockPos().getX() + 0.5D,
                entity.getBlockPos().getY() + 0.5D,
                entity.getBlockPos().getZ() + 0.5D
        );
        if (distanceSq > 64.0D * 64.0D) {
            return;
        }
        Font font = minecraft.font;
        poseStack.pushPose();
        poseStack.translate(0.5D, 1.6D, 0.5D);
        poseStack.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
        // Negative X and Y flip the text right way up for the camera-facing pose, and 0.025 makes
        // each font pixel one fortieth of a block.
        poseStack.scale(-0.025F, -0.025F, 0.025F);
        Matrix4f matrix4f = poseStack.last().pose();
        float background = minecraft.options.getBackgroundOpacity(0.25F);
        // The opacity becomes the alpha byte over black, e.g. 0.25 gives 63 << 24.
        int backgroundColor = (int) (background * 255.0F) << 24;
        // Shifting left by half the text width centres the label over the block.
        float xOffset = -font.width(nameComponent) / 2.0F;
        // The text is drawn twice: a faint see-through pass with the background so it shows
        // through blocks, then an opaque normal pass on top.
        font.drawInBatch(nameComponent, xOffset, 0.0F, 0x20FFFFFF, false, matrix4f, bufferSource, Font.DisplayMode.SEE_THROUGH, backgroundColor, light);
        font.drawInBatch(nameComponent, xOffset, 0.0F, 0xFFFFFFFF, false, matrix4f, bufferSource, Font.DisplayMode.NORMAL, 0, light);
        poseStack.popPose();
    }

    private void renderActivationRange(SpawnPointBlockEntity entity, PoseStack poseStack, MultiBufferSource bufferSource) {
        // Negative distances clamp to zero and zero draws nothing.
        double radius = Math.max(0.0D, entity.getActivationDistance());
        if (radius <= 0.0D) {
            return;
        }
        BlockPos pos = entity.getBlockPos();
        double centerX = pos.getX() + 0.5D;
        double centerY = pos.getY() + 0.5D;
        double centerZ = pos.getZ() + 0.5D;
        double minX = centerX - radius;
        double minY = centerY - radius;
        double minZ = centerZ - radius;
        double maxX = centerX + radius;
        double maxY = centerY + radius;
        double maxZ = centerZ + radius;

        // Coordinates are made relative to the block position because the pose stack is already
        // placed at the block's corner. With radius 5 at x=10, the world bounds 5.5 to 15.5 become
        // -4.5 to 5.5.
        double localMinX = minX - pos.getX();
        double localMaxX = maxX - pos.getX();
        double localMinY = minY - pos.getY();
        double localMaxY = maxY - pos.getY();
        double localMinZ = minZ - pos.getZ();
        double localMaxZ = maxZ - pos.getZ();

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        float r = 1.0F, g = 1.0F, b = 1.0F;
        float a = 0.6F;
        float gridAlpha = a * 0.3F;
        int gridSpacing = 2;

        // Inflating by 0.002 keeps the outline just outside any face lying on the same plane.
        AABB box = new AABB(localMinX, localMinY, localMinZ, localMaxX, localMaxY, localMaxZ).inflate(0.002);
        LevelRenderer.renderLineBox(poseStack, consumer, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, r, g, b, a);

        // Grid bounds are snapped outward to whole blocks; in the example x runs from floor 5 to
        // ceil 16.
        int gridMinX = Mth.floor(minX);
        int gridMaxX = Mth.ceil(maxX);
        int gridMinY = Mth.floor(minY);
        int gridMaxY = Mth.ceil(maxY);
        int gridMinZ = Mth.floor(minZ);
        int gridMaxZ = Mth.ceil(maxZ);

        // Lines start one spacing past the lower bound and stay strictly below the upper one, so
        // the example places them at world x 7, 9, 11, 13 and 15. This loop and the next draw the
        // grid on the bottom and top faces.
        for (int x = gridMinX + gridSpacing; x < gridMaxX; x += gridSpacing) {
            double localX = x - pos.getX();
            LevelRenderer.renderLineBox(poseStack, consumer, localX, localMinY, localMinZ, localX, localMinY, localMaxZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, consumer, localX, localMaxY, localMinZ, localX, localMaxY, localMaxZ, r, g, b, gridAlpha);
        }
        for (int z = gridMinZ + gridSpacing; z < gridMaxZ; z += gridSpacing) {
            double localZ = z - pos.getZ();
            LevelRenderer.renderLineBox(poseStack, consumer, localMinX, localMinY, localZ, localMaxX, localMinY, localZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, consumer, localMinX, localMaxY, localZ, localMaxX, localMaxY, localZ, r, g, b, gridAlpha);
        }
        // Each Y step draws a ring of four lines around the vertical faces.
        for (int y = gridMinY + gridSpacing; y < gridMaxY; y += gridSpacing) {
            double localY = y - pos.getY();
            LevelRenderer.renderLineBox(poseStack, consumer, localMinX, localY, localMinZ, localMinX, localY, localMaxZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, consumer, localMaxX, localY, localMinZ, localMaxX, localY, localMaxZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, consumer, localMinX, localY, localMinZ, localMaxX, localY, localMinZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, consumer, localMinX, localY, localMaxZ, localMaxX, localY, localMaxZ, r, g, b, gridAlpha);
        }
        // These two loops add vertical grid lines on the side faces, one set at each X step and
        // one at each Z step.
        for (int x = gridMinX + gridSpacing; x < gridMaxX; x += gridSpacing) {
            double localX = x - pos.getX();
            LevelRenderer.renderLineBox(poseStack, consumer, localX, localMinY, localMinZ, localX, localMaxY, localMinZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, consumer, localX, localMinY, localMaxZ, localX, localMaxY, localMaxZ, r, g, b, gridAlpha);
        }
        for (int z = gridMinZ + gridSpacing; z < gridMaxZ; z += gridSpacing) {
            double localZ = z - pos.getZ();
            LevelRenderer.renderLineBox(poseStack, consumer, localMinX, localMinY, localZ, localMinX, localMaxY, localZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, consumer, localMaxX, localMinY, localZ, localMaxX, localMaxY, localZ, r, g, b, gridAlpha);
        }
    }

    public int getViewDistance() {
        return 50;
    }

    @Override
    public boolean shouldRenderOffScreen(SpawnPointBlockEntity blockEntity) {
        // Returning true keeps drawing while the block itself is out of view, so the range box
        // that reaches past it stays visible.
        return true;
    }
}
