/*
 * Draws command overlays into the world after entities are rendered, but only while freecam is on
 * or the command wheel effect is active. It draws formation previews first. Then, for each
 * eligible combat unit, it draws the march intent, the chain of queued command targets, the patrol
 * route, the bombard target and the unload target. Every point is passed through
 * SableEntityRotationCompat.projectToWorld at the client partial tick and then made relative to
 * the camera, so all vertices share camera space. All data comes from the SelectionHandler
 * singleton, and only selected units get any marker. Lines go into the shared lines buffer, and
 * CommandMarkerRendering.endBatch submits the accumulated markers once all units are done.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.selection.TargetInfo;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.render.EntityFootprintRenderer;
import minelio.hundred_years_war.client.utils.GroundMarkerSurface;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.entity.utils.MarchIntent;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * The class-level subscriber annotation puts the static handlers on the client game bus, so no
 * listener has to be added by hand.
 */
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class FreecamTargetRenderer {
    /**
     * Has an empty body; event delivery depends only on the class annotation.
     */
    public static void register() {
    }
    
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per render stage, so this filter runs the body once per frame,
        // after entities are already drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        
        // 只在自由视角模式或指令轮盘效果激活时渲染
        boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();
        if (!shouldRender) {
            return;
        }
        
        // The formation preview uses the same pose stack and main camera as the target lines drawn
        // after it.
        FormationPreviewRenderer.render(event.getPoseStack(), minecraft.gameRenderer.getMainCamera());
        
        
        // 渲染实体目标连线
        renderEntityTargets(event.getPoseStack(), minecraft.gameRenderer.getMainCamera(), minecraft);
    }
    
    /**
     * Walks every entity the level will render and keeps combat units that are not passive seat
     * riders, then dispatches each overlay for that unit. renderedPositions is shared by all units
     * for the frame, so a block targeted by several units gets its boxes once while every unit
     * still draws its own connecting line.
     */
    private static void renderEntityTargets(PoseStack poseStack, Camera camera, Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        if (level == null) return;

        // 先提交已缓冲的线段
        minecraft.renderBuffers().bufferSource().endBatch(RenderType.lines());

        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        // Maps each unit to its queued TargetInfo set; a unit with no entry has no queued
        // commands.
        Map<Entity, CopyOnWriteArraySet<TargetInfo>> commandMarkers =
                selectionHandler.getCombinedTargetMap();
        Set<BlockPos> renderedPositions = new HashSet<>();

        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof BaseCombatEntity) || !shouldRenderEntityTargetLines(entity)) continue;

            // 有已提交的命令或进行中的行军意图时渲染目标连线
            CopyOnWriteArraySet<TargetInfo> entityTargets = commandMarkers.get(entity);
            // A unit with a march intent but no queued commands gets an empty set, so
            // renderTargetPositions still runs and draws the intent line.
            if (entityTargets != null || selectionHandler.getMarchIntent(entity) != null) {
                renderTargetPositions(poseStack, entity,
                        entityTargets != null ? entityTargets : new CopyOnWriteArraySet<>(), renderedPositions);
            }

            // 渲染巡逻线路
            // Only units with a patrol entry reach renderPatrolPositions, which applies its own
            // selection and mode check.
            if (selectionHandler.getPatrolPointsMap().containsKey(entity)) {
                CopyOnWriteArrayList<BlockPos> patrolPoints = selectionHandler.getPatrolPointsMap().get(entity);
                renderPatrolPositions(poseStack, entity, patrolPoints);
            }

            // 渲染炮击目标
            if (entity instanceof PositionAttackable) {
                List<Entity> selectedEntities = selectionHandler.getSelectedEntities();

                // Only selected artillery shows its bombard marker; renderBombardTarget repeats
                // the same check before drawing.
                if (selectedEntities.contains(entity)) {
                    BlockPos bombardTarget = selectionHandler.getBombardTarget(entity);
                    if (bombardTarget != null) {
                        renderBombardTarget(poseStack, entity, bombardTarget);
                    }
                }
            }

            // 渲染卸载目标
            if (entity instanceof UnloadPassengerable) {
                List<Entity> selectedEntities = selectionHandler.getSelectedEntities();

                // Unload markers follow the same rule: the unit must be selected and have an
                // unload target stored.
                if (selectedEntities.contains(entity)) {
                    BlockPos unloadTarget = selectionHandler.getUnloadTarget(entity);
                    if (unloadTarget != null) {
                        renderUnloadTarget(poseStack, entity, unloadTarget);
                    }
                }
            }
        }

        // 提交积攒的指挥标记缓冲
        MultiBufferSource.BufferSource tail = minecraft.renderBuffers().bufferSource();
        CommandMarkerRendering.endBatch(tail);
    }
    
    
    
    /**
     * Draws a unit's queued commands as one polyline: unit, first target, second target, and so
     * on, with each segment starting where the previous drawn target ended. Entity commands follow
     * the live target entity and navy anchor targets are resolved each frame. Block targets get
     * two nested flat squares plus a line. Nothing is drawn unless the unit is selected and the
     * overlay mode is active.
     */
    private static void renderTargetPositions(PoseStack poseStack, Entity entity,
                                           CopyOnWriteArraySet<TargetInfo> targetInfos, Set<BlockPos> renderedPositions) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 cameraPos = camera.getPosition();
        VertexConsumer consumer = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.lines());
        // Both cursors start at the unit's projected camera-relative position. Every drawn target
        // sets both to its own position, so the next command of either kind chains from it.
        AtomicReference<Vec3> previousPos = new AtomicReference<>(projectEntityPosition(entity).subtract(cameraPos));
        AtomicReference<Vec3> previousEntityPos =
                new AtomicReference<>(projectEntityPosition(entity).subtract(cameraPos));

        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        List<Entity> selectedEntities = selectionHandler.getSelectedEntities();
        
        // 只在实体被选中且处于自由视角模式或指令轮盘效果激活时渲染连线
        boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();
        if (!selectedEntities.contains(entity) || !shouldRender) {
            return;
        }

        // 先绘制进行中的行军意图
        MarchIntent marchIntent = selectionHandler.getMarchIntent(entity);
        if (marchIntent != null) {
            renderMarchIntent(poseStack, consumer, entity, marchIntent, cameraPos);
        }
        // Stays true until some target is actually drawn; only that first drawn command can have
        // its connector suppressed.
        boolean firstCommand = true;

        // CopyOnWriteArraySet iterates in insertion order, which fixes the order of segments in
        // the chain.
        for (TargetInfo targetInfo : targetInfos) {
            // 已画出行军意图时，不画第一条行军命令的连接线
            boolean suppressConnector = firstCommand && marchIntent != null && targetInfo.isMarchCommand();

            BlockPos target = targetInfo.getPosition();
            String commandType = targetInfo.getType();

            // 处理实体目标连线
            if (Objects.equals(commandType, "entityTarget") || Objects.equals(commandType, "followTarget")) {
                Entity targetEntity = targetInfo.getHywTarget();
                // A dead, removed or other-dimension target draws nothing and leaves the cursors
                // unchanged, so the next command connects from the last drawn point.
                if (targetEntity != null && targetEntity.isAlive() && !targetEntity.isRemoved()
                        && targetEntity.level() == entity.level()) {
                    Vec3 targetEntityPos = projectEntityPosition(targetEntity).subtract(cameraPos);

                    // 根据命令类型设置颜色
                    float red, green, blue;
                    if (Objects.equals(commandType, "entityTarget")) {
                        red = 1.0f;
                        green = 0.0f;
                        blue = 0.0f;
                    } else if (Objects.equals(commandType, "followTarget")) {
                        red = 0.0f;
                        green = 1.0f;
                        blue = 0.0f;
                    } else {
                        // 默认颜色
                        red = 0.0f;
                        green = 1.0f;
                        blue = 0.0f;
                    }

                    // 绘制连线到实体
                    Vec3 prev = previousEntityPos.get();
                    // When the march intent line already reaches this first march command, the
                    // connector is skipped but the cursor still advances below.
                    if (prev != null && !suppressConnector) {
                        CommandMarkerRendering.drawLine(poseStack, consumer, prev, targetEntityPos, red, green, blue);
                    }

                    // 更新前一个位置
                    previousEntityPos.set(targetEntityPos);
                    previousPos.set(projectEntityPosition(targetEntity).subtract(cameraPos));
                    firstCommand = false;
                }
                // Entity commands never fall through to block handling, even when their target
                // entity could not be drawn.
                continue;
            }

            // 处理普通位置目标
            if (target == null) continue;

            // 锚点目标：在锚点的世界位置绘制标记并连线
            if (targetInfo.getNavyAnchor() != null) {
                // The anchor is resolved at the current partial tick, so the marker follows a
                // moving anchor between ticks; a null result drops this target without moving the
                // cursors.
                Vec3 mp = targetInfo.getNavyAnchor().world(entity.level(), SableEntityRotationCompat.getClientPartialTick());
                if (mp == null) continue;   // 锚点尚未解析时跳过
                Vec3 m = mp.add(0, 0.05, 0).subtract(cameraPos);
                boolean moveTarget = Objects.equals(commandType, "target") || Objects.equals(commandType, "formTarget");
                boolean patrol = Objects.equals(commandType, "navyPatrol");
                // Colours match the block-target branch: target or formTarget gives (0,1,0) green,
                // navyPatrol gives (0,0,1) blue, and any other type gives (1,0,0) red.
                float mr = (moveTarget || patrol) ? 0f : 1f;  // 其余命令：红
                float mg = moveTarget ? 1f : 0f;              // 移动：绿
                float mb = patrol ? 1f : 0f;                  // 巡逻：蓝

                // Two flat squares with half-widths 0.5 and 0.3 at height m.y, drawn directly in
                // camera space; m is already a resolved world point made camera-relative, so no
                // per-corner projection is applied.
                double[] markerHalfWidths = {0.5, 0.3};
                for (double h : markerHalfWidths) {
                    LevelRenderer.renderLineBox(poseStack, consumer,
                            m.x - h, m.y, m.z - h, m.x + h, m.y, m.z + h, mr, mg, mb, 1.0f);
                }
                Vec3 pp = previousPos.get();
                if (pp != null && !suppressConnector) {
                    CommandMarkerRendering.drawLine(poseStack, consumer, pp, m, mr, mg, mb);
                }
                previousPos.set(m);
                previousEntityPos.set(m);
                firstCommand = false;
                continue;
            }

            // 根据命令类型设置颜色
            float red, green, blue;
            if (Objects.equals(commandType, "target") || Objects.equals(commandType, "formTarget")) {
                red = 0.0f;
                green = 1.0f;
                blue = 0.0f;
            } else if (Objects.equals(commandType, "navyPatrol")) {
                // 巡逻：蓝色
                red = 0.0f;
                green = 0.0f;
                blue = 1.0f;
            } else {
                red = 1.0f;
                green = 0.0f;
                blue = 0.0f;
            }

            // 同一位置只画一次盒子，但每个目标仍然连线
            if (!renderedPositions.contains(target)) {
                // The offset comes from GroundMarkerSurface for this block. Both boxes have zero
                // vertical half-size, so they are flat squares at pos.y plus the offset.
                double yOffset = GroundMarkerSurface.getTargetOffset(Minecraft.getInstance().level, target);
                renderProjectedLineBox(poseStack, consumer, target, yOffset, 0.5, 0.0, cameraPos, red, green, blue);
                renderProjectedLineBox(poseStack, consumer, target, yOffset, 0.3, 0.0, cameraPos, red, green, blue);
                // Recording the block here means a later unit targeting the same block in this
                // frame only adds its connecting line.
                renderedPositions.add(target);
            }

            // 目标中心点投影到世界坐标后相对相机的位置
            Vec3 position = projectTargetPosition(target, GroundMarkerSurface.getTargetOffset(Minecraft.getInstance().level, target)).subtract(cameraPos);
            // The line ends at the projected block centre at the same surface offset as the
            // squares, so it meets their middle.
            Vec3 prev = previousPos.get();
            if (prev != null && !suppressConnector) {
                CommandMarkerRendering.drawLine(poseStack, consumer, prev, position, red, green, blue);
            }

            // Advancing both cursors lets the next command, entity or block, continue the chain
            // from this point.
            previousPos.set(position);
            previousEntityPos.set(position);
            firstCommand = false;
        }
    }

    // Draws a line from the unit to its march intent target: a tracked entity (matched by id and UUID),
    // an anchor, or a fixed position; non-entity, non-destination intents also get a small diamond.
    private static void renderMarchIntent(PoseStack poseStack, VertexConsumer consumer, Entity entity,
                                          MarchIntent m, Vec3 cameraPos) {
        // One partial tick value is used for anchor resolution and for projection, so every part
        // of the intent is placed at the same moment of the frame.
        float partial = SableEntityRotationCompat.getClientPartialTick();
        Vec3 world;
        // Entity intents look the target up by network id, then require the UUID to match, so an
        // id now held by a different entity draws nothing.
        if (m.entityUuid() != null) {
            Entity target = entity.level().getEntity(m.entityId());
            if (target == null || !target.isAlive() || target.isRemoved() || !target.getUUID().equals(m.entityUuid())) {
                return;
            }
            world = projectEntityPosition(target);
        } else if (m.anchor() != null) {
            // Anchored intent: resolve the anchor's world position for this frame
            Vec3 anchorWorld = m.anchor().world(entity.level(), partial);
            world = anchorWorld == null ? null : anchorWorld.add(0, 0.05, 0);
        } else {
            world = m.position();
            if (world != null) {
                // DESTINATION points keep their exact x and z but snap height to the containing
                // block's marker surface; for example (10.3, 64.7, 5.1) becomes (10.3, 64 +
                // offset, 5.1).
                if (m.kind() == MarchIntent.Kind.DESTINATION) {
                    BlockPos pos = BlockPos.containing(world);
                    world = new Vec3(world.x, pos.getY() + GroundMarkerSurface.getTargetOffset(Minecraft.getInstance().level, pos), world.z);
                } else {
                    world = world.add(0, 0.05, 0);
                }
                // Only the plain-position case is projected here. Entity positions come from
                // projectEntityPosition, which has already projected them, and anchors resolve
                // through their own world().
                world = SableEntityRotationCompat.projectToWorld(entity.level(), world, partial);
            }
        }
        if (world == null) {
            return; // target not resolvable this frame
        }
        Vec3 target = world.subtract(cameraPos);
        // Attack intents get (1, 0.15, b). WAIT gets (1, 0.7, b), and the rest get (0, 1, b).
        // APPROACH sets b to 0.9, so a non-attack APPROACH is (0, 1, 0.9).
        float r = m.attack() ? 1f : (m.kind() == MarchIntent.Kind.WAIT ? 1f : 0f);
        float g = m.attack() ? 0.15f : (m.kind() == MarchIntent.Kind.WAIT ? 0.7f : 1f);
        float b = m.kind() == MarchIntent.Kind.APPROACH ? 0.9f : 0f;
        CommandMarkerRendering.drawLine(poseStack, consumer, projectEntityPosition(entity).subtract(cameraPos), target, r, g, b);
        // Anchor and plain-position intents that are not DESTINATION get a horizontal diamond with
        // radius 0.22 around the endpoint.
        if (m.entityUuid() == null && m.kind() != MarchIntent.Kind.DESTINATION) {
            Vec3[] corners = {
                    target.add(-0.22, 0, 0),
                    target.add(0, 0, -0.22),
                    target.add(0.22, 0, 0),
                    target.add(0, 0, 0.22),
            };
            for (int i = 0; i < corners.length; i++) {
                // (i + 1) % 4 wraps the last corner to the first, so four edges close the diamond.
                CommandMarkerRendering.drawLine(poseStack, consumer, corners[i], corners[(i + 1) % corners.length], r, g, b);
            }
        }
    }
    
    
    /**
     * 判断特定实体是否应该渲染目标连线
     * 坐在座位上且不是载具控制者的实体不渲染目标连线
     */
    private static boolean shouldRenderEntityTargetLines(Entity entity) {
        // Non-combat entities return false. A combat unit with no vehicle, or one that controls
        // its vehicle, returns true.
        if (entity instanceof BaseCombatEntity baseCombatEntity) {
            // 检查实体是否坐在座位上
            var vehicle = baseCombatEntity.getVehicle();
            // 检查是否坐在座位上且不是车辆的控制者
            if (vehicle != null && vehicle.getControllingPassenger() != baseCombatEntity) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Draws each patrol point as two nested flat blue squares and links consecutive points in list
     * order. The route is open: the last point is not joined back to the first, and no line runs
     * from the unit to the route.
     */
    private static void renderPatrolPositions(PoseStack poseStack, Entity entity, CopyOnWriteArrayList<BlockPos> patrolPoints) {
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        List<Entity> selectedEntities = selectionHandler.getSelectedEntities();
        
        // 检查实体是否被选中且当前处于自由视角模式或指令轮盘效果激活
        boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();
        if (!selectedEntities.contains(entity) || !shouldRender) {
            return;
        }
        
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 cameraPos = camera.getPosition();
        VertexConsumer consumer = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.lines());
        // Starts as null, so the first point gets its squares but no line.
        Vec3 previousPos = null;
        
        for (BlockPos pos : patrolPoints) {
            // 巡逻点使用蓝色
            float red = 0.0f;
            float green = 0.0f;
            float blue = 1.0f;
            
            // 绘制巡逻点标记
            double yOffset = GroundMarkerSurface.getTargetOffset(Minecraft.getInstance().level, pos);
            renderProjectedLineBox(poseStack, consumer, pos, yOffset, 0.5, 0.0, cameraPos, red, green, blue);
            
            // 绘制内部小方块
            renderProjectedLineBox(poseStack, consumer, pos, yOffset, 0.3, 0.0, cameraPos, red, green, blue);
            
            // Uses the same surface offset as the squares, so each segment meets the square
            // centres.
            Vec3 position = projectTargetPosition(pos, yOffset).subtract(cameraPos);
            
            // 如果有前一个位置，则绘制连线
            if (previousPos != null) {
                CommandMarkerRendering.drawLine(poseStack, consumer, previousPos, position, red, green, blue);
            }
            
            previousPos = position;
        }
    }
    
    /**
     * Draws a yellow marker without any connecting line: an inner cube with half-size 0.5 and an
     * outer box 3 blocks wide and 1 block tall.
     */
    private static void renderUnloadTarget(PoseStack poseStack, Entity entity, BlockPos unloadTarget) {
        // 检查实体是否被选中且当前处于自由视角模式或指令轮盘效果激活
        boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();
        if (!SelectionHandler.getInstance().getSelectedEntities().contains(entity) || !shouldRender) {
            return;
        }
        
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 cameraPos = camera.getPosition();
        VertexConsumer consumer = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.lines());
        
        // 卸载目标使用黄色
        float red = 1.0f;
        float green = 1.0f;
        float blue = 0.0f;
        
        // 绘制卸载目标标记
        double yOffset = GroundMarkerSurface.getTargetOffset(Minecraft.getInstance().level, unloadTarget) + 0.5;
        
        // 绘制内部方块（半径 0.5）
        float innerBoxSize = 0.5f;
        renderProjectedLineBox(poseStack, consumer, unloadTarget, yOffset, innerBoxSize, innerBoxSize, cameraPos, red, green, blue);
        
        // 绘制外部方块（水平半径 1.5，垂直半径 0.5）
        float outerBoxSizeXZ = 1.5f;
        float outerBoxSizeY = 0.5f;
        // Because the vertical half is 0.5, the outer box shares its top and bottom planes with
        // the inner cube and only widens horizontally.
        renderProjectedLineBox(poseStack, consumer, unloadTarget, yOffset, outerBoxSizeXZ, outerBoxSizeY, cameraPos, red, green, blue);
        
    }
    
    // 渲染炮击目标
    private static void renderBombardTarget(PoseStack poseStack, Entity entity, BlockPos bombardTarget) {
        // 检查实体是否被选中且当前处于自由视角模式或指令轮盘效果激活
        boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();
        // The caller has already checked selection, but this guard keeps the method correct if it
        // is called from elsewhere.
        if (!SelectionHandler.getInstance().getSelectedEntities().contains(entity) || !shouldRender) {
            return;
        }
        
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 cameraPos = camera.getPosition();
        VertexConsumer consumer = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.lines());
        
        // 炮击目标使用红色
        float red = 1.0f;
        float green = 0.0f;
        float blue = 0.0f;
        
        // 绘制炮击目标标记
        double yOffset = GroundMarkerSurface.getTargetOffset(Minecraft.getInstance().level, bombardTarget) + 0.5;
        
        // 绘制内部方块（半径 0.5）
        float innerBoxSize = 0.5f;
        renderProjectedLineBox(poseStack, consumer, bombardTarget, yOffset, innerBoxSize, innerBoxSize, cameraPos, red, green, blue);
        
        // 绘制外部方块（半径 1.5）
        float outerBoxSize = 1.5f;
        renderProjectedLineBox(poseStack, consumer, bombardTarget, yOffset, outerBoxSize, outerBoxSize, cameraPos, red, green, blue);
    }
    
    /**
     * Builds an axis-aligned box around the block's horizontal centre at pos.y plus yOffset. Each
     * of the eight corners is projected on its own and the twelve edges are drawn, so the box
     * takes on whatever shape projectToWorld gives those corners.
     */
    private static void renderProjectedLineBox(PoseStack poseStack, VertexConsumer consumer,
                                               BlockPos pos, double yOffset,
                                               double horizontalHalf, double verticalHalf,
                                               Vec3 cameraPos, float red, float green, float blue) {
        Vec3 center = new Vec3(pos.getX() + 0.5, pos.getY() + yOffset, pos.getZ() + 0.5);
        double minX = center.x - horizontalHalf;
        double minY = center.y - verticalHalf;
        double minZ = center.z - horizontalHalf;
        double maxX = center.x + horizontalHalf;
        double maxY = center.y + verticalHalf;
        double maxZ = center.z + horizontalHalf;

        // Indices 0 to 3 form the bottom face and 4 to 7 the top face in the same winding, so
        // corner i pairs vertically with corner i + 4.
        Vec3[] corners = new Vec3[] {
                projectBoxCorner(minX, minY, minZ, cameraPos),
                projectBoxCorner(maxX, minY, minZ, cameraPos),
                projectBoxCorner(maxX, minY, maxZ, cameraPos),
                projectBoxCorner(minX, minY, maxZ, cameraPos),
                projectBoxCorner(minX, maxY, minZ, cameraPos),
                projectBoxCorner(maxX, maxY, minZ, cameraPos),
                projectBoxCorner(maxX, maxY, maxZ, cameraPos),
                projectBoxCorner(minX, maxY, maxZ, cameraPos)
        };

        // Draws the bottom ring, then the top ring, then the four verticals. With verticalHalf 0
        // the two rings coincide and the verticals have zero length.
        CommandMarkerRendering.drawLine(poseStack, consumer, corners[0], corners[1], red, green, blue);
        CommandMarkerRendering.drawLine(poseStack, consumer, corners[1], corners[2], red, green, blue);
        CommandMarkerRendering.drawLine(poseStack, consumer, corners[2], corners[3], red, green, blue);
        CommandMarkerRendering.drawLine(poseStack, consumer, corners[3], corners[0], red, green, blue);
        CommandMarkerRendering.drawLine(poseStack, consumer, corners[4], corners[5], red, green, blue);
        CommandMarkerRendering.drawLine(poseStack, consumer, corners[5], corners[6], red, green, blue);
        CommandMarkerRendering.drawLine(poseStack, consumer, corners[6], corners[7], red, green, blue);
        CommandMarkerRendering.drawLine(poseStack, consumer, corners[7], corners[4], red, green, blue);
        CommandMarkerRendering.drawLine(poseStack, consumer, corners[0], corners[4], red, green, blue);
        CommandMarkerRendering.drawLine(poseStack, consumer, corners[1], corners[5], red, green, blue);
        CommandMarkerRendering.drawLine(poseStack, consumer, corners[2], corners[6], red, green, blue);
        CommandMarkerRendering.drawLine(poseStack, consumer, corners[3], corners[7], red, green, blue);
    }

    private static Vec3 projectBoxCorner(double x, double y, double z, Vec3 cameraPos) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 corner = new Vec3(x, y, z);
        // Without a loaded level the corner is only made camera-relative, with no projection.
        if (minecraft.level != null) {
            corner = SableEntityRotationCompat.projectToWorld(minecraft.level, corner,
                    SableEntityRotationCompat.getClientPartialTick());
        }
        return corner.subtract(cameraPos);
    }

    /**
     * Returns the same block centre that renderProjectedLineBox uses, projected at the current
     * partial tick, so connecting lines meet the boxes.
     */
    private static Vec3 projectTargetPosition(BlockPos pos, double yOffset) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 targetPos = new Vec3(pos.getX() + 0.5, pos.getY() + yOffset, pos.getZ() + 0.5);
        if (minecraft.level == null) {
            return targetPos;
        }
        return SableEntityRotationCompat.projectToWorld(minecraft.level, targetPos,
                SableEntityRotationCompat.getClientPartialTick());
    }

    private static Vec3 projectEntityPosition(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        // Starts from the footprint anchor given by EntityFootprintRenderer at the partial tick
        // rather than the raw entity position; lines to and from units are drawn from this point.
        Vec3 entityPos = EntityFootprintRenderer.anchor(entity,
                SableEntityRotationCompat.getClientPartialTick());
        if (minecraft.level == null) {
            return entityPos;
        }
        return SableEntityRotationCompat.projectToWorld(minecraft.level, entityPos,
                SableEntityRotationCompat.getClientPartialTick());
    }
}
