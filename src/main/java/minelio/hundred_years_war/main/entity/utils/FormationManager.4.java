/*
 * Plans and issues formation moves for groups of combat entities. Each public command filters the
 * group and computes a world-space center and facing. It then creates a new formation id, fills
 * that formation's FormationStatus with direction, distance and stage centers, builds one slot
 * position per entity and passes the list to moveEntitiesToFormation. formMove and
 * commandStaffFormMove march toward a target from a first-stage center half a block ahead of the
 * group, while the formAt and faceFormation commands all go through formAtWorldCenter, whose
 * behaviour is chosen by a debug-source string. The static fields lastPos and
 * lastSetFacingWorldCenter are shared by all calls and overwritten by the commands that set them.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * Holds no instance state, so every caller shares the two static fields below and each command
 * overwrites them.
 */
public class FormationManager {
    /**
     * 最后一次编队的位置
     */
    private static BlockPos lastPos;
    /**
     * Written only by the setFacing paths of formAtWorldCenter, which set it to the world center
     * they formed around.
     */
    private static Vec3 lastSetFacingWorldCenter;

    /**
     * Returned by findPlannedFormationCenter: the entity chosen as center anchor, its planned
     * block slot and the matching world position, kept together so the slot and the anchor's
     * coordinate space stay paired.
     */
    private record PlannedFormationCenter(BaseCombatEntity entity, BlockPos position, Vec3 worldPosition) {
    }

    /**
     * These overloads fill in null for the optional facing yaw, stage-one center and combined
     * envelope, so the full version falls back to the computed direction and center.
     */
    private static FormationStatus formMove(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode, String formationType, FormationMoveBatch movementBatch) {
        return formMove(entities, targetPos, priority, queueMode, formationType, movementBatch, null, null);
    }
    
    private static FormationStatus formMove(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode, String formationType, FormationMoveBatch movementBatch, Float explicitFacingYaw) {
        return formMove(entities, targetPos, priority, queueMode, formationType, movementBatch, explicitFacingYaw, null);
    }

    private static FormationStatus formMove(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode, String formationType, FormationMoveBatch movementBatch, Float explicitFacingYaw, Vec3 explicitStageOneWorldCenter) {
        return formMove(entities, targetPos, priority, queueMode, formationType, movementBatch, explicitFacingYaw, explicitStageOneWorldCenter, null);
    }

