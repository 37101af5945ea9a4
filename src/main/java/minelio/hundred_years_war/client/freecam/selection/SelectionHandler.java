/*
 * Keeps the client's record of which combat units the player has picked in freecam, and of the
 * command markers and patrol points shown for them. A mouse press, drag and release
 * (startSelection, updateSelection, endSelection) projects each unit's bounding box into window
 * pixels and tests it against the drag rectangle. On release the selection is widened to whole
 * formations and sent to the server. Selections pushed by the server, and command-marker
 * snapshots, arrive asynchronously: pending UUIDs are resolved over later calls, and marker
 * requests are batched under a request id and matched against acknowledgements. All state sits in
 * one shared instance whose maps are keyed by Entity objects and are wiped when the client level
 * changes.
 */
package minelio.hundred_years_war.client.freecam.selection;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.mixins.GameRendererAccessor;
import minelio.hundred_years_war.client.navy.NavySelectionBox;
import minelio.hundred_years_war.client.navy.NavyShipSelection;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.render.StealthRenderHelper;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.entity.utils.MarchIntent;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.network.packets.CommandMarkerAckPacket;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * Single shared handler reached through getInstance. Several methods call getInstance on
 * themselves, so there is only ever one selection per client.
 */
public class SelectionHandler {
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static SelectionHandler instance;

    private boolean isSelecting = false;
    private boolean selectionDragged;
    private boolean selectionAdditive;
    /**
     * Squared distance of 16, so the cursor must move at least 4 window pixels from the press
     * point before the press counts as a drag. Comparing squared values avoids a square root: a
     * move of (3, 3) gives 18 and is a drag, while (2, 3) gives 13 and is still a click.
     */
    private static final double DRAG_THRESHOLD_SQUARED = 4.0 * 4.0;
    /**
     * Corners of the drag rectangle in window pixels with y pointing down. The start corner is
     * fixed at the press and the end corner follows the cursor. collectEntitiesOfSameType and
     * selectAllControllableEntities overwrite all four for a moment and then put them back.
     */
    private double startX, startY, endX, endY;

    /**
     * Package-private and replaced by a new list object in acceptServerSelection and
     * setSelectedEntities, so a list obtained earlier from getSelectedEntities can stop reflecting
     * the selection.
     */
    List<Entity> selectedEntities = new ArrayList<>();
    List<BlockEntity> selectedBlockEntities = new ArrayList<>();
    /**
     * Command markers of every kind for each unit, told apart by the TargetInfo type string.
     * Rebuilt from snapshots in applyCommandMarkers and edited locally by the update and clear
     * methods; an entry is removed rather than left holding an empty set.
     */
    private final Map<Entity, CopyOnWriteArraySet<TargetInfo>> combinedTargetMap = new ConcurrentHashMap<>();
    /**
     * Patrol points for each unit, kept in insertion order. A missing key is what triggers a
     * patrol-points request whenever a unit joins the selection.
     */
    private final Map<Entity, CopyOnWriteArrayList<BlockPos>> patrolPointsMap = new ConcurrentHashMap<>();
    /**
     * Bombard and unload targets exclude each other: updateBombardTarget removes the unit's unload
     * target and updateUnloadTarget removes its bombard target.
     */
    private final Map<Entity, BlockPos> bombardTargetMap = new ConcurrentHashMap<>();
    private final Map<Entity, BlockPos> unloadTargetMap = new ConcurrentHashMap<>();

    /**
     * UUIDs written by saveSelectionSnapshot and used up by a single restoreSelectionSnapshot.
     */
    private final List<UUID> savedSelection = new ArrayList<>();

    private SelectionHandler() {}

    public static SelectionHandler getInstance() {
        if (instance == null) {
            instance = new SelectionHandler();
        }
        return instance;
    }

    /**
     * Returns true only while freecam is on and a player exists. The tested unit is the entity
     * itself, the player's vehicle when the entity is the player, or the first rider when it is a
     * horse. That unit must be an IPuppet owned by the local player that is currently drawn
     * translucent because it is close to the camera. The drag and the same-type logic skip such
     * units, so the player's own puppet cannot be boxed by accident.
     */
    public static boolean shouldIgnorePointerSelection(Entity entity) {
        Player player = Minecraft.getInstance().player;
        if (!Freecam.isEnabled() || player == null) {
            return false;
        }

        Entity puppetEntity = entity;
        if (entity == player) {
            puppetEntity = player.getVehicle();
        } else if (entity instanceof AbstractHorse horse) {
            puppetEntity = horse.getFirstPassenger();
        }
        return puppetEntity instanceof IPuppet puppet
                && player.getUUID().equals(puppet.getOwnerUUID())
                && StealthRenderHelper.shouldRenderCloseCameraTranslucent(puppetEntity);
    }

    /**
     * Drops any server selection still waiting to resolve, so a late server list cannot overwrite
     * what the user is now choosing. Additive mode is read from the queue hotkey once, at press
     * time, and holds for the whole drag.
     */
    public void startSelection(double x, double y) {
        this.pendingServerSelection = List.of();
        this.pendingSelectionLevel = null;
        startX = x;
        startY = y;
        endX = x;
        endY = y;
        isSelecting = true;
        selectionDragged = false;
        selectionAdditive = HotKeyManager.getQueueMode();
    }

    /**
     * The drag flag is sticky because of the |=: once the cursor has crossed the threshold, moving
     * back near the start point still counts as a drag. The selection is rebuilt on every cursor
     * move, not only on release.
     */
    public void updateSelection(double x, double y) {
        this.endX = x;
        this.endY = y;
        double dx = this.endX - this.startX;
        double dy = this.endY - this.startY;
        selectionDragged |= dx * dx + dy * dy >= DRAG_THRESHOLD_SQUARED;
        updateSelectedEntities();
    }

    public boolean hasSelectedEntities() {
        return !selectedEntities.isEmpty();
    }

