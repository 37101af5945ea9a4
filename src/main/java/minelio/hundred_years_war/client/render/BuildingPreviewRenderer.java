/*
 * Ghost preview of the template the building tool is about to place. BuildingToolRenderer pushes
 * the selected template, the target block (where the template's entrance will land) and the extra
 * rotation every frame; the first time a template is selected its blocks are requested from the
 * server (TemplateDataRequestPacket) and arrive through receiveTemplateData. Placement is mirrored
 * from the server: the template turns by the extra rotation plus the quarter turns between the yaw
 * it was saved with and the player's current yaw, and is shifted so its rotated entrance sits on
 * the target. The entity pass outlines the footprint and the entrance; in TRANSLUCENT mode the
 * translucent pass also draws every exposed block face as a pale blue ghost. With a shader pack in
 * use the preview stays in OUTLINE mode, since shader packs drop that translucent pass.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.generation.StructurePlacementHelper;

public final class BuildingPreviewRenderer {
    public enum RenderMode {
        OUTLINE,
        TRANSLUCENT
    }

    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    private static String currentTemplate;
    /**
     * The template whose data was last requested, so a template is requested only once while it
     * stays selected.
     */
    private static String requestedTemplate;
    private static BlockPos previewPosition;
    private static int rotation;

    private static String dataTemplate;
    private static BlockPos templateSize;
    private static BlockPos templateEntrance;
    private static Map<BlockPos, BlockState> templateBlocks = Map.of();
    private static float templateYaw;

    /**
     * World positions of the placed blocks for the last (template, position, total rotation),
     * rebuilt only when one of those changes.
     */
    private static Set<BlockPos> placedBlocks = Set.of();
    private static String placedKey;

    private BuildingPreviewRenderer() {
    }

    public static RenderMode getRenderMode() {
        return ShaderPackCompat.isShaderPackInUse() ? RenderMode.OUTLINE : RenderMode.TRANSLUCENT;
    }

    public static void setTemplate(String templateId) {
        if (Objects.equals(currentTemplate, templateId)) {
            return;
        }
        currentTemplate = templateId;
        if (templateId == null) {
            requestedTemplate = null;
            return;
        }
        if (!templateId.equals(dataTemplate) && !templateId.equals(requestedTemplate)) {
            requestedTemplate = templateId;
            ClientPacketHandler.sendTemplateDataRequest(templateId);
        }
    }

    public static void setPreviewPosition(BlockPos pos) {
        previewPosition = pos;
    }

    public static void setRotation(int rotation) {
        BuildingPreviewRenderer.rotation = rotation;
    }

    public static void receiveTemplateData(String templateId, BlockPos size, BlockPos entrance, Map<BlockPos, BlockState> blocks,
            float playerYaw) {
        dataTemplate = templateId;
        templateSize = size != null ? size : BlockPos.ZERO;
        templateEntrance = entrance != null ? entrance : BlockPos.ZERO;
        templateBlocks = blocks != null ? Map.copyOf(blocks) : Map.of();
        templateYaw = playerYaw;
        placedKey = null;
    }

    public static void render(PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPos, Matrix4f modelViewMatrix,
            Matrix4f projectionMatrix, boolean translucentStage) {
        Minecraft minecraft = Minecraft.getInstance();
        if (currentTemplate == null || previewPosition == null || minecraft.player == null || !currentTemplate.equals(dataTemplate)) {
            return;
        }
        // Same rule as the server's placement: the saved-to-current yaw difference, snapped to a
        // quarter turn, plus the extra rotation.
        int totalRotation = StructurePlacementHelper.computeTotalRotation(templateYaw - minecraft.player.getYRot(), rotation);
        BlockPos rotatedEntrance = StructurePlacementHelper.rotatePosition(templateEntrance, templateSize, totalRotation);
        BlockPos offset = previewPosition.subtract(rotatedEntrance);
        boolean quarter = totalRotation == 90 || totalRotation == 270;
        int sizeX = quarter ? templateSize.getZ() : templateSize.getX();
        int sizeZ = quarter ? templateSize.getX() : templateSize.getZ();

        poseStack.pushPose();
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        if (!translucentStage) {
            VertexConsumer lines = bufferSource.getBuffer(RenderType.lines());
            LevelRenderer.renderLineBox(poseStack, lines, offset.getX(), offset.getY(), offset.getZ(),
                    offset.getX() + sizeX, offset.getY() + templateSize.getY(), offset.getZ() + sizeZ, 0.3F, 0.8F, 1.0F, 1.0F);
            LevelRenderer.renderLineBox(poseStack, lines, previewPosition.getX(), previewPosition.getY(), previewPosition.getZ(),
                    previewPosition.getX() + 1.0D, previewPosition.getY() + 1.0D, previewPosition.getZ() + 1.0D, 0.0F, 0.0F, 1.0F, 1.0F);
        } else {
            renderGhostBlocks(poseStack, bufferSource, offset, totalRotation);
        }
        poseStack.popPose();
    }

    private static void renderGhostBlocks(PoseStack poseStack, MultiBufferSource bufferSource, BlockPos offset, int totalRotation) {
        String key = dataTemplate + "|" + offset.asLong() + "|" + totalRotation;
        if (!key.equals(placedKey)) {
            Set<BlockPos> positions = new HashSet<>();
            for (BlockPos relative : templateBlocks.keySet()) {
                positions.add(offset.offset(StructurePlacementHelper.rotatePosition(relative, templateSize, totalRotation)));
            }
            placedBlocks = positions;
            placedKey = key;
        }
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(WHITE_TEXTURE));
        PoseStack.Pose pose = poseStack.last();
        for (BlockPos pos : placedBlocks) {
            for (Direction face : Direction.values()) {
                if (!placedBlocks.contains(pos.relative(face))) {
                    face(pose, consumer, pos, face);
                }
            }
        }
    }

    /**
     * One face of the unit cube at pos, as a quad of four vertices wound counter-clockwise seen
     * from outside.
     */
    private static void face(PoseStack.Pose pose, VertexConsumer consumer, BlockPos pos, Direction face) {
        float x = pos.getX();
        float y = pos.getY();
        float z = pos.getZ();
        List<float[]> corners = switch (face) {
            case DOWN -> List.of(new float[]{0, 0, 0}, new float[]{1, 0, 0}, new float[]{1, 0, 1}, new float[]{0, 0, 1});
            case UP -> List.of(new float[]{0, 1, 0}, new float[]{0, 1, 1}, new float[]{1, 1, 1}, new float[]{1, 1, 0});
            case NORTH -> List.of(new float[]{0, 0, 0}, new float[]{0, 1, 0}, new float[]{1, 1, 0}, new float[]{1, 0, 0});
            case SOUTH -> List.of(new float[]{0, 0, 1}, new float[]{1, 0, 1}, new float[]{1, 1, 1}, new float[]{0, 1, 1});
            case WEST -> List.of(new float[]{0, 0, 0}, new float[]{0, 0, 1}, new float[]{0, 1, 1}, new float[]{0, 1, 0});
            case EAST -> List.of(new float[]{1, 0, 0}, new float[]{1, 1, 0}, new float[]{1, 1, 1}, new float[]{1, 0, 1});
        };
        for (float[] corner : corners) {
            consumer.addVertex(pose, x + corner[0], y + corner[1], z + corner[2])
                    .setColor(0.55F, 0.8F, 1.0F, 0.35F)
                    .setUv(0.0F, 0.0F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(pose, face.getStepX(), face.getStepY(), face.getStepZ());
        }
    }
}
