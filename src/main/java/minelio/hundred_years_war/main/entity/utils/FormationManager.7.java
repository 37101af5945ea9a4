/*
 * Places combat entities into formation slots and sends them there. moveEntitiesToFormation copies
 * and sorts the entity list. It may shift every slot so the status's center anchor lands on the
 * stage-one center, then lets assignFormationSlots permute entities to cut horizontal travel
 * within groups of like entities, and issues one move per entity–slot pair before the status
 * measures first-stage distances. The surface helpers pick a standable Y for a column, either by
 * block-face checks through FormationSurfaceContext, which can hold results to the reference
 * entity's sub-level, or by collision-box tests for dragged layouts. The log methods do work only
 * when their debug flags are on.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class FormationManager {

    /**
     * Bundles what a ground check needs: the level to read blocks from and, optionally, a
     * reference entity whose sub-level bounds the accepted positions.
     */
    private static class FormationSurfaceContext {
        private static final int SUBLEVEL_FALLBACK_STEPS = 12;

        private final Level level;
        private final BaseCombatEntity referenceEntity;
        private final BlockPos center;
        private final boolean constrainToReferenceSubLevel;

        private FormationSurfaceContext(Level level, BaseCombatEntity referenceEntity, BlockPos center) {
            this.level = level;
            this.referenceEntity = referenceEntity;
            this.center = center;
            // Worked out once, at construction, so every later position test reuses the same
            // answer instead of querying the entity again.
            this.constrainToReferenceSubLevel = SableEntityRotationCompat.isInSableSubLevel(referenceEntity);
        }

        /**
         * Returns true for every position when the reference entity is not in a sub-level.
         * Otherwise it accepts only positions whose block center shares that entity's coordinate
         * space, so ground found in another space is rejected.
         */
        private boolean isInReferenceSubLevel(BlockPos pos) {
            return !constrainToReferenceSubLevel
                    || SableEntityRotationCompat.isInSameCoordinateSpace(referenceEntity, Vec3.atCenterOf(pos));
        }

    }

    /**
     * Scans one column for the nearest suitable spot within maxOffset blocks. Upward offsets,
     * including the start block itself, are all tried before any downward one, so a match above
     * wins even when a closer one lies below. With maxOffset 0 only pos itself is tested.
     */
    private static BlockPos adjustYCoordinate(BlockPos pos, FormationSurfaceContext surfaceContext, int maxOffset) {
        // 先尝试向上找
        for (int dy = 0; dy <= maxOffset; dy++) {
            BlockPos newPos = pos.above(dy);
            if (isGroundSuitable(newPos, surfaceContext)) {
                return newPos;
            }
        }
        // 再尝试向下找
        for (int dy = 1; dy <= maxOffset; dy++) {
            BlockPos newPos = pos.below(dy);
            if (isGroundSuitable(newPos, surfaceContext)) {
                return newPos;
            }
        }
        return pos; // 如果找不到合适的高度，返回原始位置
    }

    /**
     * Builds one surface position per layout slot, in slot order, so the result lines up index for
     * index with layout.slots(). Each slot's X and Z come from the layout, and baseY is the
     * starting height for the vertical search.
     */
    private static List<BlockPos> resolveDraggedLayoutPositions(DraggedFormationLayout.Layout layout,
                                                                List<BaseCombatEntity> entities,
                                                                Level level,
                                                                int baseY) {
        if (layout == null || layout.isEmpty()) {
            return Collections.emptyList();
        }
        // Indexes entities by UUID so each slot can find its own entity; null entries are skipped.
        // A slot whose entity is absent gets a null entity and falls back to the plain box search.
        Map<UUID, BaseCombatEntity> entitiesById = new HashMap<>();
        for (BaseCombatEntity entity : entities) {
            if (entity != null) {
                entitiesById.put(entity.getUUID(), entity);
            }
        }
        List<BlockPos> positions = new ArrayList<>(layout.slots().size());
        for (DraggedFormationLayout.Slot slot : layout.slots()) {
            BaseCombatEntity entity = entitiesById.get(slot.entityId());
            BlockPos raw = BlockPos.containing(slot.x(), baseY, slot.z());
            positions.add(findDraggedFormationSurface(level, entity, slot, raw));
        }
        return positions;
    }

    /**
     * Ship-navigated entities delegate to their navigation's command-target resolution. Otherwise
     * the search alternates outward from raw: 0, +1, -1, +2, -2 and so on up to ±10. The first
     * collision-box fit wins, and raw is returned unchanged if nothing fits or there is no level.
     */
    private static BlockPos findDraggedFormationSurface(Level level,
                                                        BaseCombatEntity entity,
                                                        DraggedFormationLayout.Slot slot,
                                                        BlockPos raw) {
        if (entity != null && entity.getNavigation() instanceof SurfaceShipNavigation navigation) {
            return navigation.resolveCommandTarget(raw);
        }
        if (level == null) {
            return raw;
        }
        for (int offset = 0; offset <= 10; offset++) {
            BlockPos above = raw.above(offset);
            if (isDraggedFormationPositionSafe(level, entity, slot, above)) {
                return above;
            }
            // Offset 0 has no separate below position, so only the above test runs for it and the
            // start block is not checked twice.
            if (offset > 0) {
                BlockPos below = raw.below(offset);
                if (isDraggedFormationPositionSafe(level, entity, slot, below)) {
                    return below;
                }
            }
        }
        return raw;
    }

    /**
     * Builds a box the size of the slot, centered on the block column and resting on the block's
     * bottom face. For width 0.6 the half width is 0.3, so the box spans x+0.2 to x+0.8. Width and
     * height are floored at 0.1 so a zero-sized slot still gets a testable box.
     */
    private static boolean isDraggedFormationPositionSafe(Level level,
                                                          BaseCombatEntity entity,
                                                          DraggedFormationLayout.Slot slot,
                                                          BlockPos position) {
        double centerX = position.getX() + 0.5D;
        double centerZ = position.getZ() + 0.5D;
        double halfWidth = Math.max(0.1D, slot.width() / 2.0D);
        AABB box = new AABB(
                centerX - halfWidth, position.getY(), centerZ - halfWidth,
                centerX + halfWidth, position.getY() + Math.max(0.1D, slot.height()), centerZ + halfWidth
        );
        // A riding entity is tested with its vehicle as the collision entity, since the vehicle is
        // what occupies the ground. Otherwise the entity itself is used, which may be null.
        Entity collisionEntity = entity == null || entity.getVehicle() == null ? entity : entity.getVehicle();
        // A position fits when the box itself is free of blocks but the same box lowered by 0.2
        // hits one. That means there is open space with something solid just underneath to stand
        // on.
        return !hasDraggedFormationBlockCollision(level, collisionEntity, box)
                && hasDraggedFormationBlockCollision(level, collisionEntity, box.move(0.0D, -0.2D, 0.0D));
    }

    /**
     * Reports whether any non-empty block collision shape overlaps the box, stopping at the first
     * hit.
     */
    private static boolean hasDraggedFormationBlockCollision(Level level, Entity entity, AABB box) {
        for (VoxelShape shape : level.getBlockCollisions(entity, box)) {
            if (!shape.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    // 检查位置是否合适，水不合适
    public static boolean isGroundSuitable(BlockPos pos, Level level) {
        // Wraps the level in a context centered on pos with no reference entity, so callers
        // outside this class can run the same block checks.
        return isGroundSuitable(pos, new FormationSurfaceContext(level, null, pos));
    }

    private static boolean isGroundSuitable(BlockPos pos, FormationSurfaceContext surfaceContext) {
        // Null inputs, or a position outside the reference entity's sub-level, count as unsuitable
        // rather than throwing.
        if (pos == null || surfaceContext == null || surfaceContext.level == null || !surfaceContext.isInReferenceSubLevel(pos)) {
            return false;
        }

        // pos is the block the entity's feet occupy; the block under it is the one that must carry
        // the entity.
        BlockState blockAbove = surfaceContext.level.getBlockState(pos);
        BlockState blockBelow = surfaceContext.level.getBlockState(pos.below());

        // 检查上方是否为空气或可穿过的方块（特别处理雪地）
        boolean canPassThroughAbove = blockAbove.isAir() || canPassThroughBlock(blockAbove);

        // 检查下方是否为可站立的固体方块
        boolean canStandOn = blockBelow.isFaceSturdy(surfaceContext.level, pos.below(), Direction.UP);

        // Both conditions must hold. For example, an air block over stone passes, while air over
        // water fails because water has no sturdy upward face.
        return canPassThroughAbove && canStandOn;
    }

    // 是否可以穿过
    private static boolean canPassThroughBlock(BlockState blockState) {
        // 可穿过的方块：雪（但不包括雪块）
        return blockState.getBlock().toString().contains("snow") && !blockState.isSolid();
    }

    /**
     * Rotates pos about center in the horizontal plane by yaw degrees and keeps the center's Y.
     * For yaw 90 and an offset of (2, 0), cos is 0 and sin is 1, so the new offset is (0, 2).
     * Results are rounded to whole blocks, so repeated rotations can drift by a block.
     */
    private static BlockPos rotatePosition(BlockPos center, BlockPos pos, float yaw) {
        double radians = Math.toRadians(yaw);
        int x = pos.getX() - center.getX();
        int z = pos.getZ() - center.getZ();
        int rotatedX = (int)Math.round(x * Math.cos(radians) - z * Math.sin(radians));
        int rotatedZ = (int)Math.round(x * Math.sin(radians) + z * Math.cos(radians));
        return center.offset(rotatedX, 0, rotatedZ);
    }

    // 移动
    public static void moveEntitiesToFormation(List<BaseCombatEntity> entities, List<BlockPos> positions,
            int priority, UUID formationUUID, String formationType) {
        // Entities and slots are paired by index, so a size mismatch would leave someone without a
        // slot; the whole move is skipped instead.
        if (entities.size() != positions.size()) {
            return;
        }
        boolean ignoreCombatEntities = shouldIgnoreCombatEntitiesForPriority(priority);
        // The speed computed over all entities, with combat entities not ignored, is handed to the
        // second computation, which applies the priority-dependent setting.
        double rigidMinSpeed = calculateFormationMinSpeed(entities, ignoreCombatEntities,
                calculateFormationMinSpeed(entities, false, 0.01));
        // Copied so that the sorting and slot reassignment below reorder only this local list, not
        // the caller's.
        entities = new ArrayList<>(entities);
        String sanitizedFormationType = FormationTypes.sanitizeNonNone(formationType);
        sortEntitiesForFormationAssignment(entities, sanitizedFormationType);
        FormationStatus status = getFormationStatus(formationUUID);
        int navyCenterAnchorIndex = -1;
        // Slots are shifted before slot assignment so that distances are measured to the positions
        // the entities will actually be sent to.
        if (status != null && status.shouldAlignSlotsToCenterAnchor()) {
            positions = alignPositionsToCenterAnchor(entities, positions, status);
            // The anchor's index is noted before reassignment. The slot at that index stays the
            // anchor slot even if a different entity ends up there.
            for (int i = 0; i < entities.size(); i++) {
                if (entities.get(i).getUUID().equals(status.getCenterAnchorEntityId())) {
                    navyCenterAnchorIndex = i;
                    break;
                }
            }
        }
        boolean reassignedSlots = assignFormationSlots(entities, positions, sanitizedFormationType,
                status != null && status.allowSlotReassignment);
        if (status != null) {
            status.allowSlotReassignment = false;
        }
        // After a permutation, the entity now occupying the anchor slot becomes the new center
        // anchor, and every member is told so that they share one anchor id.
        if (reassignedSlots && navyCenterAnchorIndex >= 0) {
            UUID closestAnchorId = entities.get(navyCenterAnchorIndex).getUUID();
            status.setCenterAnchorEntityId(closestAnchorId);
            for (BaseCombatEntity entity : entities) {
                entity.setFormationCenterAnchorId(closestAnchorId);
            }
        }
        // Positions keep their order, while entities may have been permuted, so index i pairs each
        // entity with its assigned slot.
        for (int i = 0; i < entities.size(); i++) {
            logFormMoveSlot(formationUUID, entities.get(i), positions.get(i), priority, sanitizedFormationType);
            formMoveEntity(entities.get(i), positions.get(i), priority, formationUUID, rigidMinSpeed);
        }
        // 开始形成检查（评估阵型行进距离）
        if (status != null) {
            for (BaseCombatEntity entity : entities) {
            // Queue-mode entities are left out of the first-stage distance evaluation.
            if (entity != null && !entity.getQueueMode()) {
                status.evaluateFirstStageDistance(entity);
            }
            }
        }
    }

    /**
     * Moves the whole slot pattern rigidly so the anchor entity's slot lands on the stage-one
     * center's X and Z. For an anchor slot at (10, 64, 5) and a center at (12, 70, 5), every slot
     * gets x+2; Y is never touched. Any missing piece or an anchor not in the list returns the
     * positions unchanged.
     */
    private static List<BlockPos> alignPositionsToCenterAnchor(List<BaseCombatEntity> entities,
                                                              List<BlockPos> positions,
                                                              FormationStatus status) {
        if (entities == null || positions == null || entities.size() != positions.size() || status == null) {
            return positions;
        }
        UUID anchorId = status.resolveCenterAnchorEntityId(entities);
        if (anchorId == null) {
            return positions;
        }
        int anchorIndex = -1;
        for (int i = 0; i < entities.size(); i++) {
            BaseCombatEntity entity = entities.get(i);
            if (entity != null && anchorId.equals(entity.getUUID())) {
                anchorIndex = i;
                break;
            }
        }
        if (anchorIndex < 0) {
            return positions;
        }
        BlockPos anchorSlot = positions.get(anchorIndex);
        BlockPos desiredAnchorSlot = status.getStageOneCenter();
        int offsetX = desiredAnchorSlot.getX() - anchorSlot.getX();
        int offsetZ = desiredAnchorSlot.getZ() - anchorSlot.getZ();
        // No shift is needed, so the original list is returned as is rather than a copy.
        if (offsetX == 0 && offsetZ == 0) {
            return positions;
        }
        List<BlockPos> aligned = new ArrayList<>(positions.size());
        for (BlockPos position : positions) {
            aligned.add(position.offset(offsetX, 0, offsetZ));
        }
        return aligned;
    }

    /**
     * Dragged formations use the layout's own ordering. All others sort by actual spacing, then
     * role priority, then stored slot order, then UUID. The UUID tiebreak makes the order the same
     * on every call for the same set of entities.
     */
    private static void sortEntitiesForFormationAssignment(List<BaseCombatEntity> entities, String formationType) {
        if (entities == null) {
            return;
        }
        String sanitizedFormationType = FormationTypes.sanitizeNonNone(formationType);
        if ("dragged".equals(sanitizedFormationType)) {
            entities.sort(DraggedFormationLayout::compareEntities);
            return;
        }
        entities.sort((e1, e2) -> {
            int spacingCompare = Integer.compare(
                    getActualFormationSpacing(e1, sanitizedFormationType),
                    getActualFormationSpacing(e2, sanitizedFormationType)
            );
            if (spacingCompare != 0) {
                return spacingCompare;
            }

            int roleCompare = Integer.compare(getFormationRolePriority(e1), getFormationRolePriority(e2));
            if (roleCompare != 0) {
                return roleCompare;
            }

            // A negative slot order means never assigned. It is treated as Integer.MAX_VALUE so
            // those entities sort after ones that already hold a slot.
            int orderCompare = Integer.compare(
                    e1.getFormationSlotOrder() < 0 ? Integer.MAX_VALUE : e1.getFormationSlotOrder(),
                    e2.getFormationSlotOrder() < 0 ? Integer.MAX_VALUE : e2.getFormationSlotOrder()
            );
            if (orderCompare != 0) {
                return orderCompare;
            }

            return e1.getUUID().compareTo(e2.getUUID());
        });
    }

    /**
     * Runs the assignment with reassignment disallowed, so it only acts on a group where no entity
     * holds a slot yet.
     */
    private static boolean assignInitialFormationSlots(List<BaseCombatEntity> entities,
                                                      List<BlockPos> positions,
                                                      String formationType) {
        return assignFormationSlots(entities, positions, formationType, false);
    }

    /**
     * Permutes entities within groups so the total horizontal distance to their slots is smallest,
     * then writes the result back into entities and records each entity's slot order. It returns
     * false, leaving everything untouched, when the list is empty, sizes differ, any entity has a
     * combined formation, any coordinate is not finite, or slots exist and the gain is too small.
     * When no entity holds a slot, the computed permutation is always applied.
     */
    private static boolean assignFormationSlots(List<BaseCombatEntity> entities,
                                                      List<BlockPos> positions,
                                                      String formationType,
                                                      boolean allowReassignment) {
        boolean hasBeenAssigned = entities.stream()
                .anyMatch(entity -> entity.getFormationSlotOrder() >= 0);
        if (entities.isEmpty()
                || entities.size() != positions.size()
                || entities.stream().anyMatch(BaseCombatEntity::hasCombinedFormation)
                || (hasBeenAssigned && !allowReassignment)) {
            return false;
        }

        List<Vec3> sourcePositions = new ArrayList<>(entities.size());
        List<Vec3> targetPositions = new ArrayList<>(entities.size());
        Map<Object, List<Integer>> assignmentGroups = new LinkedHashMap<>();
        boolean dragged = "dragged".equals(formationType);
        for (int index = 0; index < entities.size(); index++) {
            BaseCombatEntity entity = entities.get(index);
            // Distances run from each entity's world-space pathing position to the slot projected
            // into world space. For ship navigation the slot is first turned into the navigation's
            // command target instead of the block center.
            Vec3 source = SableEntityRotationCompat.getEntityWorldPosition(entity.getPathingPositionTarget());
            Vec3 target = SableEntityRotationCompat.projectCommandPositionToWorld(
                    entity.level(),
                    entity.getNavigation() instanceof SurfaceShipNavigation navigation
                            ? navigation.commandTargetPosition(positions.get(index))
                            : Vec3.atCenterOf(positions.get(index))
            );
            if (!Double.isFinite(source.x)
                    || !Double.isFinite(source.z)
                    || !Double.isFinite(target.x)
                    || !Double.isFinite(target.z)) {
                return false;
            }
            sourcePositions.add(source);
            targetPositions.add(target);
            // Only entities with an equal group key may swap slots, so spacing, role and naval
            // profile stay matched to the slot pattern. FormationAssignmentGroup is a record, so
            // equal component values give equal map keys.
            Object group = dragged
                    ? DraggedFormationLayout.assignmentGroup(entity)
                    : new FormationAssignmentGroup(
                    getActualFormationSpacing(entity, formationType),
                    getFormationRolePriority(entity),
                    NavyFormationGeometry.assignmentKey(entity));
            // LinkedHashMap keeps groups in first-seen order, so groups are processed in the
            // sorted entity order.
            assignmentGroups.computeIfAbsent(group, key -> new ArrayList<>()).add(index);
        }

        List<BaseCombatEntity> reordered = new ArrayList<>(entities);
        double currentDistance = 0.0;
        double optimalDistance = 0.0;
        for (List<Integer> indices : assignmentGroups.values()) {
            int groupSize = indices.size();
            // A one-entity group has nothing to swap; its distance is added to both totals equally
            // so the comparison stays fair.
            if (groupSize < 2) {
                Vec3 source = sourcePositions.get(indices.get(0));
                Vec3 target = targetPositions.get(indices.get(0));
                double distance = Math.hypot(source.x - target.x, source.z - target.z);
                currentDistance += distance;
                optimalDistance += distance;
                continue;
            }
            // costs[s][t] is the horizontal distance from source entity s to target slot t, both
            // local to this group.
            double[][] costs = new double[groupSize][groupSize];
            for (int sourceIndex = 0; sourceIndex < groupSize; sourceIndex++) {
                Vec3 source = sourcePositions.get(indices.get(sourceIndex));
                for (int targetIndex = 0; targetIndex < groupSize; targetIndex++) {
                    Vec3 target = targetPositions.get(indices.get(targetIndex));
                    costs[sourceIndex][targetIndex] = Math.hypot(source.x - target.x, source.z - target.z);
                }
            }
            int[] assignment = FormationSlotAssignment.assign(costs);
            for (int sourceIndex = 0; sourceIndex < groupSize; sourceIndex++) {
                int targetIndex = assignment[sourceIndex];
                // assignment[s] is read as the target slot chosen for source s, so that entity is
                // placed at the target's index in the full list.
                reordered.set(indices.get(targetIndex), entities.get(indices.get(sourceIndex)));
                // The diagonal is the cost of the current order, where each entity keeps the slot
                // at its own index; the chosen pairs give the new total.
                currentDistance += costs[sourceIndex][sourceIndex];
                optimalDistance += costs[sourceIndex][targetIndex];
            }
        }

        // An existing order is only replaced when FormationSlotAssignment judges the saving from
        // currentDistance to optimalDistance worthwhile for this many entities, which keeps
        // formations from reshuffling on small gains.
        if (hasBeenAssigned && !FormationSlotAssignment.isWorthReassigning(
                currentDistance, optimalDistance, entities.size())) {
            return false;
        }
        // Entities are written back in place and each entity's slot order is set to its new index,
        // which the sort uses on later calls.
        for (int index = 0; index < reordered.size(); index++) {
            BaseCombatEntity entity = reordered.get(index);
            entities.set(index, entity);
            entity.setFormationSlotOrder(index);
        }
        return true;
    }

    /**
     * Value key for grouping: entities with the same spacing, role priority and naval assignment
     * key land in one assignment group.
     */
    private record FormationAssignmentGroup(int spacing, int role, Object navalProfile) { }

    private static void logFormMovePlan(String source,
                                        UUID formationId,
                                        List<BaseCombatEntity> entities,
                                        BlockPos targetPos,
                                        BlockPos stageOneCenter,
                                        BlockPos firstStageTargetPos,
                                        BlockPos facingReferencePos,
                                        Vec3 formDirection,
                                        int priority,
                                        String formationType) {
        // Returns before any argument is built, so the sub-level lookups below cost nothing when
        // form-move debugging is off.
        if (!HywLogger.ENABLE_FORM_MOVE_DEBUG) {
            return;
        }
        // The first entity stands in for the whole formation when deciding whether the target and
        // stage-one center fall in a sub-level.
        BaseCombatEntity referenceEntity = entities == null || entities.isEmpty() ? null : entities.get(0);
        HywLogger.formMoveInfo(HywLogger.LOGGER,
                "FormMovePlan | source={} formation={} priority={} type={} size={} target={} targetInSable={} stageOneCenter={} stageOneInSable={} firstStageTarget={} facingReference={} formDirection={} referenceEntity={}",
                source,
                formationId,
                priority,
                formationType,
                entities == null ? 0 : entities.size(),
                targetPos,
                referenceEntity != null && targetPos != null && SableEntityRotationCompat.isInSableSubLevel(referenceEntity.level(), targetPos),
                stageOneCenter,
                referenceEntity != null && stageOneCenter != null && SableEntityRotationCompat.isInSableSubLevel(referenceEntity.level(), stageOneCenter),
                firstStageTargetPos,
                facingReferencePos,
                formDirection,
                referenceEntity == null ? null : referenceEntity.getUUID());
    }

    /**
     * Logs the world-space stage-one plan along with how many entities sit in the plain world
     * versus in a sub-level. A non-null coordinate space is reported as the stage-one target being
     * in a sub-level.
     */
    private static void logFormMoveStageOneWorldPlan(String source,
                                                     UUID formationId,
                                                     List<BaseCombatEntity> entities,
                                                     Vec3 facingReferenceWorld,
                                                     Vec3 firstStageTargetWorld,
                                                     Vec3 stageOneWorldCenter,
                                                     Object stageOneCoordinateSpace) {
        if (!HywLogger.ENABLE_FORM_MOVE_DEBUG) {
            return;
        }
        int worldEntityCount = 0;
        int sableEntityCount = 0;
        List<UUID> worldEntityIds = new ArrayList<>();
        List<UUID> sableEntityIds = new ArrayList<>();
        if (entities != null) {
            // Null entities are skipped, so the two counts can add up to less than the list size.
            for (BaseCombatEntity entity : entities) {
                if (entity == null) {
                    continue;
                }
                if (SableEntityRotationCompat.isInSableSubLevel(entity)) {
                    sableEntityCount++;
                    sableEntityIds.add(entity.getUUID());
                } else {
                    worldEntityCount++;
                    worldEntityIds.add(entity.getUUID());
                }
            }
        }
        HywLogger.formMoveInfo(HywLogger.LOGGER,
                "FormMoveStageOneWorldPlan | source={} formation={} facingReferenceWorld={} firstStageTargetWorld={} stageOneWorldCenter={} stageOneTargetSpaceInSable={} worldCount={} sableCount={} worldEntities={} sableEntities={}",
                source,
                formationId,
                facingReferenceWorld,
                firstStageTargetWorld,
                stageOneWorldCenter,
                stageOneCoordinateSpace != null,
                worldEntityCount,
                sableEntityCount,
                worldEntityIds,
                sableEntityIds);
    }

    /**
     * 记录 setFacing 阵型保持的调试信息：实体与槽位分别在世界和 Sable 子层级中的数量。
     */
    private static void logSetFacingFormationPlan(String source,
                                                  UUID formationId,
                                                  List<BaseCombatEntity> entities,
                                                  BlockPos centerPos,
                                                  List<BlockPos> positions,
                                                  String formationType,
                                                  float facingYaw,
                                                  Vec3 worldFacing,
                                                  boolean queueMode) {
        // Both the set-facing flag and the source filter must pass; other callers log nothing
        // here.
        if (!HywLogger.ENABLE_SET_FACING_FORMATION_DEBUG || !isSetFacingDebugSource(source)) {
            return;
        }

        BaseCombatEntity referenceEntity = entities == null || entities.isEmpty() ? null : entities.get(0);
        int entityWorldCount = 0;
        int entitySableCount = 0;
        int slotWorldCount = 0;
        int slotSableCount = 0;
        List<UUID> worldEntities = new ArrayList<>();
        List<UUID> sableEntities = new ArrayList<>();
        if (entities != null) {
            for (BaseCombatEntity entity : entities) {
                if (entity == null) {
                    continue;
                }
                if (SableEntityRotationCompat.isInSableSubLevel(entity)) {
                    entitySableCount++;
                    sableEntities.add(entity.getUUID());
                } else {
                    entityWorldCount++;
                    worldEntities.add(entity.getUUID());
                }
            }
        }
        // Slots are classified using the first entity's level. A null slot falls into the world
        // count.
        if (positions != null && referenceEntity != null) {
            for (BlockPos position : positions) {
                if (position != null && SableEntityRotationCompat.isInSableSubLevel(referenceEntity.level(), position)) {
                    slotSableCount++;
                } else {
                    slotWorldCount++;
                }
            }
        }

        // The center is logged both as stored and projected to world space, and the reference
        // entity both by its long-distance pathing position and its world position, so that
        // mismatched coordinate spaces can be spotted.
        HywLogger.setFacingFormationInfo(HywLogger.LOGGER,
                "SetFacingFormationPlan | source={} formation={} type={} size={} queueMode={} center={} centerInSable={} centerWorld={} facingYaw={} worldFacing={} slotWorldCount={} slotSableCount={} entityWorldCount={} entitySableCount={} worldEntities={} sableEntities={} referenceEntity={} referenceLogical={} referenceWorld={}",
                source,
                formationId,
                formationType,
                entities == null ? 0 : entities.size(),
                queueMode,
                centerPos,
                referenceEntity != null && centerPos != null && SableEntityRotationCompat.isInSableSubLevel(referenceEntity.level(), centerPos),
                referenceEntity != null && centerPos != null
                        ? SableEntityRotationCompat.projectCommandPositionToWorld(referenceEntity.level(), Vec3.atCenterOf(centerPos))
                        : null,
                facingYaw,
                worldFacing,
                slotWorldCount,
                slotSableCount,
                entityWorldCount,
                entitySableCount,
                worldEntities,
                sableEntities,
                referenceEntity == null ? null : referenceEntity.getUUID(),
                referenceEntity == null ? null : SableEntityRotationCompat.getLongDistancePathingPosition(referenceEntity),
                referenceEntity == null ? null : SableEntityRotationCompat.getEntityWorldPosition(referenceEntity));
    }

}