    private static FormationStatus formMove(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode, String formationType, FormationMoveBatch movementBatch, Float explicitFacingYaw, Vec3 explicitStageOneWorldCenter, CombinedFormationStageOneEnvelope stageOneEnvelope) {
        // An empty or null group yields no formation and a null status, so callers must handle
        // null.
        if (entities == null || entities.isEmpty()) {
            return null;
        }
        // The priority decides whether other combat entities are ignored, and the same flag is
        // used both to create the formation and to compute the group center.
        boolean ignoreCombatEntities = shouldIgnoreCombatEntitiesForPriority(priority);
        UUID formationId = createNewFormation(entities, ignoreCombatEntities, true);
        // Queue mode is turned on before the center is computed and stays on until slots are
        // issued, and the loop at the end turns it off again for every member.
        if (queueMode) for (int i = 0; i < entities.size(); i++) entities.get(i).setQueueMode(true);
        Level level = entities.get(0).level();
        Vec3 facingReferenceWorld = getFormationWorldCenterForCommand(entities, ignoreCombatEntities, queueMode);
        Vec3 firstStageTargetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(level, Vec3.atCenterOf(targetPos));
        // Unless a center is given, stage one starts half a block from the current center toward
        // the target. Example: center (0, y, 0) and target (10, y, 0) give a distance of 10, a
        // scale of 0.05 and a stage-one center of (0.5, y, 0).
        Vec3 stageOneWorldCenter = explicitStageOneWorldCenter == null ? adjustFirstStageWorldCenterTowardTarget(facingReferenceWorld, firstStageTargetWorld) : explicitStageOneWorldCenter;
        Object stageOneCoordinateSpace = null;
        BlockPos startPos = BlockPos.containing(stageOneWorldCenter);
        BlockPos firstStageTargetPos = BlockPos.containing(firstStageTargetWorld);
        BlockPos facingReferencePos = BlockPos.containing(facingReferenceWorld);
        Vec3 movementDirection = calculateDirectionVectorFromWorldPositions(facingReferenceWorld, firstStageTargetWorld);
        // An explicit yaw overrides both the slot layout yaw and the stored form direction, while
        // the distance and stage-one center still follow the real target.
        float yaw = explicitFacingYaw == null ? SableEntityRotationCompat.horizontalDirectionToYaw(movementDirection) : explicitFacingYaw;
        Vec3 formDirection = explicitFacingYaw == null ? movementDirection : getFormationForwardDirection(explicitFacingYaw);
        FormationStatus formationStatus = getFormationStatus(formationId);
        formationStatus.setCenterAnchorEntityId(getFormationCenterAnchorId(entities));
        if (stageOneEnvelope != null) {
            formationStatus.attachCombinedStageOneEnvelope(stageOneEnvelope);
        }
        if (movementBatch != null) {
            formationStatus.attachMovementBatch(movementBatch);
        }
        formationStatus.setFormDirection(formDirection);
        // Members may swap slots only when not in queue mode.
        formationStatus.allowSlotReassignment = !queueMode;
        // The second stage center is the raw command position, not its projected world point, so
        // status logic works in command coordinates.
        formationStatus.setStageCenters(startPos, targetPos);
        logFormMovePlan("formMove", formationId, entities, targetPos, startPos, firstStageTargetPos, facingReferencePos, formDirection, priority, formationType);
        logFormMoveStageOneWorldPlan("formMove", formationId, entities, facingReferenceWorld, firstStageTargetWorld, stageOneWorldCenter, stageOneCoordinateSpace);
        // The horizontal distance ignores height, so (0,64,0) to (3,70,4) gives 5.
        double formDistance = horizontalDistance(facingReferenceWorld, firstStageTargetWorld);
        formationStatus.setFormDistance(formDistance);
        formationStatus.setPersistentFormationCenterTarget(Vec3.atCenterOf(targetPos));
        // Every member gets the command position as its queued center before movement is issued.
        setQueuedFormationCenterFromCommandPosition(entities, targetPos);
        // The slots are laid out around the stage-one world center with the chosen yaw, then every
        // slot is put at the start block's Y so the ranks share one height.
        List<BlockPos> positions = flattenFormationPositionsToCenterHeight(getFormationPositionsAnchoredInWorld(stageOneWorldCenter, stageOneCoordinateSpace, formationId, entities, level, formationType, yaw), startPos.getY());
        moveEntitiesToFormation(entities, positions, priority, formationId, formationType);
        for (int i = 0; i < entities.size(); i++) {
            entities.get(i).setQueueMode(false);
            entities.get(i).resetArrivalDistance();
        }
        // Only this overload records the target in lastPos. commandStaffFormMove leaves it
        // unchanged.
        lastPos = targetPos;
        return formationStatus;
    }

    /**
     * Works like formMove with queue mode off, except that slot reassignment is always allowed, no
     * batch or envelope is attached and nothing is returned.
     */
    public static void commandStaffFormMove(BlockPos targetPos, int priority, List<BaseCombatEntity> entities, String formationType) {
        // Only regular formation members take part, and the empty check below runs after this
        // filter.
        entities = regularFormationMembers(entities);
        if (entities == null || entities.isEmpty()) {
            return;
        }

        boolean ignoreCombatEntities = shouldIgnoreCombatEntitiesForPriority(priority);
        UUID formationId = createNewFormation(entities, ignoreCombatEntities, true);
        Level level = entities.get(0).level();

        Vec3 facingReferenceWorld = getFormationWorldCenterForCommand(entities, ignoreCombatEntities, false);
        Vec3 firstStageTargetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(level, Vec3.atCenterOf(targetPos));
        // The stage-one center is likewise half a block from the current center toward the
        // projected target, or the target's x and z when they are within half a block.
        Vec3 stageOneWorldCenter = adjustFirstStageWorldCenterTowardTarget(facingReferenceWorld, firstStageTargetWorld);
        Object stageOneCoordinateSpace = null;
        BlockPos startPos = BlockPos.containing(stageOneWorldCenter);
        BlockPos firstStageTargetPos = BlockPos.containing(firstStageTargetWorld);
        BlockPos facingReferencePos = BlockPos.containing(facingReferenceWorld);
        Vec3 formDirection = calculateDirectionVectorFromWorldPositions(facingReferenceWorld, firstStageTargetWorld);
        float yaw = SableEntityRotationCompat.horizontalDirectionToYaw(formDirection);

        FormationStatus formationStatus = getFormationStatus(formationId);
        formationStatus.setCenterAnchorEntityId(getFormationCenterAnchorId(entities));
        formationStatus.setFormDirection(formDirection);
        formationStatus.allowSlotReassignment = true;
        formationStatus.setStageCenters(startPos, targetPos);

        logFormMovePlan("commandStaffFormMove", formationId, entities, targetPos, startPos, firstStageTargetPos, facingReferencePos, formDirection, priority, formationType);
        logFormMoveStageOneWorldPlan("commandStaffFormMove", formationId, entities, facingReferenceWorld, firstStageTargetWorld, stageOneWorldCenter, stageOneCoordinateSpace);

        double formDistance = horizontalDistance(facingReferenceWorld, firstStageTargetWorld);
        formationStatus.setFormDistance(formDistance);
        formationStatus.setPersistentFormationCenterTarget(Vec3.atCenterOf(targetPos));
        setQueuedFormationCenterFromCommandPosition(entities, targetPos);

        List<BlockPos> positions = flattenFormationPositionsToCenterHeight(
                getFormationPositionsAnchoredInWorld(stageOneWorldCenter, stageOneCoordinateSpace, formationId, entities, level, formationType, yaw),
                startPos.getY());
        moveEntitiesToFormation(entities, positions, priority, formationId, formationType);
        for (int i = 0; i < entities.size(); i++) {
            entities.get(i).setQueueMode(false);
            entities.get(i).resetArrivalDistance();
        }
    }