    /**
     * Does nothing for a plain click that has not crossed the drag threshold. In non-additive
     * mode, units that have left the rectangle are dropped; in additive mode nothing is removed.
     * Every rendered combat unit is then tested, and so is every horse's first rider. A rider is
     * tested through the horse's box and line of sight, but it is the rider that gets added. Units
     * seated in a MultiSeatVehicle are never added here.
     */
    public void updateSelectedEntities() {
        if (!isDraggingSelection()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        // 非追加模式下移除选择框外的实体
        List<Entity> entitiesToRemove = new ArrayList<>();
        // Loops over a copy and removes only after the loop, so the list is never changed while it
        // is being walked.
        for (Entity entity : new ArrayList<>(selectedEntities)) {
            if (!isEntityInSelectionBox(entity, mc) && !selectionAdditive) {
                entitiesToRemove.add(entity);
            }
        }
        selectedEntities.removeAll(entitiesToRemove);

        // 遍历客户端实体列表，找到符合条件的实体并添加到 selectedEntities
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof BaseCombatEntity && !selectedEntities.contains(entity)) {
                if (shouldIgnorePointerSelection(entity)) {
                    continue;
                }
                // Units seated in a MultiSeatVehicle are left out of every selection path in this
                // class.
                if (entity.getVehicle() instanceof MultiSeatVehicle) {
                    continue;
                }
                // The control check comes after the cheaper type checks and before the ray-cast
                // occlusion test, which is the costliest step.
                if (isEntityInSelectionBox(entity, mc) && hasControl(entity)) {
                    if (!isEntityObstructed(entity, mc) && !selectedEntities.contains(entity)) {
                        selectedEntities.add(entity);
                        // A patrol-points request is sent only for units with no cached entry, so
                        // dragging back and forth over the same unit does not repeat the request.
                        if (!SelectionHandler.getInstance().getPatrolPointsMap().containsKey(entity)) {
                            ClientPacketHandler.sendPatrolPointsRequestPacket(entity);
                        }
                    }
                }
            } else if (entity instanceof AbstractHorse horseEntity) {
                Entity passenger = horseEntity.getFirstPassenger();
                if (passenger instanceof BaseCombatEntity combatEntity) {
                    if (!selectedEntities.contains(combatEntity)) {
                        if (shouldIgnorePointerSelection(combatEntity)) {
                            continue;
                        }
                        if (passenger.getVehicle() instanceof MultiSeatVehicle) {
                            continue;
                        }
                        if (isEntityInSelectionBox(horseEntity, mc) && hasControl(combatEntity)) {
                            // isEntityObstructed returns false for anything that is not a
                            // BaseCombatEntity, so passing the horse here means a mounted rider
                            // picked through its horse gets no line-of-sight test.
                            if (!isEntityObstructed(horseEntity, mc) && !selectedEntities.contains(combatEntity)) {
                                selectedEntities.add(combatEntity);
                                if (!SelectionHandler.getInstance().getPatrolPointsMap().containsKey(combatEntity)) {
                                    ClientPacketHandler.sendPatrolPointsRequestPacket(combatEntity);
                                }
                            }
                        }
                    }
                }
            }
        }
        ClientPuppetStateHandler.checkAndRestorePuppetSelection();
    }

    /**
     * The single-overload form always uses the stricter drag test for galleys.
     */
    private boolean isEntityInSelectionBox(Entity entity, Minecraft mc) {
        return isEntityInSelectionBox(entity, mc, true);
    }

    /**
     * Galleys are handed to NavySelectionBox with a combined view-projection matrix: a drag needs
     * coversEnough, while whole-screen checks need only intersects. Any other entity is rejected
     * if any corner of its interpolated box lies behind the camera. Otherwise it passes if all
     * eight projected corners are inside the rectangle, then if the corner test below succeeds,
     * and finally if any projected box edge crosses a rectangle side.
     */
    private boolean isEntityInSelectionBox(Entity entity, Minecraft mc, boolean dragSelection) {
        if (entity instanceof AbstractGalleyEntity naval) {
            Camera camera = mc.gameRenderer.getMainCamera();
            double fov = ((GameRendererAccessor) mc.gameRenderer).invokeGetFov(camera, 1.0f, true);
            Matrix4f viewProjection = new Matrix4f(mc.gameRenderer.getProjectionMatrix(fov)).mul(buildViewMatrix(camera));
            if (dragSelection) {
                return NavySelectionBox.coversEnough(
                        naval,
                        viewProjection,
                        NavyShipSelection.partialTick(),
                        Math.min(startX, endX),
                        Math.max(startX, endX),
                        Math.min(startY, endY),
                        Math.max(startY, endY),
                        mc.getWindow().getScreenWidth(),
                        mc.getWindow().getScreenHeight()
                );
            }
            return NavySelectionBox.intersects(
                    naval,
                    viewProjection,
                    NavyShipSelection.partialTick(),
                    Math.min(startX, endX),
                    Math.max(startX, endX),
                    Math.min(startY, endY),
                    Math.max(startY, endY),
                    mc.getWindow().getScreenWidth(),
                    mc.getWindow().getScreenHeight()
            );
        }

        // Uses bounds interpolated at the current partial tick, so the tested box matches where
        // the entity is drawn rather than where it was at the last tick.
        AABB boundingBox = NavyShipSelection.bounds(entity, NavyShipSelection.partialTick());

        // 获取包围盒的 8 个顶点（3D 坐标）
        Vec3[] vertices = new Vec3[]{
                new Vec3(boundingBox.minX, boundingBox.minY, boundingBox.minZ),
                new Vec3(boundingBox.maxX, boundingBox.minY, boundingBox.minZ),
                new Vec3(boundingBox.maxX, boundingBox.maxY, boundingBox.minZ),
                new Vec3(boundingBox.minX, boundingBox.maxY, boundingBox.minZ),
                new Vec3(boundingBox.minX, boundingBox.minY, boundingBox.maxZ),
                new Vec3(boundingBox.maxX, boundingBox.minY, boundingBox.maxZ),
                new Vec3(boundingBox.maxX, boundingBox.maxY, boundingBox.maxZ),
                new Vec3(boundingBox.minX, boundingBox.maxY, boundingBox.maxZ)
        };

        // 任一顶点位于相机后方时不算选中
        Matrix4f viewMat = buildViewMatrix(mc.gameRenderer.getMainCamera());
        // In view space the camera looks down negative z, so a positive z means the vertex is
        // behind the camera. Projecting such a point would mirror it across the screen, so the
        // whole entity is rejected instead.
        for (Vec3 v : vertices) {
            Vector4f p = new Vector4f((float)v.x, (float)v.y, (float)v.z, 1.0f);
            p.mul(viewMat);
            if (p.z > 0) return false;
        }

        // 将 8 个顶点投影到屏幕坐标（2D）
        double[][] screenCoords = new double[8][2];
        // Projects all eight corners to window pixels. Each worldToScreen call rebuilds both
        // matrices.
        for (int i = 0; i < 8; i++) {
            screenCoords[i] = worldToScreen(vertices[i].x, vertices[i].y, vertices[i].z, mc);
        }

        // 定义框选矩形的边界
        double minX = Math.min(startX, endX);
        double maxX = Math.max(startX, endX);
        double minY = Math.min(startY, endY);
        double maxY = Math.max(startY, endY);

        // 快速检查：如果所有顶点都在矩形内，直接返回 true
        boolean allVerticesInside = true;
        // Stops at the first corner outside the rectangle. For example, with a rectangle spanning
        // x 100 to 300, a corner at x = 310 means the box is not fully enclosed, and the slower
        // tests below take over.
        for (double[] screenPos : screenCoords) {
            if (screenPos[0] < minX || screenPos[0] > maxX || screenPos[1] < minY || screenPos[1] > maxY) {
                allVerticesInside = false;
                break;
            }
        }
        if (allVerticesInside) {
            return true;
        }

        // 检查矩形的 4 个角点是否在包围盒内
        double[][] selectionBoxCorners = new double[][]{
                {minX, minY}, {maxX, minY}, {maxX, maxY}, {minX, maxY}
        };

        for (double[] corner : selectionBoxCorners) {
            // 将屏幕坐标转换为 3D 世界射线方向
            Vec3 worldPos = screenToWorld(corner[0], corner[1], mc);
            Vec3 cameraPos = mc.gameRenderer.getMainCamera().getPosition();
            double reach = cameraPos.distanceTo(boundingBox.getCenter())
                    + boundingBox.getXsize() + boundingBox.getYsize() + boundingBox.getZsize();
            if (boundingBox.clip(cameraPos, cameraPos.add(worldPos.scale(reach))).isPresent()) {
                return true;
            }
        }

        // 检查包围盒的边是否与矩形相交
        int[][] edges = new int[][]{
                {0, 1}, {1, 2}, {2, 3}, {3, 0}, // minZ 面
                {4, 5}, {5, 6}, {6, 7}, {7, 4}, // maxZ 面
                {0, 4}, {1, 5}, {2, 6}, {3, 7}  // 连接两面的边
        };

        // Catches a box that overlaps the rectangle without any of its corners inside it, such as
        // a tall unit whose projected sides pass through a short, wide rectangle.
        for (int[] edge : edges) {
            double[] start = screenCoords[edge[0]];
            double[] end = screenCoords[edge[1]];

            // 检查线段是否与矩形的边界相交
            if (lineIntersectsRect(start[0], start[1], end[0], end[1], minX, minY, maxX, maxY)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when the segment properly crosses one of the four sides. A segment lying
     * wholly inside the rectangle crosses none of them.
     */
    private boolean lineIntersectsRect(double x1, double y1, double x2, double y2, double minX, double minY, double maxX, double maxY) {
        // 检查线段是否与矩形的四条边相交（屏幕坐标 Y 轴向下）
        return lineIntersectsLine(x1, y1, x2, y2, minX, minY, maxX, minY) || // 顶边
                lineIntersectsLine(x1, y1, x2, y2, maxX, minY, maxX, maxY) || // 右边
                lineIntersectsLine(x1, y1, x2, y2, maxX, maxY, minX, maxY) || // 底边
                lineIntersectsLine(x1, y1, x2, y2, minX, maxY, minX, minY);   // 左边
    }

    /**
     * Two segments cross when each segment's endpoints lie on opposite sides of the other
     * segment's line, which shows up as opposite signs of the orientation determinants. For
     * (0,0)-(10,10) against (0,10)-(10,0), det1 is 100 and det2 is -100, and det3 is -100 and det4
     * is 100, so both products are negative and the result is true. Touching or collinear segments
     * give a zero determinant and count as not crossing.
     */
    private boolean lineIntersectsLine(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        // 检查两条线段是否相交
        double det1 = det(x1, y1, x2, y2, x3, y3);
        double det2 = det(x1, y1, x2, y2, x4, y4);
        double det3 = det(x3, y3, x4, y4, x1, y1);
        double det4 = det(x3, y3, x4, y4, x2, y2);
        return det1 * det2 < 0 && det3 * det4 < 0;
    }

    /**
     * Cross product of (p1 - p3) and (p2 - p3), which is twice the signed area of the triangle.
     * Its sign tells which side of the line through p1 and p2 the point p3 lies on.
     */
    private double det(double x1, double y1, double x2, double y2, double x3, double y3) {
        return (x1 - x3) * (y2 - y3) - (y1 - y3) * (x2 - x3);
    }

    /**
     * Takes a world point through the view matrix and then the projection matrix, divides by w,
     * and maps normalized device coordinates from -1..1 to window pixels with y flipped. NDC (0,
     * 0) lands at the window centre (w/2, h/2), and NDC (1, 1) lands at the top-right corner (w,
     * 0). The FOV is read at a fixed partial tick of 1.0.
     */
    private double[] worldToScreen(double worldX, double worldY, double worldZ, Minecraft mc) {
        Camera camera = mc.gameRenderer.getMainCamera();
        GameRendererAccessor accessor = ((GameRendererAccessor) Minecraft.getInstance().gameRenderer);

        double fov = accessor.invokeGetFov(camera, 1.0f, true);
        Matrix4f projMat = mc.gameRenderer.getProjectionMatrix(fov);
        Matrix4f viewMat = buildViewMatrix(camera);

        // 3D 坐标点
        Vector4f worldCoords = new Vector4f((float) worldX, (float) worldY, (float) worldZ, 1.0f);

        // 转换到裁剪空间
        worldCoords.mul(viewMat);
        worldCoords.mul(projMat);

        // 透视除法
        if (worldCoords.w() != 0) {
            worldCoords.mul(1.0f / worldCoords.w());
        }

        // 转换到屏幕坐标
        int windowWidth = mc.getWindow().getScreenWidth();
        int windowHeight = mc.getWindow().getScreenHeight();

        double screenX = (worldCoords.x() + 1.0) / 2.0 * windowWidth;
        double screenY = (1.0 - worldCoords.y()) / 2.0 * windowHeight;

        return new double[]{screenX, screenY};
    }

    /**
     * Matches the game's camera orientation using pitch and yaw only. JOML post-multiplies, so a
     * point is first moved by the negative camera position, then rotated by yaw, then by pitch.
     * The extra 180 degrees of yaw places the game's yaw-zero facing on the negative z axis that
     * the projection and the behind-camera test expect.
     */
    private static Matrix4f buildViewMatrix(Camera camera) {
        Matrix4f viewMatrix = new Matrix4f().identity(); // 创建单位矩阵

        // 应用相机旋转
        viewMatrix.rotateX((float) Math.toRadians(camera.getXRot())); // 俯仰角
        viewMatrix.rotateY((float) Math.toRadians(camera.getYRot() + 180.0f)); // 偏航角

        // 应用相机位移
        viewMatrix.translate(
                (float) -camera.getPosition().x, // 相机 X 坐标
                (float) -camera.getPosition().y, // 相机 Y 坐标
                (float) -camera.getPosition().z  // 相机 Z 坐标
        );

        return viewMatrix;
    }

    /**
     * Returns a unit direction in world space from the camera through the given pixel, not a world
     * point. The pixel is converted to NDC as the inverse of worldToScreen and unprojected at the
     * near plane. The view-space vector is then turned by the inverse view matrix. The
     * window-centre pixel yields the camera's forward direction.
     */
    public Vec3 screenToWorld(double screenX, double screenY, Minecraft mc) {
        // 将屏幕坐标转换为 NDC 坐标
        int windowWidth = mc.getWindow().getScreenWidth();
        int windowHeight = mc.getWindow().getScreenHeight();
        double ndcX = 2.0 * screenX / windowWidth - 1.0;
        double ndcY = 1.0 - 2.0 * screenY / windowHeight; // 注意 Y 轴翻转

        // 获取投影矩阵并计算逆矩阵
        Matrix4f projMat = mc.gameRenderer.getProjectionMatrix(
                (float) ((GameRendererAccessor) mc.gameRenderer).invokeGetFov(mc.gameRenderer.getMainCamera(), 1.0f, true)
        );
        projMat.invert(); // 计算投影矩阵的逆矩阵

        // 将 NDC 坐标转换为视图空间坐标
        Vector4f clipCoords = new Vector4f((float) ndcX, (float) ndcY, -1.0f, 1.0f);
        clipCoords.mul(projMat); // 应用投影矩阵的逆矩阵

        // 设置 Z 为 -1.0f（表示射线方向），W 为 0.0f（表示方向向量）
        Vector4f worldCoords = new Vector4f(clipCoords.x, clipCoords.y, -1.0f, 0.0f);

        // 获取视图矩阵并计算逆矩阵
        Matrix4f viewMat = buildViewMatrix(mc.gameRenderer.getMainCamera());
        viewMat.invert(); // 计算视图矩阵的逆矩阵

        // 将视图空间方向转换为世界方向
        worldCoords.mul(viewMat); // 应用视图矩阵的逆矩阵

        // 提取世界坐标的 XYZ 分量并归一化
        Vec3 directionVector = new Vec3(worldCoords.x, worldCoords.y, worldCoords.z).normalize();

        return directionVector;
    }

    /**
     * Resetting the drag flags stops renderSelectionBox and updateSelectedEntities at once.
     * Formation expansion happens only on release, so the box preview shows just the units touched
     * directly. Only controllable units' UUIDs go into the packet, even though the local list is
     * not filtered.
     */
    public void endSelection() {
        isSelecting = false;
        selectionDragged = false;
        selectionAdditive = false;
        expandSelectionByFormation();
        List<UUID> selectedEntityIds = selectedEntities.stream().filter(this::hasControl).map(Entity::getUUID).collect(Collectors.toList());
        ClientPacketHandler.sendSelectionPacket(selectedEntityIds);
    }

    /**
     * Adds one clicked unit, skipping duplicates, and then pulls in the rest of its formation. It
     * sends no selection packet; that is left to the caller.
     */
    public void addEntityWithFormation(BaseCombatEntity entity) {
        pendingServerSelection = List.of();
        pendingSelectionLevel = null;
        if (entity == null) {
            return;
        }
        if (!selectedEntities.contains(entity)) {
            selectedEntities.add(entity);
        }
        expandSelectionByFormation();
    }

    /**
     * Works on a copy and never touches selectedEntities. Seeds must be alive, controllable and
     * not seated in a MultiSeatVehicle. A seed's combined formation id takes priority over its
     * group id, so a seed in a combined formation brings in that combined formation but not other
     * members of its plain group. Results are keyed by UUID in insertion order: seeds first, then
     * matches in world iteration order, each unit at most once.
     */
    public List<Entity> collectSelectionExpandedByFormation(Collection<? extends Entity> seedEntities) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || seedEntities == null || seedEntities.isEmpty()) {
            return new ArrayList<>();
        }

        LinkedHashMap<UUID, Entity> expandedSelection = new LinkedHashMap<>();
        Set<UUID> formationIds = new LinkedHashSet<>();
        Set<UUID> combinedFormationIds = new LinkedHashSet<>();

        for (Entity seedEntity : seedEntities) {
            if (!(seedEntity instanceof BaseCombatEntity combatEntity)
                    || !combatEntity.isAlive()
                    || !hasControl(combatEntity)
                    || combatEntity.getVehicle() instanceof MultiSeatVehicle) {
                continue;
            }
            expandedSelection.putIfAbsent(combatEntity.getUUID(), combatEntity);

            UUID combinedFormationId = combatEntity.getCombinedFormationId();
            UUID formationGroupId = combatEntity.getFormationGroupId();
            if (combinedFormationId != null) {
                combinedFormationIds.add(combinedFormationId);
            } else if (formationGroupId != null) {
                formationIds.add(formationGroupId);
            }
        }

        // Skips the world scan when no seed belongs to any formation; only the filtered seeds are
        // returned.
        if (formationIds.isEmpty() && combinedFormationIds.isEmpty()) {
            return new ArrayList<>(expandedSelection.values());
        }

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof BaseCombatEntity combatEntity) || !combatEntity.isAlive()) {
                continue;
            }
            UUID combinedFormationId = combatEntity.getCombinedFormationId();
            UUID formationGroupId = combatEntity.getFormationGroupId();
            boolean selectedByCombinedFormation = combinedFormationId != null
                    && combinedFormationIds.contains(combinedFormationId);
            // A unit that has a combined formation id is never matched by group id, which keeps
            // the same priority as on the seed side.
            boolean selectedByFormation = combinedFormationId == null
                    && formationGroupId != null
                    && formationIds.contains(formationGroupId);
            if ((selectedByCombinedFormation || selectedByFormation)
                    && hasControl(combatEntity)
                    && !(combatEntity.getVehicle() instanceof MultiSeatVehicle)) {
                expandedSelection.putIfAbsent(combatEntity.getUUID(), combatEntity);
            }
        }

        return new ArrayList<>(expandedSelection.values());
    }

    /**
     * Deselecting one unit removes every selected unit that shares its combined formation id if it
     * has one, otherwise every unit sharing its group id, otherwise just the unit itself. Any
     * pending server selection is dropped first so it cannot re-add the units, and no packet is
     * sent.
     */
    public void removeEntityWithFormation(BaseCombatEntity entity) {
        pendingServerSelection = List.of();
        pendingSelectionLevel = null;
        if (entity == null) {
            return;
        }
        UUID combinedFormationId = entity.getCombinedFormationId();
        if (combinedFormationId != null) {
            selectedEntities.removeIf(selected ->
                    selected instanceof BaseCombatEntity combatEntity
                            && combinedFormationId.equals(combatEntity.getCombinedFormationId()));
            return;
        }
        UUID formationGroupId = entity.getFormationGroupId();
        if (formationGroupId == null) {
            selectedEntities.remove(entity);
            return;
        }
        selectedEntities.removeIf(selected ->
                selected instanceof BaseCombatEntity combatEntity
                        && formationGroupId.equals(combatEntity.getFormationGroupId()));
    }

    /**
     * Expands the live selection in place. Unlike collectSelectionExpandedByFormation, it does not
     * check isAlive, and it requests patrol points for every unit it adds. Ids are gathered from a
     * copy first, so the additions made afterwards do not widen the formation sets during the same
     * pass.
     */
    private void expandSelectionByFormation() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || selectedEntities.isEmpty()) {
            return;
        }

        Set<UUID> formationIds = new LinkedHashSet<>();
        Set<UUID> combinedFormationIds = new LinkedHashSet<>();
        for (Entity entity : new ArrayList<>(selectedEntities)) {
            if (entity instanceof BaseCombatEntity combatEntity) {
                UUID combinedFormationId = combatEntity.getCombinedFormationId();
                UUID formationGroupId = combatEntity.getFormationGroupId();
                if (combinedFormationId != null) {
                    combinedFormationIds.add(combinedFormationId);
                } else if (formationGroupId != null) {
                    formationIds.add(formationGroupId);
                }
            }
        }
        if (formationIds.isEmpty() && combinedFormationIds.isEmpty()) {
            return;
        }

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof BaseCombatEntity combatEntity)) {
                continue;
            }
            UUID combinedFormationId = combatEntity.getCombinedFormationId();
            UUID formationGroupId = combatEntity.getFormationGroupId();
            boolean selectedByCombinedFormation = combinedFormationId != null
                    && combinedFormationIds.contains(combinedFormationId);
            boolean selectedByFormation = combinedFormationId == null
                    && formationGroupId != null
                    && formationIds.contains(formationGroupId);
            if ((selectedByCombinedFormation || selectedByFormation)
                    && hasControl(combatEntity)
                    && !(combatEntity.getVehicle() instanceof MultiSeatVehicle)
                    && !selectedEntities.contains(combatEntity)) {
                selectedEntities.add(combatEntity);
                if (!patrolPointsMap.containsKey(combatEntity)) {
                    ClientPacketHandler.sendPatrolPointsRequestPacket(combatEntity);
                }
            }
        }
    }

    /**
     * Creative mode with the control-all-units setting grants control of any entity. Otherwise
     * only a BaseCombatEntity counts: it is controllable when it is owned by the local player, or
     * when it has an owner and its relation to the player is CONTROL. Ownerless units are
     * controllable only through the creative override.
     */
    public boolean hasControl(Entity entity) {
        Player player = Minecraft.getInstance().player;
        if (player.isCreative() && ClientCreativeModeSettings.canControlAllUnits()) {
            return true;
        }
        if (entity instanceof BaseCombatEntity) {
            UUID entityOwnerUUID = ((BaseCombatEntity) entity).getOwnerUUID();
            if (entityOwnerUUID != null && entityOwnerUUID.equals(player.getUUID())) {
                return true;
            }
            ClientRelationHelper relationHelper = ClientRelationHelper.getInstance();
            if (entityOwnerUUID != null && relationHelper.getRelationWithPlayer(entity) == RelationSystem.RelationType.CONTROL) {
                return true;
            }
        }
        return false;
    }

    public boolean isSelecting() {
        return isSelecting;
    }

    /**
     * Both conditions are needed: the button must still be held, and the cursor must have crossed
     * the drag threshold.
     */
    public boolean isDraggingSelection() {
        return isSelecting && selectionDragged;
    }

    public boolean isSelectionAdditive() {
        return selectionAdditive;
    }

    /**
     * Turning selection off also clears the drag and additive flags, so the next press starts from
     * a clean state.
     */
    public void setSelecting(boolean isSelecting) {
        this.isSelecting = isSelecting;
        if (!isSelecting) {
            selectionDragged = false;
            selectionAdditive = false;
        }
    }

    public double getStartX() {
        return startX;
    }

    public double getStartY() {
        return startY;
    }

    public double getEndX() {
        return endX;
    }

    public double getEndY() {
        return endY;
    }

    /**
     * Draws the rectangle in GUI-scaled units by dividing window pixels by pixels-per-GUI-unit.
     * With a window 1920 pixels wide and a GUI width of 960, the factor is 2, so a press at pixel
     * 800 is drawn at 400. The far corner comes from the live mouse position, not from endX and
     * endY, so the outline follows the cursor even between selection updates. DEBUG_LINES takes
     * vertices in pairs, so the eight vertices make the four sides.
     */
    public void renderSelectionBox() {
        if (isDraggingSelection()) {
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            BufferBuilder bufferBuilder = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);

            // 计算屏幕尺寸和缩放因子
            int screenWidth = Freecam.MC.getWindow().getScreenWidth();
            int screenHeight = Freecam.MC.getWindow().getScreenHeight();
            int guiScreenWidth = Freecam.MC.getWindow().getGuiScaledWidth();
            int guiScreenHeight = Freecam.MC.getWindow().getGuiScaledHeight();
            double startX = getInstance().getStartX() / ((double) screenWidth / guiScreenWidth);
            double startY = getInstance().getStartY() / ((double) screenHeight / guiScreenHeight);
            double endX = Freecam.MC.mouseHandler.xpos() / ((double) screenWidth / guiScreenWidth);
            double endY = Freecam.MC.mouseHandler.ypos() / ((double) screenHeight / guiScreenHeight);
            float r = 1.0f, g = 1.0f, b = 1.0f, a = 1.0f;
            addLineVertex(bufferBuilder, startX, startY, r, g, b, a);
            addLineVertex(bufferBuilder, endX, startY, r, g, b, a);
            addLineVertex(bufferBuilder, endX, startY, r, g, b, a);
            addLineVertex(bufferBuilder, endX, endY, r, g, b, a);
            addLineVertex(bufferBuilder, endX, endY, r, g, b, a);
            addLineVertex(bufferBuilder, startX, endY, r, g, b, a);
            addLineVertex(bufferBuilder, startX, endY, r, g, b, a);
            addLineVertex(bufferBuilder, startX, startY, r, g, b, a);
            BufferUploader.drawWithShader(bufferBuilder.buildOrThrow());
            RenderSystem.disableBlend();
        }
    }

    /**
     * Places every vertex at z = 0, the flat GUI layer.
     */
    private static void addLineVertex(BufferBuilder bufferBuilder, double x, double y, float r, float g, float b, float a) {
        bufferBuilder.addVertex((float) x, (float) y, 0.0f).setColor(r, g, b, a);
    }

    public List<BlockEntity> getSelectedBlockEntities() {
        return selectedBlockEntities;
    }

    /**
     * Server-sent UUIDs that have no client entity yet. Any local selection change replaces this
     * with an empty list, so the user's own choice wins over a late server list.
     */
    private List<UUID> pendingServerSelection = List.of();
    /**
     * The level the pending list belongs to. A different current level abandons the list.
     */
    private ClientLevel pendingSelectionLevel;
    /**
     * Resolution attempts left before the pending list is given up.
     */
    private int pendingSelectionTicks;

    /**
     * Clears the local selection by installing a new empty list and then resolves what it can at
     * once. The copy into an ArrayList is what lets resolveServerSelection remove found ids
     * through the iterator.
     */
    public void acceptServerSelection(List<UUID> ids) {
        pendingServerSelection = new ArrayList<>(ids);
        pendingSelectionLevel = Minecraft.getInstance().level;
        pendingSelectionTicks = 100;
        selectedEntities = new ArrayList<>();
        resolveServerSelection();
    }

    /**
     * Called again from normalizeMountedVehicleSelection until every id has been found. The
     * post-decrement gives 100 resolving passes: the pass that sees the counter at 0 abandons the
     * list. Entities already added are kept when the list is abandoned. Once the last id resolves,
     * the full selection is sent back to the server.
     */
    private void resolveServerSelection() {
        // The immutable empty list never reaches the iterator below, so its remove is never
        // called.
        if (pendingServerSelection.isEmpty()) return;
        if (Minecraft.getInstance().level != pendingSelectionLevel || pendingSelectionTicks-- <= 0) {
            pendingServerSelection = List.of();
            pendingSelectionLevel = null;
            return;
        }

        Iterator<UUID> pending = pendingServerSelection.iterator();
        while (pending.hasNext()) {
            Entity entity = ClientPacketHandler.getEntityByUUID(pending.next());
            if (entity != null) {
                if (!selectedEntities.contains(entity)) {
                    selectedEntities.add(entity);
                }
                pending.remove();
            }
        }

        if (pendingServerSelection.isEmpty()) {
            pendingSelectionLevel = null;
            ClientPacketHandler.sendSelectionPacket(selectedEntities.stream().map(Entity::getUUID).toList());
        }
    }

    public List<Entity> getSelectedEntities() {
        return selectedEntities;
    }

    /**
     * Keeps the caller's list object itself, so later changes through either reference affect the
     * selection.
     */
    public void setSelectedEntities(List<Entity> selectedEntities) {
        this.pendingServerSelection = List.of();
        this.pendingSelectionLevel = null;
        this.selectedEntities = selectedEntities;
    }

    /**
     * 将坐在 BaseCombatEntity 载具上的已选实体替换为该载具，去重并移除失效实体；
     * 选择有变化时重新发送 selection packet。
     */
    public void normalizeMountedVehicleSelection() {
        // Resolves pending server ids first, so entities that have just appeared are normalized in
        // this same pass.
        resolveServerSelection();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || selectedEntities.isEmpty()) {
            return;
        }

        List<Entity> normalizedSelection = new ArrayList<>();
        Set<UUID> selectedIds = new LinkedHashSet<>();
        boolean changed = false;
        // Removed entries are dropped, and a rider of a combat-unit vehicle is replaced by that
        // vehicle, with its markers and targets moved over. A second entry resolving to an already
        // kept UUID is dropped, so two riders of one vehicle collapse to a single vehicle entry.
        // Any such change forces a new selection packet.
        for (Entity selectedEntity : new ArrayList<>(selectedEntities)) {
            if (selectedEntity == null || selectedEntity.isRemoved()) {
                changed = true;
                continue;
            }
            Entity resolvedEntity = resolveSelectedVehicleEntity(selectedEntity);
            if (resolvedEntity == null || resolvedEntity.isRemoved()) {
                changed = true;
                continue;
            }
            if (resolvedEntity != selectedEntity) {
                changed = true;
                transferSelectionMetadata(selectedEntity, resolvedEntity);
            }
            if (!selectedIds.add(resolvedEntity.getUUID())) {
                changed = true;
                continue;
            }
            normalizedSelection.add(resolvedEntity);
            if (resolvedEntity instanceof BaseCombatEntity baseCombatEntity
                    && !patrolPointsMap.containsKey(baseCombatEntity)) {
                ClientPacketHandler.sendPatrolPointsRequestPacket(baseCombatEntity);
            }
        }

        if (!changed) {
            return;
        }

        // Refills the existing list object rather than replacing it, so earlier references see the
        // normalized selection. Selected block entities are cleared whenever the unit selection
        // changes here.
        selectedEntities.clear();
        selectedEntities.addAll(normalizedSelection);
        selectedBlockEntities.clear();
        ClientPacketHandler.sendSelectionPacket(selectedEntities.stream().map(Entity::getUUID).collect(Collectors.toList()));
    }

    /**
     * Looks up only one level: a rider whose vehicle itself rides something resolves to the nearer
     * vehicle.
     */
    private Entity resolveSelectedVehicleEntity(Entity entity) {
        if (entity == null) {
            return null;
        }
        Entity vehicle = entity.getVehicle();
        if (vehicle instanceof BaseCombatEntity) {
            return vehicle;
        }
        return entity;
    }

    /**
     * Marker sets and patrol lists are merged into whatever the destination already has. A bombard
     * or unload target overwrites the destination's own. Empty sets and lists are simply dropped.
     */
    private void transferSelectionMetadata(Entity from, Entity to) {
        if (from == null || to == null || from == to) {
            return;
        }

        CopyOnWriteArraySet<TargetInfo> targetInfos = combinedTargetMap.remove(from);
        if (targetInfos != null && !targetInfos.isEmpty()) {
            combinedTargetMap.computeIfAbsent(to, key -> new CopyOnWriteArraySet<>()).addAll(targetInfos);
        }

        CopyOnWriteArrayList<BlockPos> patrolPoints = patrolPointsMap.remove(from);
        if (patrolPoints != null && !patrolPoints.isEmpty()) {
            patrolPointsMap.computeIfAbsent(to, key -> new CopyOnWriteArrayList<>()).addAll(patrolPoints);
        }

        BlockPos bombardTarget = bombardTargetMap.remove(from);
        if (bombardTarget != null) {
            bombardTargetMap.put(to, bombardTarget);
        }

        BlockPos unloadTarget = unloadTargetMap.remove(from);
        if (unloadTarget != null) {
            unloadTargetMap.put(to, unloadTarget);
        }
    }

    /**
     * Saves only combat units, deduplicated, in selection order. An empty selection still wipes
     * the previous snapshot.
     */
    public void saveSelectionSnapshot() {
        savedSelection.clear();
        if (selectedEntities.isEmpty()) {
            return;
        }
        Set<UUID> unique = new LinkedHashSet<>();
        for (Entity entity : selectedEntities) {
            if (entity instanceof BaseCombatEntity) {
                unique.add(entity.getUUID());
            }
        }
        savedSelection.addAll(unique);
    }

    /**
     * Looks each saved UUID up again because the entity objects may have been replaced. Units that
     * are missing, no longer controllable or seated in a MultiSeatVehicle are dropped. The result
     * replaces the selection, is widened to full formations and is sent to the server. The
     * snapshot is then cleared, so a restore happens once. When no level is loaded, the snapshot
     * is kept for a later call.
     */
    public void restoreSelectionSnapshot() {
        if (savedSelection.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        Set<UUID> restoredIds = new LinkedHashSet<>();
        List<Entity> restored = new ArrayList<>();
        for (UUID uuid : savedSelection) {
            Entity entity = ClientPacketHandler.getEntityByUUID(uuid);
            if (!(entity instanceof BaseCombatEntity baseCombatEntity)) {
                continue;
            }
            if (!hasControl(baseCombatEntity) || baseCombatEntity.getVehicle() instanceof MultiSeatVehicle) {
                continue;
            }
            if (!restoredIds.add(uuid)) {
                continue;
            }
            restored.add(baseCombatEntity);
            if (!patrolPointsMap.containsKey(baseCombatEntity)) {
                ClientPacketHandler.sendPatrolPointsRequestPacket(baseCombatEntity);
            }
        }

        selectedEntities.clear();
        selectedEntities.addAll(restored);
        selectedBlockEntities.clear();
        expandSelectionByFormation();
        ClientPacketHandler.sendSelectionPacket(selectedEntities.stream()
                .filter(this::hasControl)
                .map(Entity::getUUID)
                .collect(Collectors.toList()));
        savedSelection.clear();
    }

    /**
     * Adds an optimistic local marker. prepareMarkerChange first marks the unit as waiting, so
     * refreshCommandMarkers will not overwrite it with the unit's synced snapshot until a matching
     * acknowledgement or the 40-tick timeout. Local ids are pre-decremented from 0, so they run
     * -1, -2, -3 and each marker is distinct in the set.
     */
    public void updateTargetPos(Entity entity, BlockPos targetPos) {
        prepareMarkerChange(entity);
        TargetInfo targetInfo = new TargetInfo("target", targetPos, null, --this.localMarkerId, null,
                isMarchMarkerEntity(entity));
        combinedTargetMap.computeIfAbsent(entity, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    /**
     * For a march-formation unit, also records a waiting MarchIntent, so getMarchIntent reports
     * the new order before the server confirms it.
     */
    public void updateFormTargetPos(Entity entity, BlockPos targetPos) {
        prepareMarkerChange(entity);
        boolean march = isMarchMarkerEntity(entity);
        if (march) {
            marchIntents.put(entity, MarchIntent.waiting());
        }
        TargetInfo targetInfo = new TargetInfo("formTarget", targetPos, null, --this.localMarkerId, null,
                march);
        combinedTargetMap.computeIfAbsent(entity, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    public void updateAttackTargetPos(Entity entity, BlockPos targetPos) {
        prepareMarkerChange(entity);
        TargetInfo targetInfo = new TargetInfo("attackTarget", targetPos, null, --this.localMarkerId, null,
                isMarchMarkerEntity(entity));
        combinedTargetMap.computeIfAbsent(entity, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    public void updateFormAttackTargetPos(Entity entity, BlockPos targetPos) {
        prepareMarkerChange(entity);
        boolean march = isMarchMarkerEntity(entity);
        if (march) {
            marchIntents.put(entity, MarchIntent.waiting());
        }
        TargetInfo targetInfo = new TargetInfo("formAttackTarget", targetPos, null,
                --this.localMarkerId, null, march);
        combinedTargetMap.computeIfAbsent(entity, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    /**
     * Marker state is refreshed first so the check below sees current data. The double negative
     * amounts to anyMatch, so the unit is marked as awaiting the server only when it actually has
     * a movement marker to remove. Returning null from computeIfPresent deletes the entry once it
     * is empty, which keeps the map from holding empty sets.
     */
    public void clearAllTargetPos(Entity entity) {
        refreshCommandMarkers();
        Set<TargetInfo> current = combinedTargetMap.get(entity);
        if (current != null && !current.stream().noneMatch(info -> "target".equals(info.getType())
                || "formTarget".equals(info.getType()))) {
            prepareMarkerChange(entity);
            combinedTargetMap.computeIfPresent(entity, (k, v) -> {
                v.removeIf(info -> "target".equals(info.getType()));
                v.removeIf(info -> "formTarget".equals(info.getType()));
                return v.isEmpty() ? null : v;
            });
        }
    }

    public void clearAllAttackTargetPos(Entity entity) {
        refreshCommandMarkers();
        Set<TargetInfo> current = combinedTargetMap.get(entity);
        if (current != null && !current.stream().noneMatch(info -> "attackTarget".equals(info.getType())
                || "formAttackTarget".equals(info.getType()))) {
            prepareMarkerChange(entity);
            combinedTargetMap.computeIfPresent(entity, (k, v) -> {
                v.removeIf(info -> "attackTarget".equals(info.getType()));
                v.removeIf(info -> "formAttackTarget".equals(info.getType()));
                return v.isEmpty() ? null : v;
            });
        }
    }

    /**
     * Returns only plain "target" positions, leaving out "formTarget". It does not refresh first
     * and reads whatever is cached. The default set is a throwaway and is never stored.
     */
    public Set<BlockPos> getTargetPos(Entity entity) {
        return combinedTargetMap.getOrDefault(entity, new CopyOnWriteArraySet<>()).stream()
                .filter(info -> "target".equals(info.getType()))
                .map(TargetInfo::getPosition)
                .collect(Collectors.toSet());
    }

    public Set<BlockPos> getAttackTargetPos(Entity entity) {
        return combinedTargetMap.getOrDefault(entity, new CopyOnWriteArraySet<>()).stream()
                .filter(info -> "attackTarget".equals(info.getType()))
                .map(TargetInfo::getPosition)
                .collect(Collectors.toSet());
    }

    public void clearSelectedTargetPos() {
        for (Entity selectedEntity : new ArrayList<>(this.selectedEntities)) {
            this.clearAllTargetPos(selectedEntity);
        }
    }

    /**
     * Iterates a copy, since each clear can trigger a refresh and request.
     */
    public void clearSelectedAttackTargetPos() {
        for (Entity selectedEntity : new ArrayList<>(this.selectedEntities)) {
            this.clearAllAttackTargetPos(selectedEntity);
        }
    }

    /**
     * Level the cached marker state belongs to. Held weakly so an unloaded level can be collected;
     * a mismatch with the current level wipes every marker map.
     */
    private WeakReference<ClientLevel> markerLevel = new WeakReference<>(null);
    /**
     * Game tick of the last refresh. Long.MIN_VALUE forces the next refreshCommandMarkers to run.
     */
    private long markerTick = Long.MIN_VALUE;
    /**
     * Counter for local marker ids, always counting down from zero.
     */
    private long localMarkerId;
    /**
     * Incremented once per flush, so every flush carries a new request id.
     */
    private long markerRequestId;
    /**
     * Request id each unit is waiting on. 0 means marked but not yet sent, and flushMarkerChanges
     * replaces it with the real id.
     */
    private final Map<Entity, Long> pendingMarkerRequests = new HashMap<>();
    /**
     * Highest snapshot revision applied per unit. Lower revisions are ignored.
     */
    private final Map<Entity, Long> markerRevisions = new HashMap<>();
    /**
     * Game time at which each unit started waiting, used for the 40-tick timeout.
     */
    private final Map<Entity, Long> pendingMarkerSince = new HashMap<>();
    private final Map<Entity, MarchIntent> marchIntents = new HashMap<>();
    /**
     * A predicted formation type that overrides the unit's reported type until the game time
     * reaches expires.
     */
    private record FormationMarkerHint(String type, long expires) {}
    private final Map<Entity, FormationMarkerHint> formationMarkerHints = new HashMap<>();
    /**
     * Units to include in the next flushMarkerChanges batch, in the order they were marked.
     */
    private final Set<Entity> dirtyMarkerEntities = new LinkedHashSet<>();

    /**
     * A live formation hint wins: a hint of any type other than march returns false even while the
     * unit still reports march. Without a hint, a recorded march intent or a reported march
     * formation makes it true.
     */
    private boolean isMarchMarkerEntity(Entity entity) {
        FormationMarkerHint hint = formationMarkerHints.get(entity);
        if (hint != null) {
            return "march".equals(hint.type());
        }
        return marchIntents.containsKey(entity)
                || entity instanceof BaseCombatEntity unit && "march".equals(unit.getFormationType());
    }

    /**
     * prepareMarkerChange runs before the hint is stored, so its march check still sees the old
     * formation. The hint and the march-intent change that follow then override that check. The
     * hint lasts 40 game ticks, the same window as the pending-request timeout.
     */
    public void prepareFormationMarkerChange(List<UUID> ids, String type) {
        for (UUID id : ids) {
            Entity entity = ClientPacketHandler.getEntityByUUID(id);
            if (!(entity instanceof BaseCombatEntity)) {
                continue;
            }
            prepareMarkerChange(entity);
            formationMarkerHints.put(entity, new FormationMarkerHint(type, entity.level().getGameTime() + 40));
            if ("march".equals(type)) {
                marchIntents.put(entity, MarchIntent.waiting());
            } else {
                marchIntents.remove(entity);
            }
        }
    }

    /**
     * Refreshes first so a level change is handled before new state is recorded. Storing 0L keeps
     * the snapshot reapply in refreshCommandMarkers away from this unit until an acknowledgement
     * or the timeout. The unit is queued for the next flush.
     */
    private void prepareMarkerChange(Entity entity) {
        refreshCommandMarkers();
        pendingMarkerRequests.put(entity, 0L);
        pendingMarkerSince.put(entity, entity.level().getGameTime());
        if (this.isMarchMarkerEntity(entity)) {
            marchIntents.put(entity, MarchIntent.waiting());
        }
        dirtyMarkerEntities.add(entity);
    }

    /**
     * Same waiting and queuing as prepareMarkerChange, but with no march handling, for units whose
     * markers will change on the server.
     */
    public void awaitCommandMarkers(Collection<? extends Entity> actors) {
        refreshCommandMarkers();
        for (Entity actor : actors) {
            pendingMarkerRequests.put(actor, 0L);
            pendingMarkerSince.put(actor, actor.level().getGameTime());
            dirtyMarkerEntities.add(actor);
        }
    }

    /**
     * Sends every dirty unit under one request id, in packets of at most 32 UUIDs. With 70 dirty
     * units, three packets of 32, 32 and 6 all carry the same id, so an acknowledgement for any
     * chunk matches every unit in it. List.copyOf is needed because the batch list is cleared and
     * reused after each full chunk.
     */
    public void flushMarkerChanges() {
        if (dirtyMarkerEntities.isEmpty()) {
            return;
        }
        long request = ++markerRequestId;
        List<UUID> batch = new ArrayList<>();
        for (Entity entity : dirtyMarkerEntities) {
            pendingMarkerRequests.put(entity, request);
            batch.add(entity.getUUID());
            if (batch.size() == 32) {
                ClientPacketHandler.sendCommandMarkerRequest(request, List.copyOf(batch));
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            ClientPacketHandler.sendCommandMarkerRequest(request, batch);
        }
        dirtyMarkerEntities.clear();
    }

    /**
     * Acknowledgements for another dimension are ignored. A snapshot is applied only when the unit
     * still waits on exactly this request id. If the unit was marked again after the flush, its id
     * was reset to 0 and this older answer is dropped.
     */
    public void acceptCommandMarkers(CommandMarkerAckPacket packet) {
        refreshCommandMarkers();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !level.dimension().location().equals(packet.dimension())) {
            return;
        }
        for (Map.Entry<UUID, CompoundTag> entry : packet.snapshots().entrySet()) {
            Entity entity = ClientPacketHandler.getEntityByUUID(entry.getKey());
            if (entity == null) {
                continue;
            }
            if (Objects.equals(pendingMarkerRequests.get(entity), packet.requestId())) {
                pendingMarkerRequests.remove(entity);
                pendingMarkerSince.remove(entity);
                this.applyCommandMarkers(entity, entry.getValue(), level);
            }
        }
    }

    /**
     * A snapshot with a lower revision than the last applied one is ignored; an equal one is
     * applied again. The -1 default lets revision 0 through the first time. The marker set is
     * replaced whole, and an empty command list removes the unit's entry.
     */
    private void applyCommandMarkers(Entity entity, CompoundTag snapshot, ClientLevel level) {
        long revision = snapshot.getLong("Revision");
        if (revision < markerRevisions.getOrDefault(entity, -1L)) {
            return;
        }
        markerRevisions.put(entity, revision);
        if (snapshot.contains("MarchIntent", Tag.TAG_COMPOUND)) {
            marchIntents.put(entity, MarchIntent.load(snapshot.getCompound("MarchIntent")));
        } else {
            marchIntents.remove(entity);
        }
        ListTag commands = snapshot.getList("Commands", Tag.TAG_COMPOUND);
        CopyOnWriteArraySet<TargetInfo> markers = new CopyOnWriteArraySet<>();
        for (int i = 0; i < commands.size(); i++) {
            CompoundTag command = commands.getCompound(i);
            Entity target = null;
            if (command.contains("Entity")) {
                // An entity target is resolved by its network id, then rejected if missing, dead,
                // or carrying a different UUID. The UUID check stops a reused network id from
                // pointing the marker at the wrong entity.
                target = level.getEntity(command.getInt("Entity"));
                if (target == null || !target.isAlive()
                        || !command.hasUUID("EntityUUID")
                        || !target.getUUID().equals(command.getUUID("EntityUUID"))) {
                    continue;
                }
            }
            // Position is optional and stored as a packed long; commands without it get a null
            // position.
            BlockPos position = command.contains("Pos") ? BlockPos.of(command.getLong("Pos")) : null;
            NavyAnchor navy = NavyAnchor.load(command.getCompound("NavyAnchor"));
            markers.add(new TargetInfo(command.getString("Type"), position, target,
                    command.getLong("Id"), navy, command.getBoolean("March")));
        }
        if (markers.isEmpty()) {
            combinedTargetMap.remove(entity);
        } else {
            combinedTargetMap.put(entity, markers);
        }
    }

    /**
     * Full reset for a new session, covering the drag state, both selections, the snapshot, patrol
     * points, bombard targets, unload targets and all marker state.
     */
    public void clearSession() {
        isSelecting = false;
        selectionDragged = false;
        selectionAdditive = false;
        selectedEntities.clear();
        selectedBlockEntities.clear();
        savedSelection.clear();
        patrolPointsMap.clear();
        bombardTargetMap.clear();
        unloadTargetMap.clear();
        clearCommandMarkerCache();
    }

    /**
     * Clearing the weak reference makes the next refresh see a level change whenever a level is
     * loaded, and resetting the tick forces that refresh to run.
     */
    public void clearCommandMarkerCache() {
        pendingServerSelection = List.of();
        pendingSelectionLevel = null;
        combinedTargetMap.clear();
        pendingMarkerRequests.clear();
        pendingMarkerSince.clear();
        marchIntents.clear();
        formationMarkerHints.clear();
        markerRevisions.clear();
        dirtyMarkerEntities.clear();
        markerLevel.clear();
        markerTick = Long.MIN_VALUE;
    }

    /**
     * Runs from every marker accessor but does its work at most once per game tick. A level change
     * wipes all marker state first. It then drops entries for dead or foreign entities and ends
     * stale hints and waits. Every live combat unit that is not waiting gets its own synced
     * snapshot reapplied, so non-waiting units always show the markers the entity currently
     * carries.
     */
    private void refreshCommandMarkers() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != markerLevel.get()) {
            combinedTargetMap.clear();
            pendingMarkerRequests.clear();
            pendingMarkerSince.clear();
            marchIntents.clear();
            formationMarkerHints.clear();
            markerRevisions.clear();
            dirtyMarkerEntities.clear();
            markerLevel = new WeakReference<>(level);
            markerTick = Long.MIN_VALUE;
        }
        // With no level loaded, the wipe above is all that happens.
        if (level == null || markerTick == level.getGameTime()) {
            return;
        }
        markerTick = level.getGameTime();
        // Used for every marker map, so a removed, dead, or other-level entity loses all its
        // marker state in one refresh.
        Predicate<Entity> invalid = entity -> entity.isRemoved() || !entity.isAlive() || entity.level() != level;
        combinedTargetMap.keySet().removeIf(invalid);
        pendingMarkerRequests.keySet().removeIf(invalid);
        pendingMarkerSince.keySet().removeIf(invalid);
        marchIntents.keySet().removeIf(invalid);
        // 提示在实体失效、过期或阵型类型已与提示一致时移除
        formationMarkerHints.entrySet().removeIf(entry -> invalid.test(entry.getKey())
                || markerTick >= entry.getValue().expires()
                || entry.getKey() instanceof BaseCombatEntity unit
                        && Objects.equals(unit.getFormationType(), entry.getValue().type()));
        // 等待超过 40 tick 仍无回应的标记请求视为失效
        pendingMarkerSince.entrySet().removeIf(entry -> {
            // For example, a wait that began at tick 1000 is kept at tick 1039 and ends at tick
            // 1040. The unit then follows its synced snapshot again.
            if (markerTick - entry.getValue() < 40L) {
                return false;
            }
            // Removes the request and the dirty flag together, so a timed-out unit is not sent on
            // the next flush.
            pendingMarkerRequests.remove(entry.getKey());
            dirtyMarkerEntities.remove(entry.getKey());
            return true;
        });
        markerRevisions.keySet().removeIf(invalid);
        dirtyMarkerEntities.removeIf(invalid);
        // Units still waiting are skipped so their optimistic local markers are not replaced
        // before the server answers.
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof BaseCombatEntity unit)
                    || !unit.isAlive()
                    || pendingMarkerRequests.containsKey(entity)) {
                continue;
            }
            this.applyCommandMarkers(entity, unit.getCommandMarkerSnapshot(), level);
        }
    }

    /**
     * Refreshes first, so a waiting march intent set by a command is seen before the server
     * confirms it.
     */
    public MarchIntent getMarchIntent(Entity entity) {
        refreshCommandMarkers();
        return marchIntents.get(entity);
    }

    /**
     * Returns the live map, so changes made by the caller reach this handler directly.
     */
    public Map<Entity, CopyOnWriteArraySet<TargetInfo>> getCombinedTargetMap() {
        refreshCommandMarkers();
        return combinedTargetMap;
    }

    public void updateTarget(Entity attacker, Entity target) {
        prepareMarkerChange(attacker);
        // Built with the shorter TargetInfo constructor, which takes no march flag.
        TargetInfo targetInfo = new TargetInfo("entityTarget", null, target, --this.localMarkerId);
        combinedTargetMap.computeIfAbsent(attacker, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    /**
     * Naval anchors are stored under the same "attackTarget" and "target" types as block
     * positions, with a null position.
     */
    public void updateNavyTarget(Entity unit, NavyAnchor target, boolean attack) {
        prepareMarkerChange(unit);
        combinedTargetMap.computeIfAbsent(unit, ignored -> new CopyOnWriteArraySet<>())
                .add(new TargetInfo(attack ? "attackTarget" : "target",
                        null, null, --localMarkerId, target));
    }

    public void updateFollowTarget(Entity follower, Entity target) {
        prepareMarkerChange(follower);
        TargetInfo targetInfo = new TargetInfo("followTarget", null, target, --this.localMarkerId, null,
                isMarchMarkerEntity(follower));
        combinedTargetMap.computeIfAbsent(follower, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    /**
     * Removes only entity targets and leaves position, follow and formation markers alone. A
     * request is marked only when something was removed.
     */
    public void clearAllTargets(Entity attacker) {
        refreshCommandMarkers();
        Set<TargetInfo> current = combinedTargetMap.get(attacker);
        if (current != null && !current.stream().noneMatch(info -> "entityTarget".equals(info.getType()))) {
            prepareMarkerChange(attacker);
            combinedTargetMap.computeIfPresent(attacker, (k, v) -> {
                v.removeIf(info -> "entityTarget".equals(info.getType()));
                return v.isEmpty() ? null : v;
            });
        }
    }

    /**
     * Reads the cache without refreshing. Duplicate targets collapse because the result is a set.
     */
    public Set<Entity> getTargets(Entity attacker) {
        return combinedTargetMap.getOrDefault(attacker, new CopyOnWriteArraySet<>()).stream()
                .filter(info -> "entityTarget".equals(info.getType()))
                .map(TargetInfo::getHywTarget)
                .collect(Collectors.toSet());
    }

    public void clearSelectedTargets() {
        for (Entity selectedEntity : new ArrayList<>(this.selectedEntities)) {
            this.clearAllTargets(selectedEntity);
        }
    }

    /**
     * Same pattern as clearAllTargets, limited to "followTarget" markers.
     */
    public void clearAllFollowTargets(Entity attacker) {
        refreshCommandMarkers();
        Set<TargetInfo> current = combinedTargetMap.get(attacker);
        if (current != null && !current.stream().noneMatch(info -> "followTarget".equals(info.getType()))) {
            prepareMarkerChange(attacker);
            combinedTargetMap.computeIfPresent(attacker, (k, v) -> {
                v.removeIf(info -> "followTarget".equals(info.getType()));
                return v.isEmpty() ? null : v;
            });
        }
    }

    public void clearSelectedFollowTargets() {
        for (Entity selectedEntity : new ArrayList<>(this.selectedEntities)) {
            this.clearAllFollowTargets(selectedEntity);
        }
    }

    /**
     * In freecam with queue mode on, existing markers are kept so new orders add to them. In every
     * other case they are cleared.
     */
    public static void clearAllRenderingIfNotQueued() {
        if (!HotKeyManager.getQueueMode() || !Freecam.isEnabled()) {
            ClearAllRendering();
        }
    }

    /**
     * Affects only the currently selected units. Markers of unselected units stay.
     */
    public static void ClearAllRendering() {
        getInstance().clearSelectedNonPatrolTargets();
        getInstance().clearSelectedPatrolPoints();
    }

    /**
     * Each marker clear refreshes and may mark units as waiting for the server. Bombard and unload
     * clears touch only the local maps.
     */
    public void clearSelectedNonPatrolTargets() {
        this.clearSelectedTargets();
        this.clearSelectedTargetPos();
        this.clearSelectedAttackTargetPos();
        this.clearSelectedFollowTargets();
        this.clearSelectedBombardTargets();
        this.clearSelectedUnloadTargets();
    }

    public static void clearPatrolPoints() {
        getInstance().clearSelectedPatrolPoints();
    }

    /**
     * Appends without checking for duplicates, so the same point can appear twice in a route.
     */
    public void updatePatrolPoint(Entity entity, BlockPos patrolPoint) {
        patrolPointsMap.computeIfAbsent(entity, k -> new CopyOnWriteArrayList<>()).add(patrolPoint);
    }

    public void clearAllPatrolPoints(Entity entity) {
        patrolPointsMap.remove(entity);
    }

    /**
     * An entity with no route gets a new empty list that is not stored, so adding to it has no
     * lasting effect.
     */
    public List<BlockPos> getPatrolPoints(Entity entity) {
        return patrolPointsMap.getOrDefault(entity, new CopyOnWriteArrayList<>());
    }

    public void clearSelectedPatrolPoints() {
        for (Entity selectedEntity : new ArrayList<>(this.selectedEntities)) {
            this.clearAllPatrolPoints(selectedEntity);
        }
    }

    public Map<Entity, CopyOnWriteArrayList<BlockPos>> getPatrolPointsMap() {
        return patrolPointsMap;
    }

    /**
     * Same as the two-argument form with the on-screen requirement. It adds to the current
     * selection without clearing it and without formation expansion. In queue mode, no
     * patrol-point requests are sent for the added units.
     */
    public void selectAllEntitiesOfSameType(Entity referenceEntity) {
        List<Entity> entitiesToAdd = collectEntitiesOfSameType(referenceEntity, true);
        if (entitiesToAdd.isEmpty()) {
            return;
        }

        selectedEntities.addAll(entitiesToAdd); // 将收集到的实体添加到选中列表中
        if (!HotKeyManager.getQueueMode()) {
            for (Entity entity : entitiesToAdd) {
                if (!SelectionHandler.getInstance().getPatrolPointsMap().containsKey(entity)) {
                    ClientPacketHandler.sendPatrolPointsRequestPacket(entity);
                }
            }
        }
    }

    public void selectAllEntitiesOfSameType(Entity referenceEntity, boolean requireOnScreen) {
        List<Entity> entitiesToAdd = collectEntitiesOfSameType(referenceEntity, requireOnScreen);
        if (entitiesToAdd.isEmpty()) {
            return;
        }

        selectedEntities.addAll(entitiesToAdd);
        if (!HotKeyManager.getQueueMode()) {
            for (Entity entity : entitiesToAdd) {
                if (!SelectionHandler.getInstance().getPatrolPointsMap().containsKey(entity)) {
                    ClientPacketHandler.sendPatrolPointsRequestPacket(entity);
                }
            }
        }
    }

    /**
     * Matches the exact runtime class, so a subclass of the reference's class does not match. With
     * requireOnScreen, the rectangle is widened to the whole window for the duration of the scan
     * and tested with the looser intersects check. The finally block puts the user's rectangle
     * back even if the scan throws. A rider is matched through its horse's box, and results are
     * deduplicated by UUID in first-seen order.
     */
    public List<Entity> collectEntitiesOfSameType(Entity referenceEntity, boolean requireOnScreen) {
        if (Minecraft.getInstance().level == null || referenceEntity == null) {
            return new ArrayList<>();
        }

        Minecraft mc = Minecraft.getInstance();
        double previousStartX = startX;
        double previousStartY = startY;
        double previousEndX = endX;
        double previousEndY = endY;
        if (requireOnScreen) {
            startX = 0.0;
            startY = 0.0;
            endX = mc.getWindow().getScreenWidth();
            endY = mc.getWindow().getScreenHeight();
        }
        LinkedHashMap<UUID, Entity> entitiesToAdd = new LinkedHashMap<>();
        try {
            // Only effective when assertions are enabled; the null check above already returned
            // early for a missing level.
            assert mc.level != null;
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity.getClass() == referenceEntity.getClass() && !selectedEntities.contains(entity)) {
                    if (entity instanceof BaseCombatEntity combatEntity
                            && referenceEntity instanceof BaseCombatEntity referenceCombatEntity) {
                        if (entity.getVehicle() instanceof MultiSeatVehicle) {
                            continue;
                        }
                        if (requireOnScreen && !isEntityInSelectionBox(entity, mc, false)) {
                            continue;
                        }
                        if (!isSameTypeSelectionCandidate(referenceCombatEntity, combatEntity)) {
                            continue;
                        }
                        entitiesToAdd.putIfAbsent(combatEntity.getUUID(), combatEntity);
                    }
                } else if (entity instanceof AbstractHorse horseEntity) {
                    Entity passenger = horseEntity.getFirstPassenger();
                    if (passenger != null && passenger.getClass() == referenceEntity.getClass()
                            && !selectedEntities.contains(passenger)
                            && passenger instanceof BaseCombatEntity combatPassenger
                            && referenceEntity instanceof BaseCombatEntity referenceCombatEntity) {
                        if (requireOnScreen && !isEntityInSelectionBox(horseEntity, mc, false)) {
                            continue;
                        }
                        if (isSameTypeSelectionCandidate(referenceCombatEntity, combatPassenger)) {
                            entitiesToAdd.putIfAbsent(combatPassenger.getUUID(), combatPassenger);
                        }
                    }
                }
            }
        } finally {
            if (requireOnScreen) {
                startX = previousStartX;
                startY = previousStartY;
                endX = previousEndX;
                endY = previousEndY;
            }
        }
        return new ArrayList<>(entitiesToAdd.values());
    }

    /**
     * When the reference has an owner, a candidate qualifies only if its relation to the local
     * player is CONTROL, and the candidate's own owner is not compared. When the reference has no
     * owner, only other ownerless units qualify.
     */
    private boolean isSameTypeSelectionCandidate(BaseCombatEntity referenceEntity, BaseCombatEntity candidateEntity) {
        UUID referenceUUID = referenceEntity.getOwnerUUID();
        UUID candidateUUID = candidateEntity.getOwnerUUID();
        if (referenceUUID != null) {
            return ClientRelationHelper.getInstance().getRelationWithPlayer(candidateEntity) == RelationSystem.RelationType.CONTROL;
        }
        return candidateUUID == null;
    }

    /**
     * Tests the line from the camera to the unit's eye position. It reports not obstructed for
     * anything that is not a combat unit, or when no freecam entity exists to give the ray-cast
     * context.
     */
    private boolean isEntityObstructed(Entity entity, Minecraft mc) {
        if (!(entity instanceof BaseCombatEntity)) {
            return false;
        }

        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cameraPos = camera.getPosition();
        Vec3 entityPos = entity.getEyePosition();
        Entity contextEntity = Freecam.getFreeCamera();
        if (contextEntity == null) {
            return false;
        }

        return isBlockedBySolidExceptFoliage(mc, cameraPos, entityPos, contextEntity);
    }

    /**
     * Casts against block collision shapes and ignores fluids. Each hit on an ignored block
     * restarts the ray 0.01 blocks past the hit point toward the target. It gives up after 64
     * passes and then reports not blocked. Any other block hit reports blocked.
     */
    private boolean isBlockedBySolidExceptFoliage(Minecraft mc, Vec3 start, Vec3 end, Entity contextEntity) {
        Vec3 rayStart = start;
        Vec3 direction = end.subtract(start);
        final int MAX_ITERATIONS = 64;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            BlockHitResult blockHitResult = mc.level.clip(
                    new ClipContext(rayStart, end,
                            ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE,
                            contextEntity)
            );

            if (blockHitResult.getType() == HitResult.Type.MISS) {
                return false;
            }

            BlockState state = mc.level.getBlockState(blockHitResult.getBlockPos());

            if (!shouldIgnoreBlockForSelection(state)) {
                return true;
            }

            Vec3 hitPos = blockHitResult.getLocation();
            Vec3 step = direction.normalize().scale(0.01);
            rayStart = hitPos.add(step);

            // Ends when the restart point is within 0.001 blocks of the target (squared distance
            // 1e-6), meaning the ray has reached the unit.
            if (rayStart.distanceToSqr(end) < 1e-6) {
                return false;
            }
        }
        return false;
    }

    /**
     * Leaves and logs do not hide units, so units standing among trees can still be boxed.
     */
    private boolean shouldIgnoreBlockForSelection(BlockState state) {
        return state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS);
    }

    public Map<Entity, BlockPos> getBombardTargetMap() {
        return bombardTargetMap;
    }

    /**
     * Ignored for entities that are not PositionAttackable.
     */
    public void updateBombardTarget(Entity entity, BlockPos bombardTarget) {
        if (entity instanceof PositionAttackable) {
            bombardTargetMap.put(entity, bombardTarget);
            unloadTargetMap.remove(entity);
        }
    }

    public BlockPos getBombardTarget(Entity entity) {
        return bombardTargetMap.get(entity);
    }

    public void clearBombardTarget(Entity entity) {
        bombardTargetMap.remove(entity);
    }

    /**
     * Only PositionAttackable units can hold a bombard target, so other units are skipped.
     */
    public void clearSelectedBombardTargets() {
        for (Entity entity : new ArrayList<>(this.selectedEntities)) {
            if (entity instanceof PositionAttackable) {
                this.clearBombardTarget(entity);
            }
        }
    }

    /**
     * 选择当前视野内所有可控实体
     * @return 框选到的实体数量（不含阵型扩展）
     */
    public int selectAllControllableEntities() {
        // Replaces the selection rather than adding to it. Every controllable unit and horse rider
        // whose box touches the window is taken, using the looser intersects test. The
        // pre-expansion count is computed inside the try, so it is fixed before the finally block
        // restores the user's rectangle.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return 0;
        }

        // 临时扩大选择范围到整个屏幕
        double previousStartX = startX;
        double previousStartY = startY;
        double previousEndX = endX;
        double previousEndY = endY;
        startX = 0.0;
        startY = 0.0;
        endX = mc.getWindow().getScreenWidth();
        endY = mc.getWindow().getScreenHeight();

        // Deduplicates by UUID, so a rider that also shows up through its horse is counted once.
        Set<UUID> selectedIds = new LinkedHashSet<>();
        List<Entity> newSelection = new ArrayList<>();
        try {
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity instanceof BaseCombatEntity baseCombatEntity) {
                    if (hasControl(baseCombatEntity)
                            && !(baseCombatEntity.getVehicle() instanceof MultiSeatVehicle)
                            && isEntityInSelectionBox(baseCombatEntity, mc, false)
                            && selectedIds.add(baseCombatEntity.getUUID())) {
                        newSelection.add(baseCombatEntity);
                        if (!patrolPointsMap.containsKey(baseCombatEntity)) {
                            ClientPacketHandler.sendPatrolPointsRequestPacket(baseCombatEntity);
                        }
                    }
                } else if (entity instanceof AbstractHorse horseEntity) {
                    Entity passenger = horseEntity.getFirstPassenger();
                    if (passenger instanceof BaseCombatEntity combatPassenger
                            && hasControl(combatPassenger)
                            && !(passenger.getVehicle() instanceof MultiSeatVehicle)
                            && isEntityInSelectionBox(horseEntity, mc, false)
                            && selectedIds.add(combatPassenger.getUUID())) {
                        newSelection.add(combatPassenger);
                        if (!patrolPointsMap.containsKey(combatPassenger)) {
                            ClientPacketHandler.sendPatrolPointsRequestPacket(combatPassenger);
                        }
                    }
                }
            }

            // 更新选中列表
            selectedEntities.clear();
            selectedEntities.addAll(newSelection);
            selectedBlockEntities.clear();
            expandSelectionByFormation();

            // 发送服务器选择包
            ClientPacketHandler.sendSelectionPacket(selectedEntities.stream()
                    .filter(this::hasControl)
                    .map(Entity::getUUID)
                    .collect(Collectors.toList()));

            return newSelection.size();
        } finally {
            // 恢复原始选择框范围
            startX = previousStartX;
            startY = previousStartY;
            endX = previousEndX;
            endY = previousEndY;
        }
    }

    public Map<Entity, BlockPos> getUnloadTargetMap() {
        return unloadTargetMap;
    }

    /**
     * Ignored for entities that are not UnloadPassengerable.
     */
    public void updateUnloadTarget(Entity entity, BlockPos unloadTarget) {
        if (entity instanceof UnloadPassengerable) {
            unloadTargetMap.put(entity, unloadTarget);
            bombardTargetMap.remove(entity);
        }
    }

    public BlockPos getUnloadTarget(Entity entity) {
        return unloadTargetMap.get(entity);
    }

    public void clearUnloadTarget(Entity entity) {
        unloadTargetMap.remove(entity);
    }

    /**
     * Only UnloadPassengerable units can hold an unload target, so other units are skipped.
     */
    public void clearSelectedUnloadTargets() {
        for (Entity entity : new ArrayList<>(this.selectedEntities)) {
            if (entity instanceof UnloadPassengerable) {
                this.clearUnloadTarget(entity);
            }
        }
    }
}
