/*
 * Turns selected combat entities into formations at a commanded position. A formation command
 * first hands connected hulls to moveConnectedHulls, then splits the remaining entities by
 * formation group and either re-forms each group or plainly moves it. The drag commands work in a
 * fixed order: build a layout from the drag segment, normalize and assign the group, resolve block
 * targets, pick a logical center, write center data onto every entity, create a FormationStatus,
 * and only then publish move targets. The combined drag also preserves each component's offset and
 * relative facing inside one shared combined-formation id. The static lastPos is shared by all
 * callers and rewritten by every successful drag.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class FormationManager {

    /**
     * Shared by every caller in the process. A plain drag sets it to the chosen center block, and
     * a combined drag sets it to the block containing the combined axis center.
     */
    private static BlockPos lastPos;

    /**
     * Pairs the entity picked as logical center with its block target and world position.
     * findPlannedFormationCenter returns null when it finds no center, and the caller then falls
     * back to the layout's axis center.
     */
    private record PlannedFormationCenter(BaseCombatEntity entity, BlockPos position, Vec3 worldPosition) {
    }

    /**
     * Once any live member already carries a combined logical slot, the facing comes from the
     * preserved source facing so that the existing arrangement keeps its orientation. A null list,
     * or one with no such member, falls back to the queue-aware combined facing.
     */
    private static float resolveCombinedLogicalFacingYaw(List<BaseCombatEntity> entities, boolean queueMode) {
        if (entities != null
                && entities.stream().anyMatch(entity -> entity != null
                && entity.isAlive()
                && entity.hasCombinedFormationLogicalSlot())) {
            return DraggedFormationLayout.resolvePreservedSourceFacingYaw(entities);
        }
        return getCombinedFormationFacingYaw(entities, queueMode);
    }

    private static DraggedFormationLayout.Layout createPreservedCombinedLayoutAtFacing(List<BaseCombatEntity> entities,
                                                                                       Vec3 centerWorld,
                                                                                       float sourceFacingYaw,
                                                                                       float targetFacingYaw) {
        // The layout API takes a drag segment, so one is built from the target facing instead of
        // from mouse positions.
        Vec3 targetForward = getFormationForwardDirection(targetFacingYaw);
        // The synthetic end point lies two blocks along (-forward.z, 0, forward.x). For a forward
        // of (0,0,1) this is (-1,0,0), so the end is center + (-2,0,0).
        Vec3 targetRight = new Vec3(-targetForward.z, 0.0, targetForward.x);
        return DraggedFormationLayout.createPreservingRelativePositions(
                entities,
                centerWorld,
                centerWorld.add(targetRight.scale(2.0)),
                sourceFacingYaw
        );
    }

    private static Map<UUID, BlockPos> mapLayoutTargetPositions(DraggedFormationLayout.Layout layout,
                                                                List<BlockPos> resolvedPositions) {
        // Slot i must pair with resolved position i. A size mismatch or a null input yields an
        // empty map rather than a partial one, and a repeated entity id keeps only its last
        // position.
        if (layout == null || resolvedPositions == null || layout.slots().size() != resolvedPositions.size()) {
            return Collections.emptyMap();
        }

        Map<UUID, BlockPos> targetPositions = new HashMap<>();
        for (int i = 0; i < layout.slots().size(); i++) {
            targetPositions.put(layout.slots().get(i).entityId(), resolvedPositions.get(i));
        }
        return targetPositions;
    }

    /**
     * Tests whether the command center already sits on the target, for example to detect a
     * repeated order to the same spot.
     */
    public static boolean isFormationCenterAtTarget(List<BaseCombatEntity> entities, BlockPos targetPos) {
        if (entities == null || entities.isEmpty() || targetPos == null) {
            return false;
        }

        // The first live entity supplies only the level for projecting the target. With no live
        // entity the answer is false.
        BaseCombatEntity reference = entities.stream()
                .filter(entity -> entity != null && entity.isAlive())
                .findFirst()
                .orElse(null);
        if (reference == null) {
            return false;
        }

        Vec3 centerWorld = getFormationWorldCenterForCommand(entities, false, false);
        Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(
                reference.level(),
                Vec3.atCenterOf(targetPos)
        );
        double dx = centerWorld.x - targetWorld.x;
        double dz = centerWorld.z - targetWorld.z;
        // Only the horizontal plane counts, with a tolerance of 0.001 blocks. A center at (10.5,
        // 64, 20.5) matches target block (10, 70, 20) whenever the projection leaves its block
        // center (10.5, 70.5, 20.5) unchanged.
        return dx * dx + dz * dz < 1.0E-6;
    }

    /**
     * 在指定位置把所选部队按 formation_group_id 分别成型。
     */
    public static void formByFormationGroupsAtTarget(List<BaseCombatEntity> entities, BlockPos targetPos) {
        // A null or empty list or a null target changes nothing.
        if (entities == null || entities.isEmpty() || targetPos == null) {
            return;
        }
        // Only the list returned by moveConnectedHulls continues, and an empty result ends the
        // command.
        entities = moveConnectedHulls(entities, targetPos, 1, false);
        if (entities.isEmpty()) {
            return;
        }
        // Puppets and members of a combined formation are never re-formed by this command.
        entities = entities.stream()
                .filter(entity -> !(entity instanceof IPuppet) && !entity.hasCombinedFormation())
                .toList();
        if (entities.isEmpty()) {
            return;
        }

        // LinkedHashMap keeps groups in first-seen selection order, so groups are formed in that
        // order.
        Map<UUID, List<BaseCombatEntity>> formationGroups = new LinkedHashMap<>();
        List<BaseCombatEntity> ungrouped = new ArrayList<>();
        for (BaseCombatEntity entity : entities) {
            UUID formationGroupId = entity.getFormationGroupId();
            String formationType = entity.getFormationType();
            // Grouping needs both a group id and an active formation type. Anything else joins the
            // plain move.
            if (formationGroupId != null && FormationTypes.isActive(formationType)) {
                formationGroups.computeIfAbsent(formationGroupId, key -> new ArrayList<>()).add(entity);
            } else {
                ungrouped.add(entity);
            }
        }

        for (List<BaseCombatEntity> group : formationGroups.values()) {
            // A group is never empty here because computeIfAbsent adds its first member. A single
            // non-dragged member is moved plainly, while a lone dragged member still forms so it
            // keeps its dragged slot.
            if (group.size() <= 1 && !"dragged".equals(group.get(0).getFormationType())) {
                ungrouped.addAll(group);
                continue;
            }
            // The first member's type is used for the whole group.
            String formationType = group.get(0).getFormationType();
            formAtTargetCenter(group, formationType, targetPos);
        }

        if (!ungrouped.isEmpty()) {
            // Ungrouped entities are sent as one plain move with priority 1 and no queueing.
            move(ungrouped, targetPos, 1, false);
        }
    }

    /**
     * Runs the same pipeline as the overload above, but every group forms facing facingYaw.
     * Ungrouped entities still move without a facing.
     */
    public static void formByFormationGroupsAtTarget(List<BaseCombatEntity> entities, BlockPos targetPos, float facingYaw) {
        if (entities == null || entities.isEmpty() || targetPos == null) {
            return;
        }
        entities = moveConnectedHulls(entities, targetPos, 1, false);
        if (entities.isEmpty()) {
            return;
        }
        entities = entities.stream()
                .filter(entity -> !(entity instanceof IPuppet) && !entity.hasCombinedFormation())
                .toList();
        if (entities.isEmpty()) {
            return;
        }

        Map<UUID, List<BaseCombatEntity>> formationGroups = new LinkedHashMap<>();
        List<BaseCombatEntity> ungrouped = new ArrayList<>();
        for (BaseCombatEntity entity : entities) {
            UUID formationGroupId = entity.getFormationGroupId();
            String formationType = entity.getFormationType();
            if (formationGroupId != null && FormationTypes.isActive(formationType)) {
                formationGroups.computeIfAbsent(formationGroupId, key -> new ArrayList<>()).add(entity);
            } else {
                ungrouped.add(entity);
            }
        }

        for (List<BaseCombatEntity> group : formationGroups.values()) {
            if (group.size() <= 1 && !"dragged".equals(group.get(0).getFormationType())) {
                ungrouped.addAll(group);
                continue;
            }
            String formationType = group.get(0).getFormationType();
            formAtTargetCenter(group, formationType, targetPos, facingYaw);
        }

        if (!ungrouped.isEmpty()) {
            move(ungrouped, targetPos, 1, false);
        }
    }

    /**
     * 按住模式：设置按住标志，并把家坐标更新为当前位置。
     * @param entities 选中的部队列表
     */
    public static void hold(List<BaseCombatEntity> entities) {
        // 检查输入有效性
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // 保持当前位置
        for (int i = 0; i < entities.size(); i++) {
            // 设置按住模式标志
            entities.get(i).setCommandHold(true);
            // 更新家坐标为当前实际位置
            entities.get(i).setHomePosition(
                    SableEntityRotationCompat.getLongDistancePathingBlockPos(entities.get(i))
            );
        }
    }

    /**
     * 根据拖拽起点和终点创建部队拖拽阵型。
     */
    public static void createDraggedFormation(List<BaseCombatEntity> entities, BlockPos start, BlockPos end, int spacingMultiplier) {
        // 参数有效性检查
        if (entities == null || entities.isEmpty() || start == null || end == null) {
            return;
        }

        // 只保留存活、非 Puppet、不在组合阵型中的部队
        List<BaseCombatEntity> activeEntities = entities.stream()
                .filter(Objects::nonNull)
                .filter(LivingEntity::isAlive)
                .filter(entity -> !(entity instanceof IPuppet) && !entity.hasCombinedFormation())
                .distinct()
                .toList();

        // ========= 计算阵型朝向和线列 =========
        DraggedFormationLayout.Layout layout =
                DraggedFormationLayout.create(activeEntities, Vec3.atCenterOf(start), Vec3.atCenterOf(end), spacingMultiplier);
        // This returns before grouping or any entity state is touched, so an empty layout leaves
        // the selection as it was.
        if (layout.isEmpty()) {
            return;
        }

        // ========= 拖拽时才分组 =========
        FormationCombatStrategy.normalizeAtGrouping(activeEntities);

        // ========= 创建拖拽组 =========
        UUID persistentGroupId = UUID.randomUUID();
        // The frontage is stored with the group so that adjustFormationSpacing can later rescale
        // it in proportion to the spacing multiplier.
        float frontage = (float) layout.frontage();
        // Every member receives the same freshly generated group id.
        for (BaseCombatEntity entity : activeEntities) {
            entity.assignDraggedFormationGroup(persistentGroupId, frontage, spacingMultiplier);
        }
        FormationCombatStrategy.rememberFormation(activeEntities);

        // The compareEntities order matches the layout's slot order, so positions.get(i) is the
        // target for orderedEntities.get(i).
        List<BaseCombatEntity> orderedEntities = new ArrayList<>(activeEntities);
        orderedEntities.sort(DraggedFormationLayout::compareEntities);
        List<BlockPos> positions = resolveDraggedLayoutPositions(
                layout,
                orderedEntities,
                activeEntities.get(0).level(),
                start.getY()
        );
        // The group assignment and rememberFormation above have already run, so on this return the
        // entities keep their new group but receive no move.
        if (positions.size() != orderedEntities.size()) {
            return;
        }

        // 先为本轮布局分配槽位，再选逻辑中心
        assignInitialFormationSlots(orderedEntities, positions, "dragged");
        // The center is chosen among the planned positions. A null result leaves the anchor null
        // and uses the block containing the layout's axis center.
        PlannedFormationCenter plannedCenter = findPlannedFormationCenter(
                orderedEntities,
                positions,
                activeEntities.get(0).level(),
                null,
                layout.axisCenter()
        );
        BaseCombatEntity centerAnchor = plannedCenter == null ? null : plannedCenter.entity();
        BlockPos center = plannedCenter == null ? BlockPos.containing(layout.axisCenter()) : plannedCenter.position();

        // 在创建 FormationStatus 之前设置中心锚点和中心点
        Vec3 logicalCenter = Vec3.atCenterOf(center);
        UUID centerAnchorId = centerAnchor == null ? null : centerAnchor.getUUID();
        for (BaseCombatEntity entity : activeEntities) {
            entity.setFormationCenterAnchorId(centerAnchorId);
            entity.setFormationCenter(logicalCenter);
            entity.setQueuedFormationCenter(logicalCenter);
        }

        // 创建临时阵型状态用于移动
        UUID movementFormationId = createNewFormation(orderedEntities, false, false);
        FormationStatus status = getFormationStatus(movementFormationId);
        if (status != null) {
            status.setDebugSource("draggedFormation");
            status.setHoldAfterArrival(true);
            status.setCenterAnchorEntityId(centerAnchorId);
            status.setFormDirection(layout.forward());
            // A form distance of 0 and identical stage centers give a single-stage move that goes
            // straight to the slots.
            status.setFormDistance(0.0);
            status.setStageCenters(center, center);
            // 持久化中心目标
            status.setPersistentFormationCenterTarget(logicalCenter);
        }

        // ========= 发布移动目标 =========
        moveEntitiesToFormation(orderedEntities, positions, 1, movementFormationId, "dragged");

        // Queue mode is cleared and the arrival distance reset after dispatch, for every ordered
        // member.
        for (BaseCombatEntity entity : orderedEntities) {
            entity.setQueueMode(false);
            entity.resetArrivalDistance();
        }

        lastPos = center;
    }

    public static void createDraggedFormation(List<BaseCombatEntity> entities, BlockPos start, BlockPos end) {
        // A spacing multiplier of 1 is the default spacing.
        createDraggedFormation(entities, start, end, 1);
    }

    public static void createDraggedCombinedFormation(List<BaseCombatEntity> entities, BlockPos start, BlockPos end, float sourceFacingYaw) {
        // A NaN or infinite source yaw rejects the whole command.
        if (entities == null || entities.isEmpty() || start == null || end == null || !Float.isFinite(sourceFacingYaw)) {
            return;
        }

        List<BaseCombatEntity> activeEntities = sanitizeActiveEntities(entities);
        if (activeEntities.isEmpty()) {
            return;
        }
        logCombinedFormationDebugSnapshot(
                "server_drag_combined_before packetSourceYaw=" + sourceFacingYaw + " start=" + start + " end=" + end,
                activeEntities
        );

        // When any member is already combined, the server recomputes the source yaw from the
        // entities' preserved facing and ignores the packet's yaw. Otherwise the packet's yaw is
        // used.
        float authoritativeSourceFacingYaw = activeEntities.stream().anyMatch(BaseCombatEntity::hasCombinedFormation)
                ? DraggedFormationLayout.resolvePreservedSourceFacingYaw(activeEntities)
                : sourceFacingYaw;
        // Only a real difference is logged. A packet yaw of 359.9 against an authoritative yaw of
        // -0.1 wraps to a delta of 0 and is not logged.
        if (HywLogger.ENABLE_COMBINED_FORMATION_DEBUG
                && Math.abs(Mth.wrapDegrees(authoritativeSourceFacingYaw - sourceFacingYaw)) > 0.001f) {
            HywLogger.combinedFormationInfo(HywLogger.LOGGER,
                    "CombinedFormationDebug | event=server_drag_source_yaw_corrected packetYaw={} authoritativeYaw={} delta={}",
                    sourceFacingYaw,
                    authoritativeSourceFacingYaw,
                    Mth.wrapDegrees(authoritativeSourceFacingYaw - sourceFacingYaw));
        }

        // Unlike the plain drag, this layout keeps the entities' current relative offsets, rotated
        // from the source facing onto the drag segment.
        DraggedFormationLayout.Layout layout =
                DraggedFormationLayout.createPreservingRelativePositions(
                        activeEntities, Vec3.atCenterOf(start), Vec3.atCenterOf(end), authoritativeSourceFacingYaw);
        if (layout.isEmpty()) {
            return;
        }
        logCombinedFormationDebugLayout(
                "server_drag_combined_layout sourceYaw=" + authoritativeSourceFacingYaw,
                activeEntities,
                layout
        );

        // Positions come back in slot order, and the loop below pairs slot i with resolved
        // position i.
        List<BlockPos> resolvedPositions = resolveDraggedLayoutPositions(
                layout,
                activeEntities,
                activeEntities.get(0).level(),
                start.getY()
        );
        if (resolvedPositions.size() != layout.slots().size()) {
            return;
        }

        Map<UUID, BlockPos> targetPositions = new HashMap<>();
        for (int i = 0; i < layout.slots().size(); i++) {
            targetPositions.put(layout.slots().get(i).entityId(), resolvedPositions.get(i));
        }

        // Each component is keyed by its UUID and keeps its own anchor, facing and movement
        // formation, while all components share combinedFormationId.
        Map<UUID, List<BaseCombatEntity>> components = collectCombinedFormationComponents(activeEntities);
        Map<UUID, BaseCombatEntity> componentAnchors = new LinkedHashMap<>();
        Map<UUID, Float> componentTargetFacings = new LinkedHashMap<>();
        Vec3 combinedTargetWorld = layout.axisCenter();
        float combinedTargetFacingYaw = SableEntityRotationCompat.horizontalDirectionToYaw(layout.forward());
        Vec3 combinedForward = getFormationForwardDirection(combinedTargetFacingYaw);
        // Offsets are projected onto this right vector and onto forward to get lateral and depth
        // values. With forward (0,0,1), right is (1,0,0), so an anchor at center + (3,0,-2) gets a
        // lateral value of 3 and a depth of -2.
        Vec3 combinedRight = new Vec3(combinedForward.z, 0.0, -combinedForward.x);
        FormationCombatStrategy.normalizeAtGrouping(activeEntities);
        UUID combinedFormationId = UUID.randomUUID();

        for (Map.Entry<UUID, List<BaseCombatEntity>> entry : components.entrySet()) {
            List<BaseCombatEntity> component = entry.getValue();
            // The anchor must have a target. Otherwise the component's first member stands in.
            BaseCombatEntity anchor = resolveFormationCenterAnchor(component, null, false);
            if (anchor == null || !targetPositions.containsKey(anchor.getUUID())) {
                anchor = component.get(0);
            }
            BlockPos anchorTarget = targetPositions.get(anchor.getUUID());
            if (anchorTarget == null) {
                // A component whose anchor has no target is skipped, so its members get no
                // combined assignment and no move.
                continue;
            }
            // The unsnapped logical position is preferred for the offset, while the component
            // center below uses the snapped block center.
            Vec3 anchorTargetWorld = layout.logicalPosition(anchor.getUUID());
            if (anchorTargetWorld == null) {
                anchorTargetWorld = Vec3.atCenterOf(anchorTarget);
            }
            Vec3 componentOffset = anchorTargetWorld.subtract(combinedTargetWorld);
            Vec3 resolvedAnchorTargetWorld = Vec3.atCenterOf(anchorTarget);

            BaseCombatEntity componentReference = component.get(0);
            // A member that is already combined has a facing equal to combined facing plus
            // relative facing. Otherwise the current formation facing is used.
            float currentComponentFacingYaw = componentReference.hasCombinedFormation()
                    ? Mth.wrapDegrees(componentReference.getCombinedFormationLogicalFacingYaw()
                    + componentReference.getCombinedFormationRelativeFacingYaw())
                    : resolveCurrentFormationFacingYaw(component);
            // Each component keeps its facing relative to the whole formation. With a component at
            // 90, source 0 and target 180, relative is 90 and the component target is
            // wrapDegrees(270) = -90.
            float relativeFacingYaw = Mth.wrapDegrees(currentComponentFacingYaw - authoritativeSourceFacingYaw);
            float componentTargetFacingYaw = Mth.wrapDegrees(combinedTargetFacingYaw + relativeFacingYaw);
            componentAnchors.put(entry.getKey(), anchor);
            componentTargetFacings.put(entry.getKey(), componentTargetFacingYaw);

            for (BaseCombatEntity entity : component) {
                // World positions are mapped into each entity's own space, since members may stand
                // in differently rotated frames.
                Vec3 combinedLogicalCenter = mapWorldPositionToEntitySpace(entity, combinedTargetWorld);
                Vec3 componentLogicalCenter = mapWorldPositionToEntitySpace(entity, resolvedAnchorTargetWorld);
                entity.assignCombinedFormation(
                        combinedFormationId,
                        entry.getKey(),
                        componentOffset.dot(combinedRight),
                        componentOffset.dot(combinedForward),
                        relativeFacingYaw,
                        combinedLogicalCenter,
                        combinedTargetFacingYaw
                );
                Vec3 entityLogicalTarget = layout.logicalPosition(entity.getUUID());
                BlockPos entityTarget = targetPositions.get(entity.getUUID());
                // Without a logical layout position, the block-center target is used instead.
                if (entityLogicalTarget == null && entityTarget != null) {
                    entityLogicalTarget = Vec3.atCenterOf(entityTarget);
                }
                if (entityLogicalTarget != null) {
                    entity.setCombinedFormationLogicalSlot(entityLogicalTarget, combinedTargetWorld, combinedTargetFacingYaw);
                }
                entity.setFormationCenterAnchorId(anchor.getUUID());
                entity.setFormationCenter(componentLogicalCenter);
                entity.setQueuedFormationCenter(componentLogicalCenter);
            }
        }
        // This runs only after every component has been assigned, so the remembered state includes
        // all combined fields.
        FormationCombatStrategy.rememberFormation(activeEntities);

        // A second pass issues one movement formation per component, using the anchors and facings
        // recorded above.
        for (Map.Entry<UUID, List<BaseCombatEntity>> entry : components.entrySet()) {
            BaseCombatEntity anchor = componentAnchors.get(entry.getKey());
            Float componentFacingYaw = componentTargetFacings.get(entry.getKey());
            if (anchor == null || componentFacingYaw == null) {
                continue;
            }
            BlockPos anchorTarget = targetPositions.get(anchor.getUUID());
            List<BaseCombatEntity> orderedEntities = new ArrayList<>(entry.getValue());
            orderedEntities.sort(DraggedFormationLayout::compareEntities);
            List<BlockPos> componentPositions = orderedEntities.stream()
                    .map(entity -> targetPositions.get(entity.getUUID()))
                    .toList();
            // A component is dispatched only if every member has a target.
            if (componentPositions.stream().anyMatch(Objects::isNull)) {
                continue;
            }

            UUID movementFormationId = createNewFormation(orderedEntities, false, false);
            FormationStatus status = getFormationStatus(movementFormationId);
            if (status != null) {
                status.setDebugSource("draggedCombinedFormation");
                // 槽位已按布局分配，不向中心锚点对齐
                status.setAlignSlotsToCenterAnchor(false);
                status.setHoldAfterArrival(true);
                status.setCenterAnchorEntityId(anchor.getUUID());
                status.setFormDirection(getFormationForwardDirection(componentFacingYaw));
                status.setFormDistance(0.0);
                status.setStageCenters(anchorTarget, anchorTarget);
                status.setPersistentFormationCenterTarget(Vec3.atCenterOf(anchorTarget));
            }

            // A mutable copy is passed because toList() returns an unmodifiable list.
            moveEntitiesToFormation(
                    orderedEntities,
                    new ArrayList<>(componentPositions),
                    1,
                    movementFormationId,
                    "dragged");
            for (BaseCombatEntity entity : orderedEntities) {
                entity.setQueueMode(false);
                entity.resetArrivalDistance();
            }
        }

        lastPos = BlockPos.containing(combinedTargetWorld);
        logCombinedFormationDebugSnapshot(
                "server_drag_combined_dispatched targetYaw=" + combinedTargetFacingYaw,
                activeEntities
        );
    }

    public static void adjustFormationSpacing(List<BaseCombatEntity> entities, int spacingMultiplier) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // The multiplier is sanitized once and then applied to every active member.
        int sanitizedMultiplier = DraggedFormationLayout.sanitizeSpacingMultiplier(spacingMultiplier);
        // Only live members whose formation type is active take part. Puppets are not filtered
        // here.
        List<BaseCombatEntity> activeEntities = entities.stream()
                .filter(Objects::nonNull)
                .filter(LivingEntity::isAlive)
                .filter(entity -> FormationTypes.isActive(entity.getFormationType()))
                .toList();
        if (activeEntities.isEmpty()) {
            return;
        }

        for (BaseCombatEntity entity : activeEntities) {
            int previousMultiplier = entity.getFormationSpacingMultiplier();
            if ("dragged".equals(entity.getFormationType()) && previousMultiplier != sanitizedMultiplier) {
                // Frontage scales in proportion to the new multiplier. A frontage of 12 going from
                // multiplier 1 to 2 becomes 12 * 2 / 1 = 24, computed in float.
                float scaledFrontage = entity.getDraggedFormationFrontage() * sanitizedMultiplier / previousMultiplier;
                entity.setDraggedFormationFrontage(scaledFrontage);
            }
            entity.setFormationSpacingMultiplier(sanitizedMultiplier);
        }

        // The first member decides both the formation type and whether the combined path is taken.
        String formationType = FormationTypes.sanitizeNonNone(activeEntities.get(0).getFormationType());
        BaseCombatEntity reference = activeEntities.get(0);
        // A combined component re-forms at its own facing around its anchor's logical center. The
        // logical slots are then refreshed against the whole combined center and its facing, so
        // the combined layout stays consistent.
        if (reference.hasCombinedFormation()) {
            float combinedFacingYaw = reference.getCombinedFormationLogicalFacingYaw();
            float componentFacingYaw = Mth.wrapDegrees(combinedFacingYaw + reference.getCombinedFormationRelativeFacingYaw());
            Vec3 worldCenter = getCombinedComponentWorldCenterForSpacing(activeEntities, reference);
            UUID movementFormationId = formAtWorldCenter(
                    activeEntities,
                    formationType,
                    componentFacingYaw,
                    worldCenter,
                    null,
                    false,
                    "adjustFormationSpacing");
            Vec3 combinedCenterWorld = getCombinedFormationWorldCenterForCommand(activeEntities, false);
            updateCombinedFormationLogicalSlots(
                    getFormationStatus(movementFormationId),
                    activeEntities,
                    combinedCenterWorld,
                    combinedFacingYaw);
            return;
        }

        // A regular formation re-forms in place at its current center and facing.
        Vec3 worldCenter = getFormationWorldCenterForCommand(activeEntities, false, false);
        float facingYaw = resolveCurrentFormationFacingYaw(activeEntities);
        formAtWorldCenter(activeEntities, formationType, facingYaw, worldCenter, null, false, "adjustFormationSpacing");
    }

    private static Vec3 getCombinedComponentWorldCenterForSpacing(List<BaseCombatEntity> entities, BaseCombatEntity reference) {
        BaseCombatEntity centerAnchor = resolveFormationCenterAnchor(entities, null, false);
        if (centerAnchor == null) {
            centerAnchor = reference;
        }
        // The result takes the anchor's logical X and Z with its actual Y, so a re-form does not
        // lift or sink the component. Without a logical position, the actual position is used
        // unchanged.
        Vec3 actualWorld = SableEntityRotationCompat.getEntityWorldPosition(centerAnchor);
        Vec3 logicalWorld = centerAnchor.getCombinedFormationLogicalWorldPosition();
        return logicalWorld == null ? actualWorld : new Vec3(logicalWorld.x, actualWorld.y, logicalWorld.z);
    }

    private static float resolveCurrentFormationFacingYaw(List<BaseCombatEntity> entities) {
        // The order is: the active status's horizontal form direction, then the anchor's idle
        // facing, then its body yaw. A zero-length direction is skipped, and the result is 0 when
        // no anchor exists.
        FormationStatus status = findActiveFormationStatus(entities);
        if (status != null && status.getFormDirection() != null
                && status.getFormDirection().horizontalDistanceSqr() > 1.0E-6) {
            return SableEntityRotationCompat.horizontalDirectionToYaw(status.getFormDirection());
        }

        BaseCombatEntity reference = resolveFormationCenterAnchor(entities, null, false);
        if (reference == null) {
            return 0.0f;
        }
        return reference.hasIdleFacingDirection() ? reference.getIdleFacingYaw() : reference.getYRot();
    }

    /** 阵型移动，仅对常规阵型成员生效。 */
    public static void formMove(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode, String formationType) {
        // Only regular formation members go on to the full overload, with both trailing arguments
        // null.
        entities = regularFormationMembers(entities);
        formMove(entities, targetPos, priority, queueMode, formationType, null, null);
    }
}