    /**
     * Re-forms the group where it stands, using the given yaw and no logical center, so the block
     * that holds the world center becomes the center.
     */
    public static void formAtCurrentCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw) {
        entities = regularFormationMembers(entities);
        if (entities == null || entities.isEmpty()) {
            return;
        }
        Vec3 worldCenter = getFormationWorldCenterForCommand(entities, false, false);
        formAtWorldCenter(entities, formationType, facingYaw, worldCenter, null, false, "formAtCurrentCenter");
    }

    public static void formAtSelectionDensityCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw) {
        entities = regularFormationMembers(entities);
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // Null, dead and repeated entities are dropped so that the density search and slot count
        // see each living member once.
        List<BaseCombatEntity> activeEntities = entities.stream()
                .filter(Objects::nonNull)
                .filter(LivingEntity::isAlive)
                .distinct()
                .toList();
        BaseCombatEntity centerAnchor = findSelectionDensityCenterEntity(activeEntities);
        // A null anchor leaves the group untouched.
        if (centerAnchor == null) {
            return;
        }

        // The anchor's world position is snapped to the center of its block so the layout starts
        // on whole-block coordinates.
        Vec3 worldCenter = Vec3.atCenterOf(BlockPos.containing(SableEntityRotationCompat.getEntityWorldPosition(centerAnchor)));
        // Old anchor, slot order and center data are cleared before replanning. formAtWorldCenter
        // then assigns a new anchor and center when it can find a planned center.
        for (BaseCombatEntity entity : activeEntities) {
            entity.setFormationCenterAnchorId(null);
            entity.setFormationSlotOrder(-1);
            entity.setFormationCenter(null);
            entity.setQueuedFormationCenter(null);
        }

        formAtWorldCenter(activeEntities, formationType, facingYaw, worldCenter, null, false, "formAtSelectionDensityCenter");
    }

    public static void formAtTargetCenter(List<BaseCombatEntity> entities, String formationType, BlockPos targetCenterPos) {
        entities = regularFormationMembers(entities);
        if (entities == null || entities.isEmpty() || targetCenterPos == null) {
            return;
        }

        Vec3 currentWorld = getFormationWorldCenterForCommand(entities, false, false);
        Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(entities.get(0).level(), Vec3.atCenterOf(targetCenterPos));
        // Facing points horizontally from the current center to the target. Height differences are
        // ignored.
        Vec3 worldDirection = new Vec3(targetWorld.x - currentWorld.x, 0.0D, targetWorld.z - currentWorld.z);
        // When the target is horizontally at the current center, no facing can be derived, so the
        // command does nothing.
        if (worldDirection.lengthSqr() < 1.0E-6D) {
            return;
        }

        float facingYaw = SableEntityRotationCompat.horizontalDirectionToYaw(worldDirection);
        setQueuedFormationCenterFromCommandPosition(entities, targetCenterPos);
        // The group forms at the target's projected world point, and the raw target block is
        // passed as the logical center and stage center.
        formAtWorldCenter(entities, formationType, facingYaw, targetWorld, targetCenterPos, false, "formAtTargetCenter");
    }

    /**
     * The yaw is taken as given, so a target on top of the group does not cancel the command as it
     * does in the other overload.
     */
    public static void formAtTargetCenter(List<BaseCombatEntity> entities, String formationType, BlockPos targetCenterPos, float facingYaw) {
        entities = regularFormationMembers(entities);
        if (entities == null || entities.isEmpty() || targetCenterPos == null) {
            return;
        }

        Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(entities.get(0).level(), Vec3.atCenterOf(targetCenterPos));
        getFormationWorldCenterForCommand(entities, false, false);
        setQueuedFormationCenterFromCommandPosition(entities, targetCenterPos);
        formAtWorldCenter(entities, formationType, facingYaw, targetWorld, targetCenterPos, false, "formAtTargetCenterYaw");
    }

    /**
     * Turns the formation in place toward a point: the center stays where the group is and only
     * the facing changes.
     */
    public static void faceFormationByTarget(List<BaseCombatEntity> entities, BlockPos facingTargetPos, boolean queueMode, String formationType) {
        entities = regularFormationMembers(entities);
        if (entities == null || entities.isEmpty() || facingTargetPos == null) {
            return;
        }
        Vec3 centerWorld = getFormationWorldCenterForCommand(entities, false, queueMode);
        Level level = entities.get(0).level();
        Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(level, Vec3.atCenterOf(facingTargetPos));
        Vec3 worldDirection = new Vec3(targetWorld.x - centerWorld.x, 0.0D, targetWorld.z - centerWorld.z);
        // A target horizontally at the center gives no usable direction, and the formation is left
        // as it is.
        if (worldDirection.lengthSqr() < 1.0E-6D) {
            return;
        }
        float facingYaw = SableEntityRotationCompat.horizontalDirectionToYaw(worldDirection);
        formAtWorldCenter(entities, formationType, facingYaw, centerWorld, null, queueMode, "setFacingTarget");
    }

    public static void faceFormationByYaw(List<BaseCombatEntity> entities, float facingYaw, boolean queueMode, String formationType) {
        entities = regularFormationMembers(entities);
        if (entities == null || entities.isEmpty()) {
            return;
        }
        // Rotates in place to an absolute yaw. The setFacing source makes formAtWorldCenter hold
        // after arrival and record the world center.
        Vec3 centerWorld = getFormationWorldCenterForCommand(entities, false, queueMode);
        formAtWorldCenter(entities, formationType, facingYaw, centerWorld, null, queueMode, "setFacingYaw");
    }

    private static void formAtCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw, BlockPos centerPos, boolean queueMode) {
        formAtCenter(entities, formationType, facingYaw, centerPos, queueMode, "formAtCenter");
    }

    private static void formAtCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw, BlockPos centerPos, boolean queueMode, String debugSource) {
        // A missing group or center falls back to the world origin before the call is passed on.
        Vec3 worldCenter = entities == null || entities.isEmpty() || centerPos == null
                ? Vec3.ZERO
                : SableEntityRotationCompat.projectCommandPositionToWorld(entities.get(0).level(), Vec3.atCenterOf(centerPos));
        formAtWorldCenter(entities, formationType, facingYaw, worldCenter, centerPos, queueMode, debugSource);
    }

    /**
     * The debug source chooses the behaviour: setFacing sources, the formAt sources and
     * adjustFormationSpacing are world-anchored, formAtSelectionDensityCenter also plans a center
     * anchor, and the target-center sources store a persistent target.
     */
    private static UUID formAtWorldCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw, Vec3 worldCenter, BlockPos logicalCenterPos, boolean queueMode, String debugSource) {
        final String formationTypeSanitized = FormationTypes.sanitizeNonNone(formationType);
        UUID formationId = createNewFormation(entities, false);
        final boolean setFacingWorldAnchored = isSetFacingDebugSource(debugSource);
        final boolean worldAnchoredFormation = isWorldAnchoredFormationDebugSource(debugSource);
        final Level level = entities.get(0).level();
        final Object stageOneCoordinateSpace = null;
        // A given logical center wins. Otherwise the block that holds the world center is used, so
        // (3.7, 64.2, -1.5) becomes (3, 64, -2).
        BlockPos centerPos = logicalCenterPos == null ? BlockPos.containing(worldCenter) : logicalCenterPos;
        // With pitch 0 the yaw gives a horizontal direction. The +Z fallback covers a degenerate
        // vector.
        Vec3 facingDirection = Vec3.directionFromRotation(0.0F, facingYaw);
        Vec3 horizontalFacing = new Vec3(facingDirection.x, 0.0D, facingDirection.z);
        if (horizontalFacing.lengthSqr() < 1.0E-6D) {
            horizontalFacing = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            horizontalFacing = horizontalFacing.normalize();
        }
        Vec3 worldFacing;
        // World-anchored formations already have a world yaw. The others treat the yaw as local
        // and project it into world space at the center, and they keep the local vector if the
        // projection collapses.
        if (worldAnchoredFormation) {
            worldFacing = horizontalFacing;
        } else {
            worldFacing = SableEntityRotationCompat.projectLocalDirectionToWorld(entities.get(0).level(), Vec3.atCenterOf(centerPos), horizontalFacing);
            if (worldFacing.lengthSqr() < 1.0E-6D) {
                worldFacing = horizontalFacing;
            } else {
                worldFacing = worldFacing.normalize();
            }
        }
        // A copy is sorted, so the caller's list keeps its order while slot i lines up with
        // moveEntities entry i.
        List<BaseCombatEntity> moveEntities = new ArrayList<>(entities);
        if (worldAnchoredFormation) {
            sortEntitiesForFormationAssignment(moveEntities, formationTypeSanitized);
        }
        final List<BlockPos> positions;
        if (worldAnchoredFormation) {
            positions = flattenFormationPositionsToCenterHeight(
                    getFormationPositionsAnchoredInWorld(worldCenter, stageOneCoordinateSpace, formationId, moveEntities, level, formationTypeSanitized, facingYaw),
                    centerPos.getY());
        } else {
            // The non-anchored layout is built around the logical block center, with the first
            // entity passed as the reference member.
            positions = getFormationPositions(centerPos, moveEntities, level, formationTypeSanitized, facingYaw, moveEntities.get(0));
        }
        BlockPos statusCenter = centerPos;
        FormationStatus status = getFormationStatus(formationId);
        // Slots are assigned before the planned center is found, because the anchor is the entity
        // that owns the center slot.
        if ("formAtSelectionDensityCenter".equals(debugSource)) {
            assignInitialFormationSlots(moveEntities, positions, formationTypeSanitized);
            PlannedFormationCenter plannedCenter = findPlannedFormationCenter(moveEntities, positions, level, stageOneCoordinateSpace, worldCenter);
            if (plannedCenter != null) {
                statusCenter = plannedCenter.position();
                // The center is stored in the anchor's own coordinate space, so members anchored
                // to it follow that space instead of a fixed world point.
                Vec3 logicalCenter = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(
                        SableEntityRotationCompat.getCoordinateSpace(plannedCenter.entity()),
                        plannedCenter.worldPosition());
                UUID centerAnchorId = plannedCenter.entity().getUUID();
                // The anchor id and center are written to every member of the filtered input list,
                // including any members left out of the sorted copy's layout.
                for (BaseCombatEntity entity : entities) {
                    entity.setFormationCenterAnchorId(centerAnchorId);
                    entity.setFormationCenter(logicalCenter);
                    entity.setQueuedFormationCenter(logicalCenter);
                }
                if (status != null) {
                    status.setCenterAnchorEntityId(centerAnchorId);
                    status.setPersistentFormationCenterTarget(logicalCenter);
                }
            }
        }
        if (status != null) {
            status.setDebugSource(debugSource);
            // Spacing, density and setFacing commands hold the formation after arrival. Others
            // resume normal behaviour.
            status.setHoldAfterArrival("adjustFormationSpacing".equals(debugSource)
                    || "formAtSelectionDensityCenter".equals(debugSource)
                    || isSetFacingDebugSource(debugSource));
            status.setAlignSlotsToCenterAnchor("adjustFormationSpacing".equals(debugSource));
            status.setFormDirection(worldFacing);
            // A zero distance and equal stage centers mark an in-place formation with no march
            // stage.
            status.setFormDistance(0.0D);
            status.setStageCenters(statusCenter, statusCenter);
            // For target-center commands the persistent target is the center of the status block.
            // For density centers it was already set to the anchor-relative center above.
            if ("formAtTargetCenter".equals(debugSource) || "formAtTargetCenterYaw".equals(debugSource)) {
                status.setPersistentFormationCenterTarget(Vec3.atCenterOf(statusCenter));
            }
        }
        if (queueMode) {
            for (BaseCombatEntity entity : entities) {
                entity.setQueueMode(true);
            }
        }
        logSetFacingFormationPlan(debugSource, formationId, moveEntities, statusCenter, positions, formationTypeSanitized, facingYaw, worldFacing, queueMode);
        // In-place formations always move at priority 1, whatever priority the member entities
        // had.
        moveEntitiesToFormation(moveEntities, positions, 1, formationId, formationTypeSanitized);
        for (BaseCombatEntity entity : entities) {
            entity.setQueueMode(false);
            entity.resetArrivalDistance();
        }
        // The setFacing sources also record the world center they formed around. In both branches
        // lastPos becomes the block center used.
        if (setFacingWorldAnchored) {
            lastSetFacingWorldCenter = worldCenter;
            lastPos = statusCenter;
        } else {
            lastPos = centerPos;
        }
        return formationId;
    }

    /**
     * Puts every slot position at the given centre height, keeping its x and z.
     */
    private static List<BlockPos> flattenFormationPositionsToCenterHeight(List<BlockPos> positions, int centerY) {
        // A new list in the same order is returned, so slot i still belongs to entity i and the
        // input list is left unchanged.
        List<BlockPos> flattened = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            flattened.add(new BlockPos(pos.getX(), centerY, pos.getZ()));
        }
        return flattened;
    }

    /**
     * 计算方向向量
     */
    public static Vec3 calculateDirectionVector(BlockPos startPos, BlockPos targetPos) {
        // Only x and z are used, so the vector is horizontal. Unlike
        // calculateDirectionVectorFromWorldPositions, there is no +Z fallback when both positions
        // share x and z.
        double dx = targetPos.getX() - startPos.getX();
        double dz = targetPos.getZ() - startPos.getZ();
        Vec3 direction = new Vec3(dx, 0, dz);
        return direction.normalize();
    }

    private static BlockPos adjustFirstStageCenterTowardTarget(BlockPos centerPos, BlockPos targetPos) {
        if (centerPos == null || targetPos == null) {
            return centerPos;
        }
        double dx = targetPos.getX() - centerPos.getX();
        double dz = targetPos.getZ() - centerPos.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance <= 0.5D) {
            return new BlockPos(targetPos.getX(), centerPos.getY(), targetPos.getZ());
        }
        double scale = 0.5D / horizontalDistance;
        return new BlockPos(
                (int) Math.round(centerPos.getX() + dx * scale),
                centerPos.getY(),
                (int) Math.round(centerPos.getZ() + dz * scale));
    }

    private static Vec3 adjustFirstStageWorldCenterTowardTarget(Vec3 centerPos, Vec3 targetPos) {
        if (centerPos == null || targetPos == null) {
            return centerPos == null ? Vec3.ZERO : centerPos;
        }
        // The step is always half a block. When the target is nearer than that, the center jumps
        // to the target's x and z, and in both cases the current height is kept.
        double dx = targetPos.x - centerPos.x;
        double dz = targetPos.z - centerPos.z;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance <= 0.5D) {
            return new Vec3(targetPos.x, centerPos.y, targetPos.z);
        }
        double scale = 0.5D / horizontalDistance;
        return new Vec3(
                centerPos.x + dx * scale,
                centerPos.y,
                centerPos.z + dz * scale);
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        // A null end counts as zero distance, so the stored form distance is 0 rather than an
        // error.
        if (a == null || b == null) {
            return 0.0D;
        }
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean isSetFacingDebugSource(String debugSource) {
        // A prefix match covers both "setFacingTarget" and "setFacingYaw".
        return debugSource != null && debugSource.startsWith("setFacing");
    }

    /**
     * Only these sources lay slots out around the given world center with a world yaw. Any other
     * source uses the logical block center and projects the facing.
     */
    private static boolean isWorldAnchoredFormationDebugSource(String debugSource) {
        return isSetFacingDebugSource(debugSource)
                || "formAtCurrentCenter".equals(debugSource)
                || "formAtSelectionDensityCenter".equals(debugSource)
                || "formAtTargetCenter".equals(debugSource)
                || "formAtTargetCenterYaw".equals(debugSource)
                || "adjustFormationSpacing".equals(debugSource);
    }

    private static Vec3 calculateDirectionVectorFromWorldPositions(Vec3 startPos, Vec3 targetPos) {
        // A null end or endpoints within 0.001 blocks horizontally give +Z, so callers always get
        // a unit horizontal vector to turn into a yaw.
        if (startPos == null || targetPos == null) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vec3 direction = new Vec3(targetPos.x - startPos.x, 0.0D, targetPos.z - startPos.z);
        return direction.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
    }

}
