/*
 * Draws client-side line overlays and previews for the building tool and related items, driven by
 * a NeoForge render-stage event that fires in two stages each frame. In the after-entities stage,
 * render draws castle gate zones, attribute-tool selections, placed building bounds, outlines for
 * the building tool's current mode, and building markers, then flushes the shared buffer source.
 * In the after-translucent-blocks stage it only draws the place-mode building preview, and only
 * when BuildingPreviewRenderer is in translucent mode. Mode, sub-state, corners and selected
 * template are read from the held item stack every frame. Every line is drawn with the pose stack
 * shifted by the negated camera position, so world block coordinates can be used directly.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import minelio.hundred_years_war.client.handler.AttributeToolClientHandler;
import minelio.hundred_years_war.client.utils.TraceHelper;
import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.item.AttributeToolItem;
import minelio.hundred_years_war.main.item.BuildingToolItem;

/**
 * 建筑工具渲染器
 * 渲染框选区域、高亮预览和建筑生成预览
 */
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class BuildingToolRenderer {

    public static void register() {
        // 事件由 @EventBusSubscriber 自动注册
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // 实体之后渲染现有建筑边界与选区；半透明方块之后渲染建筑放置预览。
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES
            || event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            Minecraft mc = Minecraft.getInstance();
            // The stage test is turned into a boolean so render can split its work between the two
            // passes. Both passes draw into Minecraft's global buffer source, not one supplied by
            // the event.
            render(event.getPoseStack(), mc.renderBuffers().bufferSource(), event.getPartialTick().getGameTimeDeltaPartialTick(false), event.getModelViewMatrix(), event.getProjectionMatrix(), event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS);
        }
    }

    private static void render(PoseStack poseStack, MultiBufferSource bufferSource, float partialTick, Matrix4f modelViewMatrix, Matrix4f projectionMatrix, boolean translucentStage) {
        Minecraft mc = Minecraft.getInstance();
        // With no player or level, for example on the title screen, there is nothing to draw
        // relative to.
        if (mc.player == null || mc.level == null) {
            return;
        }
        // Any open screen, such as the inventory or chat, suppresses every overlay, including the
        // translucent preview.
        if (mc.screen != null) {
            return;
        }

        // 半透明阶段只处理建筑放置预览
        if (translucentStage) {
            ItemStack mainHand = mc.player.getMainHandItem();
            // Only this combination draws in the translucent pass. The entity pass still calls
            // renderPlaceMode for PLACE mode whatever the preview mode is, so in translucent mode
            // the preview code runs twice per frame, with the flag telling BuildingPreviewRenderer
            // which pass it is in.
            if (mainHand.getItem() instanceof BuildingToolItem
                && BuildingToolItem.getMode(mainHand) == BuildingToolItem.Mode.PLACE
                && BuildingPreviewRenderer.getRenderMode() == BuildingPreviewRenderer.RenderMode.TRANSLUCENT) {
                Vec3 camerapos = mc.gameRenderer.getMainCamera().getPosition();
                renderPlaceMode(poseStack, bufferSource, mainHand, mc.player, camerapos, modelViewMatrix, projectionMatrix, true);
            }
            // Returning here keeps the outlines, markers and batch flush below to the entity pass,
            // so they are not drawn twice.
            return;
        }

        Vec3 camerapos = mc.gameRenderer.getMainCamera().getPosition();

        // These three are called whatever item is held; each decides for itself whether to draw.
        // CastleGatePreview, for example, returns unless a gate item is in either hand.
        CastleGatePreview.render(poseStack, bufferSource, camerapos);
        // 渲染属性工具的选区和数据点
        AttributeToolClientHandler.renderSelection(poseStack, bufferSource, camerapos);

        // 渲染已建造的建筑边界
        PlacedBuildingRenderer.getInstance().renderBuildings(poseStack, bufferSource, camerapos);

        ItemStack mainHand = mc.player.getMainHandItem();
        ItemStack offHand = mc.player.getOffhandItem();

        // The building tool counts only in the main hand, while placeholder and spawn-point blocks
        // count in either hand.
        boolean hasBuildingTool = mainHand.getItem() instanceof BuildingToolItem;
        boolean hasPlaceholder = mainHand.is(ModBlocks.PLACEHOLDER_BLOCK.get().asItem()) || offHand.is(ModBlocks.PLACEHOLDER_BLOCK.get().asItem());
        // An attribute tool in the main hand also sets this flag, so it shows the same marker set
        // as a held spawn point.
        boolean hasSpawnPoint = mainHand.is(ModBlocks.SPAWN_POINT.get().asItem()) || offHand.is(ModBlocks.SPAWN_POINT.get().asItem()) || (mainHand.getItem() instanceof AttributeToolItem);

        if (hasBuildingTool) {
            BuildingToolItem.Mode mode = BuildingToolItem.getMode(mainHand);

            if (mode == BuildingToolItem.Mode.SAVE) {
                renderSaveMode(poseStack, bufferSource, mainHand, mc.player, camerapos);
            } else if (mode == BuildingToolItem.Mode.PLACE) {
                // 实体阶段的放置预览
                renderPlaceMode(poseStack, bufferSource, mainHand, mc.player, camerapos, modelViewMatrix, projectionMatrix, false);
            } else if (mode == BuildingToolItem.Mode.FILL) {
                // Any fill mode other than SHAPE falls through to the plain corner-and-box outline
                // path.
                BuildingToolItem.FillMode fillMode = BuildingToolItem.getFillMode(mainHand);
                if (fillMode == BuildingToolItem.FillMode.SHAPE) {
                    // 形状填充模式：显示选区与形状预览
                    renderShapeFillMode(poseStack, bufferSource, mainHand, mc.player, camerapos, modelViewMatrix, projectionMatrix);
                } else {
                    renderFillMode(poseStack, bufferSource, mainHand, mc.player, camerapos);
                }
            }
        }

        // 持有建筑工具、占位方块、出生点或属性工具时渲染建筑标记
        if (hasBuildingTool || hasPlaceholder || hasSpawnPoint) {
            // The two flags select marker groups: the first is set by the building tool or
            // placeholder, the second by the building tool, spawn point or attribute tool, so the
            // building tool turns both on.
            BuildingMarkerVboRenderer.render(poseStack, bufferSource, mc.player, camerapos, modelViewMatrix, projectionMatrix, hasBuildingTool || hasPlaceholder, hasBuildingTool || hasSpawnPoint);
        }

        // 结束批处理
        if (bufferSource instanceof MultiBufferSource.BufferSource) {
            ((MultiBufferSource.BufferSource) bufferSource).endBatch();
        }
    }

    /**
     * 渲染填充模式 - 黄色选框和目标方块高亮
     */
    private static void renderFillMode(PoseStack poseStack, MultiBufferSource bufferSource, ItemStack stack, Player player, Vec3 camerapos) {
        // Fill mode keeps its own state and its own corners, read through getFillFirstPos and
        // getFillSecondPos. They are separate from the save-mode corners.
        BuildingToolItem.FillState state = BuildingToolItem.getFillState(stack);

        // A 5-block block pick, without partial tick or fluids, gives the block under the
        // crosshair.
        HitResult hitResult = player.pick(5.0, 0.0f, false);
        BlockPos targetPos = null;

        // Any other hit type leaves targetPos null, and every highlight that needs it is skipped.
        if (hitResult.getType() == HitResult.Type.BLOCK) {
            targetPos = ((BlockHitResult) hitResult).getBlockPos();
        } else if (hitResult.getType() == HitResult.Type.MISS) {
            // On a miss, the hit location is the far end of the 5-block ray, floored to a block,
            // so a target box still shows in mid-air. For example, (10.7, 64.2, -3.4) becomes (10,
            // 64, -4).
            targetPos = new BlockPos((int) Math.floor(hitResult.getLocation().x),
                    (int) Math.floor(hitResult.getLocation().y),
                    (int) Math.floor(hitResult.getLocation().z));
        }

        BlockPos firstPos = BuildingToolItem.getFillFirstPos(stack);
        BlockPos secondPos = BuildingToolItem.getFillSecondPos(stack);

        // 填充模式使用黄色/橙色主题
        switch (state) {
            case NONE -> {
                // 黄色高亮目标方块
                if (targetPos != null) {
                    renderBlockOutline(poseStack, bufferSource, targetPos, camerapos, 1.0f, 1.0f, 0.0f, 1.0f);
                }
            }
            // While only the first corner is set, the selection box stretches live from it to the
            // crosshair block.
            case FIRST_POS -> {
                // 黄色高亮第一个方块
                if (firstPos != null) {
                    renderBlockOutline(poseStack, bufferSource, firstPos, camerapos, 1.0f, 1.0f, 0.0f, 1.0f);
                }
                // 橙色高亮准星指向的方块
                if (targetPos != null) {
                    renderBlockOutline(poseStack, bufferSource, targetPos, camerapos, 1.0f, 0.6f, 0.0f, 1.0f);
                }
                // 显示选区预览
                if (firstPos != null && targetPos != null) {
                    renderSelectionBox(poseStack, bufferSource, firstPos, targetPos, camerapos, 1.0f, 1.0f, 0.0f, 0.6f);
                }
            }
            // With both corners stored, the crosshair is no longer highlighted and the box is
            // fixed.
            case SECOND_POS -> {
                // 黄色高亮第一个方块
                if (firstPos != null) {
                    renderBlockOutline(poseStack, bufferSource, firstPos, camerapos, 1.0f, 1.0f, 0.0f, 1.0f);
                }
                // 黄色高亮第二个方块
                if (secondPos != null) {
                    renderBlockOutline(poseStack, bufferSource, secondPos, camerapos, 1.0f, 1.0f, 0.0f, 1.0f);
                }
                // 显示完整选区
                if (firstPos != null && secondPos != null) {
                    renderSelectionBox(poseStack, bufferSource, firstPos, secondPos, camerapos, 1.0f, 1.0f, 0.0f, 0.6f);
                }
            }
            // Any other state draws nothing.
            default -> {
            }
        }
    }

    /**
     * 渲染形状填充模式 - 显示两个角点和形状预览
     */
    private static void renderShapeFillMode(PoseStack poseStack, MultiBufferSource bufferSource, ItemStack stack, Player player, Vec3 camerapos, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        // All corner and shape drawing is left to the shape preview renderer, which also gets the
        // camera matrices.
        BuildingToolShapePreviewVboRenderer.render(poseStack, bufferSource, player, camerapos, stack, modelViewMatrix, projectionMatrix);
    }

    /**
     * 渲染保存模式
     */
    private static void renderSaveMode(PoseStack poseStack, MultiBufferSource bufferSource, ItemStack stack, Player player, Vec3 camerapos) {
        BuildingToolItem.SaveState state = BuildingToolItem.getSaveState(stack);

        // Uses the same 5-block pick and miss handling as fill mode, so the target sits at the
        // ray's end when nothing is hit.
        HitResult hitResult = player.pick(5.0, 0.0f, false);
        BlockPos targetPos = null;

        if (hitResult.getType() == HitResult.Type.BLOCK) {
            targetPos = ((BlockHitResult) hitResult).getBlockPos();
        } else if (hitResult.getType() == HitResult.Type.MISS) {
            targetPos = new BlockPos((int) Math.floor(hitResult.getLocation().x),
                    (int) Math.floor(hitResult.getLocation().y),
                    (int) Math.floor(hitResult.getLocation().z));
        }

        BlockPos firstPos = BuildingToolItem.getFirstPos(stack);
        BlockPos secondPos = BuildingToolItem.getSecondPos(stack);
        // The entrance position is drawn as the support point and only matters in the last two
        // states.
        BlockPos entrancePos = BuildingToolItem.getEntrancePos(stack);

        switch (state) {
            case NONE -> {
                // 绿色高亮目标方块
                if (targetPos != null) {
                    renderBlockOutline(poseStack, bufferSource, targetPos, camerapos, 0.0f, 1.0f, 0.0f, 1.0f);
                }
            }
            // Colours: the first corner is green, the live crosshair block red, and the box white
            // at 0.8 alpha.
            case FIRST_POS -> {
                // 绿色高亮第一个方块
                if (firstPos != null) {
                    renderBlockOutline(poseStack, bufferSource, firstPos, camerapos, 0.0f, 1.0f, 0.0f, 1.0f);
                }

                // 红色高亮准星指向的方块
                if (targetPos != null) {
                    renderBlockOutline(poseStack, bufferSource, targetPos, camerapos, 1.0f, 0.0f, 0.0f, 1.0f);
                }

                // 显示选区预览
                if (firstPos != null && targetPos != null) {
                    renderSelectionBox(poseStack, bufferSource, firstPos, targetPos, camerapos, 1.0f, 1.0f, 1.0f, 0.8f);
                }
            }
            // Once both corners are set, the crosshair block is drawn blue as the candidate
            // support point until one is stored.
            case SECOND_POS -> {
                // 绿色高亮第一个方块
                if (firstPos != null) {
                    renderBlockOutline(poseStack, bufferSource, firstPos, camerapos, 0.0f, 1.0f, 0.0f, 1.0f);
                }

                // 红色高亮第二个方块
                if (secondPos != null) {
                    renderBlockOutline(poseStack, bufferSource, secondPos, camerapos, 1.0f, 0.0f, 0.0f, 1.0f);
                }

                // 显示完整选区
                if (firstPos != null && secondPos != null) {
                    renderSelectionBox(poseStack, bufferSource, firstPos, secondPos, camerapos, 1.0f, 1.0f, 1.0f, 0.8f);
                }

                // 显示准星指向的候选点（承托点选择）
                if (targetPos != null) {
                    renderBlockOutline(poseStack, bufferSource, targetPos, camerapos, 0.0f, 0.0f, 1.0f, 1.0f);
                }
            }
            // Nothing is drawn unless both corners and the support point are all present.
            case READY_TO_SAVE -> {
                // 完整选区和承托点
                if (firstPos != null && secondPos != null && entrancePos != null) {
                    renderSelectionBox(poseStack, bufferSource, firstPos, secondPos, camerapos, 1.0f, 1.0f, 1.0f, 0.8f);
                    // 蓝色高亮承托点
                    renderBlockOutline(poseStack, bufferSource, entrancePos, camerapos, 0.0f, 0.0f, 1.0f, 1.0f);
                }
            }
            default -> {
            }
        }
    }

    /**
     * 渲染放置模式 - 显示要放置的建筑预览
     */
    private static void renderPlaceMode(PoseStack poseStack, MultiBufferSource bufferSource, ItemStack stack, Player player, Vec3 camerapos, Matrix4f modelViewMatrix, Matrix4f projectionMatrix, boolean translucentStage) {
        // The selected template is stored as "name|rotation". For example, "tower|90" gives
        // template "tower" and rotation 90.
        String selectedTemplate = BuildingToolItem.getSelectedTemplate(stack);

        // 使用200格视线追踪，只检测实体方块
        HitResult hitResult = TraceHelper.blockRayTraceSolid(200.0);

        // The trace over 200 blocks, limited to solid blocks, lets a building be previewed far
        // beyond reach. Only a block hit anchors the preview.
        if (hitResult.getType() == HitResult.Type.BLOCK) {
            BlockPos targetPos = ((BlockHitResult) hitResult).getBlockPos();

            if (!translucentStage) {
                // 蓝色高亮当前指向的方块，仅在实体阶段绘制
                renderBlockOutline(poseStack, bufferSource, targetPos, camerapos, 0.0f, 0.0f, 1.0f, 1.0f);
            }

            // With no template selected, only the blue target outline is drawn.
            if (selectedTemplate != null && !selectedTemplate.isEmpty()) {
                String[] parts = selectedTemplate.split("\\|");
                // This guard matters for strings made only of pipes: "|".split("\\|") drops its
                // trailing empty parts and returns an empty array.
                if (parts.length > 0) {
                    String templateName = parts[0];
                    int rotation = 0;
                    if (parts.length > 1) {
                        try {
                            // The rotation is passed on unchecked apart from parsing. "tower|x"
                            // falls back to 0, and so does a bare "tower".
                            rotation = Integer.parseInt(parts[1]);
                        } catch (NumberFormatException ignored) {
                            rotation = 0;
                        }
                    }

                    // The template, anchor and rotation are pushed to BuildingPreviewRenderer
                    // every frame before render, so the preview follows the crosshair.
                    BuildingPreviewRenderer.setTemplate(templateName);
                    BuildingPreviewRenderer.setPreviewPosition(targetPos);
                    BuildingPreviewRenderer.setRotation(rotation);
                    BuildingPreviewRenderer.render(poseStack, bufferSource, camerapos, modelViewMatrix, projectionMatrix, translucentStage);
                }
            }
        } else {
            // On a miss, setTemplate gets null and render is not called, so this method draws no
            // preview this frame.
            BuildingPreviewRenderer.setTemplate(null);
        }
    }

    // ========== 渲染工具 ==========

    /**
     * 渲染方块轮廓
     */
    private static void renderBlockOutline(PoseStack poseStack, MultiBufferSource bufferSource, BlockPos pos, Vec3 camerapos, float r, float g, float b, float a) {
        VertexConsumer lineBuffer = bufferSource.getBuffer(RenderType.lines());

        // pushPose and popPose are paired, so the camera translation does not leak into later
        // drawing on the shared pose stack.
        poseStack.pushPose();
        poseStack.translate(-camerapos.x, -camerapos.y, -camerapos.z);

        // Growing the unit block box by 0.002 on each side puts the lines just outside the block
        // faces, so they are not hidden by the faces themselves.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(pos).inflate(0.002);

        LevelRenderer.renderLineBox(poseStack, lineBuffer,
                box.minX, box.minY, box.minZ,
                box.maxX, box.maxY, box.maxZ,
                r, g, b, a);

        poseStack.popPose();
    }

    /**
     * 渲染选区边框
     */
    private static void renderSelectionBox(PoseStack poseStack, MultiBufferSource bufferSource, BlockPos pos1, BlockPos pos2, Vec3 camerapos, float r, float g, float b, float a) {
        VertexConsumer lineBuffer = bufferSource.getBuffer(RenderType.lines());

        poseStack.pushPose();
        poseStack.translate(-camerapos.x, -camerapos.y, -camerapos.z);

        // Corners are sorted per axis, so any two opposite corners work. One is added to each max
        // because a BlockPos marks a block's minimum corner. For example, (3,66,5) and (0,64,0)
        // give a box from (0,64,0) to (4,67,6).
        int minX = Math.min(pos1.getX(), pos2.getX());
        int maxX = Math.max(pos1.getX(), pos2.getX()) + 1;
        int minY = Math.min(pos1.getY(), pos2.getY());
        int maxY = Math.max(pos1.getY(), pos2.getY()) + 1;
        int minZ = Math.min(pos1.getZ(), pos2.getZ());
        int maxZ = Math.max(pos1.getZ(), pos2.getZ()) + 1;

        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(0.002);

        // 完整边框（带透明度）
        LevelRenderer.renderLineBox(poseStack, lineBuffer,
                box.minX, box.minY, box.minZ,
                box.maxX, box.maxY, box.maxZ,
                r, g, b, a);

        // 添加网格线（等间距）
        float gridAlpha = a * 0.3f;
        // Grid lines fall every 2 blocks, starting 2 past the minimum and stopping before the
        // maximum, so none lies on the frame. With minX 0 and maxX 4, only x = 2 is drawn; a span
        // of 1 or 2 blocks gets no inner lines. The grid alpha is 0.3 of the frame's, so 0.8
        // becomes 0.24.
        int gridSpacing = 2;

        // Each call collapses two axes to a single value, so renderLineBox draws one line. These
        // run along Z at each inner x, on the bottom and top faces.
        for (int x = minX + gridSpacing; x < maxX; x += gridSpacing) {
            LevelRenderer.renderLineBox(poseStack, lineBuffer, x, minY, minZ, x, minY, maxZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, lineBuffer, x, maxY, minZ, x, maxY, maxZ, r, g, b, gridAlpha);
        }

        // Lines along X at each inner z, on the bottom and top faces, complete the grid on those
        // faces.
        for (int z = minZ + gridSpacing; z < maxZ; z += gridSpacing) {
            LevelRenderer.renderLineBox(poseStack, lineBuffer, minX, minY, z, maxX, minY, z, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, lineBuffer, minX, maxY, z, maxX, maxY, z, r, g, b, gridAlpha);
        }

        // Lines along Z at each inner y, on the two faces at minX and maxX.
        for (int y = minY + gridSpacing; y < maxY; y += gridSpacing) {
            LevelRenderer.renderLineBox(poseStack, lineBuffer, minX, y, minZ, minX, y, maxZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, lineBuffer, maxX, y, minZ, maxX, y, maxZ, r, g, b, gridAlpha);
        }

        // Vertical lines at each inner z, on the same minX and maxX faces.
        for (int z = minZ + gridSpacing; z < maxZ; z += gridSpacing) {
            LevelRenderer.renderLineBox(poseStack, lineBuffer, minX, minY, z, minX, maxY, z, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, lineBuffer, maxX, minY, z, maxX, maxY, z, r, g, b, gridAlpha);
        }

        // Lines along X at each inner y, on the two faces at minZ and maxZ.
        for (int y = minY + gridSpacing; y < maxY; y += gridSpacing) {
            LevelRenderer.renderLineBox(poseStack, lineBuffer, minX, y, minZ, maxX, y, minZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, lineBuffer, minX, y, maxZ, maxX, y, maxZ, r, g, b, gridAlpha);
        }

        // Vertical lines at each inner x, on the minZ and maxZ faces. The grid uses the uninflated
        // bounds, so it sits 0.002 inside the outer frame.
        for (int x = minX + gridSpacing; x < maxX; x += gridSpacing) {
            LevelRenderer.renderLineBox(poseStack, lineBuffer, x, minY, minZ, x, maxY, minZ, r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, lineBuffer, x, minY, maxZ, x, maxY, maxZ, r, g, b, gridAlpha);
        }

        poseStack.popPose();
    }

}
