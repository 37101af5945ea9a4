/*
 * Preview for the building tool's shape fill: the shape the next right click would fill (or clear)
 * around the block under the crosshair, traced the same way the click is (200 blocks, placeholder
 * blocks skipped unless existing placeholders are recognised). Each block of the shape gets a
 * small outline, green for fill and red for clear, plus the target block in white. The shape's
 * positions are kept for the same target and tool settings; the packet mixins drop them when a
 * placeholder changes inside one of the sections the shape touches.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import minelio.hundred_years_war.client.utils.TraceHelper;
import minelio.hundred_years_war.main.item.BuildingToolItem;

public final class BuildingToolShapePreviewVboRenderer {
    /**
     * Shapes larger than this are outlined by their bounds only.
     */
    private static final int MAX_OUTLINED_BLOCKS = 4096;

    private static BlockPos cachedTarget;
    private static ItemStack cachedTool = ItemStack.EMPTY;
    private static List<BlockPos> cachedPositions = List.of();
    private static Set<Long> cachedSections = Set.of();

    private BuildingToolShapePreviewVboRenderer() {
    }

    public static void render(PoseStack poseStack, MultiBufferSource bufferSource, Player player, Vec3 cameraPos, ItemStack stack,
            Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        if (player == null || stack.isEmpty()) {
            return;
        }
        boolean recognizeExisting = BuildingToolItem.shouldRecognizeExistingPlaceholders(stack);
        HitResult hitResult = TraceHelper.blockRayTraceNonAir(200.0, !recognizeExisting);
        if (hitResult.getType() != HitResult.Type.BLOCK) {
            return;
        }
        BlockPos target = ((BlockHitResult) hitResult).getBlockPos();
        if (!target.equals(cachedTarget) || !ItemStack.isSameItemSameComponents(stack, cachedTool)) {
            rebuild(target, stack);
        }
        boolean clear = BuildingToolItem.isShapeClearMode(stack);
        float red = clear ? 1.0F : 0.2F;
        float green = clear ? 0.25F : 1.0F;
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        poseStack.pushPose();
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        if (cachedPositions.size() <= MAX_OUTLINED_BLOCKS) {
            for (BlockPos pos : cachedPositions) {
                LevelRenderer.renderLineBox(poseStack, consumer, pos.getX() + 0.1D, pos.getY() + 0.1D, pos.getZ() + 0.1D,
                        pos.getX() + 0.9D, pos.getY() + 0.9D, pos.getZ() + 0.9D, red, green, 0.2F, 1.0F);
            }
        } else if (!cachedPositions.isEmpty()) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (BlockPos pos : cachedPositions) {
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            LevelRenderer.renderLineBox(poseStack, consumer, minX, minY, minZ, maxX + 1.0D, maxY + 1.0D, maxZ + 1.0D, red, green, 0.2F, 1.0F);
        }
        LevelRenderer.renderLineBox(poseStack, consumer, target.getX(), target.getY(), target.getZ(),
                target.getX() + 1.0D, target.getY() + 1.0D, target.getZ() + 1.0D, 1.0F, 1.0F, 1.0F, 1.0F);
        poseStack.popPose();
    }

    public static void invalidateIfAffectedSection(long sectionKey) {
        if (cachedSections.contains(sectionKey)) {
            cachedTarget = null;
        }
    }

    private static void rebuild(BlockPos target, ItemStack stack) {
        List<BlockPos> positions = new ArrayList<>();
        Set<Long> sections = new HashSet<>();
        for (BlockPos pos : BuildingToolItem.getShapePositions(stack, target)) {
            BlockPos immutable = pos.immutable();
            positions.add(immutable);
            sections.add(SectionPos.asLong(SectionPos.blockToSectionCoord(immutable.getX()),
                    SectionPos.blockToSectionCoord(immutable.getY()), SectionPos.blockToSectionCoord(immutable.getZ())));
        }
        cachedTarget = target;
        cachedTool = stack.copy();
        cachedPositions = List.copyOf(positions);
        cachedSections = Set.copyOf(sections);
    }
}
