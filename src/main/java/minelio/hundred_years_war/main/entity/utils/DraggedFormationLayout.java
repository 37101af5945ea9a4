/*
 * Turns a list of combat entities into block-centred target slots, in one of three ways: along a
 * drag line (create), around a given centre (createCentered), or by carrying each unit's current
 * offset from its group's centre into a new facing (createPreservingRelativePositions). The line
 * and centred paths go through build. Build converts live non-puppet entities to UnitSpec records,
 * sorts them with UNIT_COMPARATOR and buckets them by GroupKey. It then lays out each bucket as
 * rows across the lateral axis and stacks later buckets further back, with every row centred on
 * the midpoint of the widest row. The returned Layout keeps its axes and, for preserved layouts,
 * the unsnapped positions that calculateRigidShapeFingerprint hashes.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/** Computes block-centered target slots for a dragged or centered formation. */
public final class DraggedFormationLayout {
    /**
     * A horizontal drag shorter than this gives an empty layout. Longer drags are capped at
     * MAX_DRAG_DISTANCE, and the capped length becomes the frontage.
     */
    public static final double MIN_DRAG_DISTANCE = 2.0;
    public static final double MAX_DRAG_DISTANCE = 200.0;

    public static final float DEFAULT_FRONTAGE = 8.0F;
    public static final int DEFAULT_SPACING_MULTIPLIER = 1;
    public static final int MAX_SPACING_MULTIPLIER = 4;

    /**
     * Bounds applied by sanitizeLayoutFrontage, for example 0 becomes 0.5 and 1000 becomes 800.
     */
    private static final double MIN_LAYOUT_FRONTAGE = 0.5;
    private static final double MAX_LAYOUT_FRONTAGE = 800.0;

    /** Collision sizes are rounded up to sixteenths of a block. */
    private static final double COLLISION_SIZE_QUANTUM = 0.0625;

    /** Standard spacing intentionally leaves a quarter-block of air between ordinary units. */
    private static final double UNIT_GAP = 0.25;

    /**
     * Minimum gap between consecutive troop groups; each side also reserves half its own collision width.
     */
    private static final double MIN_SUB_FORMATION_GAP = 0.75;

    /**
     * Collision width from which spacing uses the rotated diagonal instead of the axis-aligned width.
     */
    private static final double LARGE_UNIT_COLLISION_WIDTH = 1.5;
    /**
     * A square footprint turned 45 degrees spans width times root two, so width 2 gives 2.83 plus
     * the 0.25 gap, which resolveBaseSpacing rounds up to 4.
     */
    private static final double DIAGONAL_COLLISION_WIDTH_MULTIPLIER = Math.sqrt(2.0);

    private DraggedFormationLayout() {
    }

    public static Layout create(List<BaseCombatEntity> entities, Vec3 start, Vec3 end) {
        return create(entities, start, end, DEFAULT_SPACING_MULTIPLIER);
    }

    /**
     * The start point is the lateral origin, and the widest row's first unit lands on it because
     * that row's start offset is zero. Only the drag's horizontal length, capped at 200, sets how
     * many units fit per row.
     */
    public static Layout create(List<BaseCombatEntity> entities,
                                Vec3 start,
                                Vec3 end,
                                int spacingMultiplier) {
        if (entities == null || entities.isEmpty() || start == null || end == null) {
            return Layout.EMPTY;
        }

        // Height is dropped so a drag up or down a slope is measured on the ground plane only.
        Vec3 horizontalDrag = new Vec3(end.x - start.x, 0.0D, end.z - start.z);
        double dragDistance = horizontalDrag.length();
        if (dragDistance < MIN_DRAG_DISTANCE) {
            return Layout.EMPTY;
        }

        // Rows run along the drag direction. Build derives forward from this vector, and rows
        // behind the first are placed opposite to forward.
        Vec3 lateral = horizontalDrag.normalize();
        return build(
                entities,
                start,
                lateral,
                Math.min(dragDistance, MAX_DRAG_DISTANCE),
                sanitizeSpacingMultiplier(spacingMultiplier));
    }

    public static Layout createCentered(List<BaseCombatEntity> entities,
                                        Vec3 center,
                                        Vec3 facingDirection,
                                        double frontage) {
        return createCentered(entities, center, facingDirection, frontage, DEFAULT_SPACING_MULTIPLIER);
    }

    public static Layout createCentered(List<BaseCombatEntity> entities,
                                        Vec3 center,
                                        Vec3 facingDirection,
                                        double frontage,
                                        int spacingMultiplier) {
        if (entities == null || entities.isEmpty() || center == null || facingDirection == null) {
            return Layout.EMPTY;
        }

        Vec3 horizontalForward = new Vec3(facingDirection.x, 0.0D, facingDirection.z);
        // A facing that is zero or nearly vertical has no usable horizontal part, so +Z is used
        // instead.
        if (horizontalForward.lengthSqr() < 1.0e-6D) {
            horizontalForward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            horizontalForward = horizontalForward.normalize();
        }

        // Lateral is chosen so that build's forward, (lateral.z, 0, -lateral.x), comes back as
        // horizontalForward. For example, forward (0,0,1) gives lateral (-1,0,0), which maps back
        // to (0,0,1).
        Vec3 lateral = new Vec3(-horizontalForward.z, 0.0D, horizontalForward.x);
        double clampedFrontage = sanitizeLayoutFrontage(frontage);
        int sanitizedMultiplier = sanitizeSpacingMultiplier(spacingMultiplier);
        // This first pass, built at the origin, only measures axisOffset, which depends on the
        // units and the frontage but not on the start point. Example: a widest row of 5 units at
        // spacing 2 has axisOffset 4, so the start is moved 4 blocks back along lateral and that
        // row's midpoint lands on center.
        Layout provisional = build(entities, Vec3.ZERO, lateral, clampedFrontage, sanitizedMultiplier);
        if (provisional.isEmpty()) {
            return provisional;
        }

        Vec3 start = center.subtract(lateral.scale(provisional.axisOffset()));
        return build(entities, start, lateral, clampedFrontage, sanitizedMultiplier);
    }

    /**
     * Maps each unit's offset from the source center, measured in the source facing frame, onto the
     * target frame defined by the drag direction.
     */
    public static Layout createPreservingRelativePositions(List<BaseCombatEntity> entities,
                                                           Vec3 targetCenter,
                                                           Vec3 directionEnd,
                                                           float sourceFacingYaw) {
        // A NaN or infinite yaw gives an empty layout, because the source axes could not be built
        // from it.
        if (entities == null || entities.isEmpty()
                || targetCenter == null || directionEnd == null || !Float.isFinite(sourceFacingYaw)) {
            return Layout.EMPTY;
        }
        Vec3 horizontalDrag = new Vec3(directionEnd.x - targetCenter.x, 0.0D, directionEnd.z - targetCenter.z);
        double dragDistance = horizontalDrag.length();
        if (dragDistance < MIN_DRAG_DISTANCE) {
            return Layout.EMPTY;
        }
        Vec3 targetRight = horizontalDrag.normalize();
        // Uses the same right-to-forward relation as build, so the target frame has the same
        // handedness as drag layouts.
        Vec3 targetForward = new Vec3(targetRight.z, 0.0D, -targetRight.x);
        Vec3 sourceForward = horizontalDirectionFromYaw(sourceFacingYaw);
        // This is the inverse of the relation above: forward (0,0,1) gives right (-1,0,0), and
        // targetForward from that right gives (0,0,1) again.
        Vec3 sourceRight = new Vec3(-sourceForward.z, 0.0D, sourceForward.x);
        Map<UUID, Vec3> worldPositions = new LinkedHashMap<>();
        List<UnitSpec> units = new ArrayList<>();
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            // Unlike build, this path does not skip puppets, so every live entity gets a slot.
            worldPositions.put(entity.getUUID(), resolvePreservedWorldPosition(entity));
            units.add(UnitSpec.from(entity));
        }
        if (units.isEmpty()) {
            return Layout.EMPTY;
        }
        // The centre is found before sorting, and sorting only changes the order of the slots.
        Vec3 sourceCenter = resolvePreservedSourceCenter(entities, worldPositions);
        units.sort(UNIT_COMPARATOR);
        List<Slot> slots = new ArrayList<>(units.size());
        Map<UUID, Vec3> logicalPositions = new LinkedHashMap<>();
        for (UnitSpec unit : units) {
            Vec3 position = worldPositions.get(unit.entityId());
            // The offset is split into right and forward parts in the source frame and rebuilt in
            // the target frame, dropping height. For example, a unit 3 right and 2 forward of the
            // source centre ends 3 along targetRight and 2 along targetForward from targetCenter.
            Vec3 offset = position.subtract(sourceCenter);
            double offsetRight = offset.dot(sourceRight);
            double offsetForward = offset.dot(sourceForward);
            Vec3 target = targetCenter
                    .add(targetRight.scale(offsetRight))
                    .add(targetForward.scale(offsetForward));
            // The unsnapped target is kept for the fingerprint, while the slot itself is snapped
            // to a block centre.
            logicalPositions.put(unit.entityId(), target);
            slots.add(new Slot(unit.entityId(),
                    snapToBlockCenter(target.x),
                    snapToBlockCenter(target.z),
                    unit.width(),
                    unit.height(),
                    unit.category(),
                    unit.ranged()));
        }
        // The axis offset is 0 because the axis centre is targetCenter itself.
        return new Layout(List.copyOf(slots), targetRight, targetForward, targetCenter,
                Math.min(dragDistance, MAX_DRAG_DISTANCE), 0.0D, Map.copyOf(logicalPositions));
    }

    /**
     * Only 2 and 4 pass unchanged. Every other value, including 3, 0 and negatives, becomes 1.
     */
    public static int sanitizeSpacingMultiplier(int spacingMultiplier) {
        if (spacingMultiplier == 2 || spacingMultiplier == 4) {
            return spacingMultiplier;
        }
        return DEFAULT_SPACING_MULTIPLIER;
    }

    public static float sanitizeLayoutFrontage(float frontage) {
        return (float) sanitizeLayoutFrontage((double) frontage);
    }

    private static double sanitizeLayoutFrontage(double frontage) {
        return Math.max(MIN_LAYOUT_FRONTAGE, Math.min(frontage, MAX_LAYOUT_FRONTAGE));
    }

    /**
     * Orders entities the same way layouts order their units.
     */
    public static int compareEntities(BaseCombatEntity left, BaseCombatEntity right) {
        // UnitSpecs are rebuilt on each call, so sizes, spacing and slot order are read from the
        // entities as they are now.
        return UNIT_COMPARATOR.compare(UnitSpec.from(left), UnitSpec.from(right));
    }

    /**
     * Returns a key combining the physical group, range role, frontline shield flag and naval profile.
     */
    static Object assignmentGroup(BaseCombatEntity entity) {
        // Two entities share a key only when they share a layout sub-group and also match in range
        // role, shield flag and naval key. Record equality supplies equals and hashCode.
        UnitSpec unit = UnitSpec.from(entity);
        return new AssignmentGroup(unit.groupKey(), unit.ranged(), unit.frontlineShield(),
                NavyFormationGeometry.assignmentKey(entity));
    }

    /**
     * Returns the same baseline interval used when computing drag layouts.
     */
    public static int resolveBaseSpacing(BaseCombatEntity entity) {
        return UnitSpec.from(entity).baseSpacing();
    }

    /**
     * Returns the logical facing of the combined-formation member with the lowest formation id and UUID,
     * or 0 when there is none.
     */
    public static float resolvePreservedSourceFacingYaw(List<BaseCombatEntity> entities) {
        if (entities == null) {
            return 0.0F;
        }
        BaseCombatEntity reference = null;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive() || !entity.hasCombinedFormation()) {
                continue;
            }
            // Because && binds tighter than ||, this picks an entity when there is no reference
            // yet, when its formation id is lower, or when the ids are equal and its UUID is
            // lower.
            if (reference == null
                    || entity.getCombinedFormationId().compareTo(reference.getCombinedFormationId()) < 0
                    || entity.getCombinedFormationId().equals(reference.getCombinedFormationId())
                    && entity.getUUID().compareTo(reference.getUUID()) < 0) {
                reference = entity;
            }
        }
        return reference == null ? 0.0F : reference.getCombinedFormationLogicalFacingYaw();
    }

    /**
     * Produces a stable, order-independent signature of a prepared layout.
     */
    public static long calculateRigidShapeFingerprint(Layout layout) {
        // EMPTY and any layout with a zero forward vector both give 0.
        if (layout == null || layout.isEmpty()) {
            return 0L;
        }
        Vec3 forward = layout.forward();
        if (forward.lengthSqr() < 1.0e-6D) {
            return 0L;
        }
        forward = forward.normalize();
        // Right is rebuilt from forward in the same way as build, so offsets are measured in the
        // layout's own frame and not in world axes. Sorting by UUID makes the result independent
        // of slot order.
        Vec3 right = new Vec3(forward.z, 0.0D, -forward.x);
        List<Slot> orderedSlots = new ArrayList<>(layout.slots());
        orderedSlots.sort(Comparator.comparing(Slot::entityId));
        // Uses the 64-bit FNV offset basis here and the FNV prime in mixFingerprint, mixing one
        // long at a time instead of one byte at a time.
        long hash = 0xcbf29ce484222325L;
        for (Slot slot : orderedSlots) {
            Vec3 position = layout.logicalPosition(slot.entityId());
            if (position == null) {
                // Built layouts have no logical positions, so the snapped slot coordinates are
                // used at the axis centre's height.
                position = new Vec3(slot.x(), layout.axisCenter().y, slot.z());
            }
            Vec3 offset = position.subtract(layout.axisCenter());
            hash = mixFingerprint(hash, slot.entityId().getMostSignificantBits());
            hash = mixFingerprint(hash, slot.entityId().getLeastSignificantBits());
            hash = mixFingerprint(hash, quantizeFingerprint(offset.dot(right)));
            hash = mixFingerprint(hash, quantizeFingerprint(offset.dot(forward)));
        }
        return hash;
    }

    private static long quantizeFingerprint(double value) {
        // Rounds to ten-thousandths of a block so tiny floating-point noise does not change the
        // hash, for example 1.23456 becomes 12346.
        return Math.round(value * 10000.0D);
    }

    private static long mixFingerprint(long hash, long value) {
        hash ^= value;
        return hash * 0x100000001b3L;
    }

    private static Layout build(List<BaseCombatEntity> entities,
                                Vec3 start,
                                Vec3 lateral,
                                double frontage,
                                int spacingMultiplier) {
        List<UnitSpec> units = new ArrayList<>();
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            // Puppets never get slots.
            if (entity instanceof IPuppet) {
                continue;
            }
            units.add(UnitSpec.from(entity));
        }
        if (units.isEmpty()) {
            return Layout.EMPTY;
        }
        // The comparator's first four keys are exactly the GroupKey fields, so each group is
        // contiguous after sorting. The LinkedHashMap then keeps groups in comparator order, with
        // cavalry first.
        units.sort(UNIT_COMPARATOR);

        Map<GroupKey, List<UnitSpec>> groupedUnits = new LinkedHashMap<>();
        for (UnitSpec unit : units) {
            groupedUnits.computeIfAbsent(unit.groupKey(), ignored -> new ArrayList<>()).add(unit);
        }

        List<GroupPlan> plans = new ArrayList<>(groupedUnits.size());
        double widestPhysicalWidth = -1.0D;
        double axisOffset = 0.0D;
        for (Map.Entry<GroupKey, List<UnitSpec>> entry : groupedUnits.entrySet()) {
            UnitSpec sample = entry.getValue().get(0);
            // Lateral and depth spacing are the same, so each group is a square lattice of
            // baseSpacing times the multiplier.
            double latticeSpacing = sample.baseSpacing() * spacingMultiplier;
            double lateralSpacing = latticeSpacing;
            // Frontage measures the span between unit centres, hence the +1. Example: frontage 8
            // and spacing 2 allow 5 columns, so 12 melee units form rows of 5, 5 and 2.
            int columns = Math.max(
                    1,
                    Math.min(entry.getValue().size(),
                            (int) Math.floor(frontage / lateralSpacing) + 1));
            // A new row starts whenever the range role changes, so rows never mix ranged and melee units.
            List<List<UnitSpec>> rows = splitRowsByCombatRole(entry.getValue(), columns);
            GroupPlan plan = new GroupPlan(rows, lateralSpacing, latticeSpacing, sample.width());
            plans.add(plan);

            // Finds the physically widest row across all groups, measured as centre span plus unit
            // width, and ties keep the first. Example: 5 units at spacing 2 and width 0.625 give
            // width 8.625 and axisOffset 4.
            for (List<UnitSpec> row : rows) {
                int rowCount = row.size();
                double centerSpan = Math.max(0, rowCount - 1) * lateralSpacing;
                double physicalWidth = centerSpan + sample.width();
                if (physicalWidth > widestPhysicalWidth) {
                    widestPhysicalWidth = physicalWidth;
                    axisOffset = centerSpan / 2.0D;
                }
            }
        }

        Vec3 forward = new Vec3(lateral.z, 0.0D, -lateral.x); // Horizontal perpendicular of lateral.
        List<Slot> slots = new ArrayList<>(units.size());
        double firstRowDepth = 0.0D;
        for (int planIndex = 0; planIndex < plans.size(); planIndex++) {
            GroupPlan plan = plans.get(planIndex);
            int rowCountTotal = plan.rows().size();
            for (int row = 0; row < rowCountTotal; row++) {
                List<UnitSpec> rowUnits = plan.rows().get(row);
                int rowCount = rowUnits.size();
                double rowSpan = Math.max(0, rowCount - 1) * plan.lateralSpacing();
                // Centres every row on axisOffset. Example: with axisOffset 4, a row of 2 at
                // spacing 2 has span 2 and starts at 3, so its units sit at 3 and 5.
                double rowStartOffset = axisOffset - rowSpan / 2.0D;
                // Depth restarts at firstRowDepth for each group, so the first group's front row
                // lies on the start line.
                double depth = firstRowDepth + row * plan.depthSpacing();
                for (int column = 0; column < rowCount; column++) {
                    UnitSpec unit = rowUnits.get(column);
                    double lateralOffset = rowStartOffset + column * plan.lateralSpacing();
                    // Depth is subtracted along forward, so each later row lies behind the line
                    // through start.
                    Vec3 raw = start.add(lateral.scale(lateralOffset)).subtract(forward.scale(depth));
                    slots.add(new Slot(
                            unit.entityId(),
                            snapToBlockCenter(raw.x),
                            snapToBlockCenter(raw.z),
                            unit.width(),
                            unit.height(),
                            unit.category(),
                            unit.ranged()));
                }
            }

            // Pushes the next group back by this group's occupied depth, half of each group's
            // collision width, and a gap. Example: 3 rows at spacing 2, width 0.625, next width
            // 1.0 and multiplier 1 give 4 + 0.3125 + 0.5 + 0.75 = 5.5625.
            if (planIndex + 1 < plans.size()) {
                GroupPlan next = plans.get(planIndex + 1);
                double occupiedDepth = Math.max(0, rowCountTotal - 1) * plan.depthSpacing();
                double groupGap = Math.max(
                        MIN_SUB_FORMATION_GAP,
                        Math.max(plan.collisionWidth(), next.collisionWidth()) * 0.5D)
                        * spacingMultiplier;
                firstRowDepth += occupiedDepth
                        + plan.collisionWidth() / 2.0D
                        + next.collisionWidth() / 2.0D
                        + groupGap;
            }
        }

        // Built layouts carry no logical positions, and their axis centre lies on the start line
        // at axisOffset.
        Vec3 axisCenter = start.add(lateral.scale(axisOffset));
        return new Layout(List.copyOf(slots), lateral, forward, axisCenter, frontage, axisOffset, Map.of());
    }

    /**
     * Splits one sub-group into rows of at most {@code columns} units, starting a new row whenever the
     * range role changes.
     */
    private static List<List<UnitSpec>> splitRowsByCombatRole(List<UnitSpec> units, int columns) {
        List<List<UnitSpec>> rows = new ArrayList<>();
        // Each run of units with the same range role is cut into rows separately. Inside a sorted
        // group melee units come first, so 7 melee and 3 ranged units with 5 columns give rows of
        // 5, 2 and 3.
        for (int roleStart = 0; roleStart < units.size();) {
            boolean ranged = units.get(roleStart).ranged();
            int roleEnd = roleStart + 1;
            while (roleEnd < units.size() && units.get(roleEnd).ranged() == ranged) {
                roleEnd++;
            }
            for (int rowStart = roleStart; rowStart < roleEnd; rowStart += columns) {
                rows.add(List.copyOf(units.subList(rowStart, Math.min(rowStart + columns, roleEnd))));
            }
            roleStart = roleEnd;
        }
        return rows;
    }

    /**
     * Every slot is assigned a whole block.
     */
    private static double snapToBlockCenter(double coordinate) {
        // Every coordinate maps to the centre of its block, for example 3.9 becomes 3.5 and -0.2
        // becomes -0.5.
        return Math.floor(coordinate) + 0.5D;
    }

    private static Vec3 resolvePreservedWorldPosition(BaseCombatEntity entity) {
        Vec3 actualPosition = SableEntityRotationCompat.getEntityWorldPosition(entity);
        Vec3 logicalPosition = entity.hasCombinedFormation()
                ? entity.getCombinedFormationLogicalWorldPosition()
                : null;
        // The combined-formation logical x and z are used when present, but the entity's actual
        // height is kept.
        return logicalPosition == null
                ? actualPosition
                : new Vec3(logicalPosition.x, actualPosition.y, logicalPosition.z);
    }

    private static Vec3 resolvePreservedSourceCenter(List<BaseCombatEntity> entities,
                                                     Map<UUID, Vec3> worldPositions) {
        // Computed first as the fallback for every early return below.
        Vec3 densityCenter = calculateDensityCenter(worldPositions.values());
        // The shared logical center is used only when every entity reports the same combined formation
        // and center; otherwise the density center is used.
        UUID commonCombinedFormationId = null;
        Vec3 commonLogicalCenter = null;
        boolean foundEntity = false;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive() || !worldPositions.containsKey(entity.getUUID())) {
                continue;
            }
            UUID combinedFormationId = entity.getCombinedFormationId();
            Vec3 logicalCenter = entity.getCombinedFormationLogicalWorldCenter();
            // A single member without a formation id or logical centre makes the whole group fall
            // back to the density centre.
            if (combinedFormationId == null || logicalCenter == null) {
                return densityCenter;
            }
            if (!foundEntity) {
                commonCombinedFormationId = combinedFormationId;
                commonLogicalCenter = logicalCenter;
                foundEntity = true;
                continue;
            }
            // Differing formation ids, or logical centres more than 0.01 blocks apart
            // horizontally, also fall back.
            if (!commonCombinedFormationId.equals(combinedFormationId)
                    || horizontalDistanceSqr(commonLogicalCenter, logicalCenter) > 1.0e-4D) {
                return densityCenter;
            }
        }
        // Horizontal position comes from the shared logical centre, and height comes from the
        // density centre.
        return commonLogicalCenter == null
                ? densityCenter
                : new Vec3(commonLogicalCenter.x, densityCenter.y, commonLogicalCenter.z);
    }

    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }

    /** Uses the median of x and z and the mean of y. */
    private static Vec3 calculateDensityCenter(Iterable<Vec3> positions) {
        List<Double> xCoordinates = new ArrayList<>();
        List<Double> zCoordinates = new ArrayList<>();
        double ySum = 0.0D;
        int count = 0;
        for (Vec3 position : positions) {
            if (position == null) {
                continue;
            }
            xCoordinates.add(position.x);
            zCoordinates.add(position.z);
            ySum += position.y;
            count++;
        }
        // If every position is null the result is the origin. The median of x and z resists
        // outliers, for example x values 0, 1, 2 and 50 give 1.5.
        if (count == 0) {
            return Vec3.ZERO;
        }
        xCoordinates.sort(Double::compareTo);
        zCoordinates.sort(Double::compareTo);
        return new Vec3(medianCoordinate(xCoordinates), ySum / count, medianCoordinate(zCoordinates));
    }

    private static double medianCoordinate(List<Double> sortedCoordinates) {
        int middle = sortedCoordinates.size() / 2;
        // An even count averages the two middle values.
        return sortedCoordinates.size() % 2 == 0
                ? (sortedCoordinates.get(middle - 1) + sortedCoordinates.get(middle)) * 0.5D
                : sortedCoordinates.get(middle);
    }

    private static Vec3 horizontalDirectionFromYaw(float yaw) {
        // Pitch 0 keeps the vector horizontal. Flattening it and falling back to +Z guard against
        // a degenerate result.
        Vec3 direction = Vec3.directionFromRotation(0.0F, yaw);
        Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
        return horizontal.lengthSqr() < 1.0e-6D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontal.normalize();
    }

    private static float quantizeSize(float value) {
        // Rounds up to the next sixteenth, with the epsilon keeping exact multiples where they
        // are. For example, 0.5 stays 0.5 and 0.6 becomes 0.625, and a width of zero still becomes
        // 0.0625.
        int units = Math.max(1, (int) Math.ceil(value / COLLISION_SIZE_QUANTUM - 1.0e-6D));
        return (float) (units * COLLISION_SIZE_QUANTUM);
    }

    /**
     * Galleys use their naval spacing. Other units use the larger of their desired distance and their
     * collision width plus the air gap; large units use their rotated diagonal instead of the width.
     */
    private static int resolveBaseSpacing(BaseCombatEntity entity, float collisionWidth) {
        // Galleys skip the collision rule and use naval spacing directly.
        if (entity instanceof AbstractGalleyEntity ship) {
            return NavyFormationGeometry.spacing(ship);
        }
        double desiredDistance = entity == null ? 1.0D : entity.getSameFormationDesiredDistance();
        // A non-finite or non-positive desired distance counts as 1.
        if (!Double.isFinite(desiredDistance) || desiredDistance <= 0.0D) {
            desiredDistance = 1.0D;
        }
        double collisionSpacing = collisionWidth + UNIT_GAP;
        if (collisionWidth >= LARGE_UNIT_COLLISION_WIDTH) {
            collisionSpacing = collisionWidth * DIAGONAL_COLLISION_WIDTH_MULTIPLIER + UNIT_GAP;
        }
        // Example: width 0.625 gives 0.875, so desired distance 1 wins and spacing is 1. Width 1.0
        // gives 1.25, which rounds up to 2.
        return Math.max(1, (int) Math.ceil(Math.max(desiredDistance, collisionSpacing)));
    }

    private static UnitCategory resolveCategory(BaseCombatEntity entity) {
        // Checks run in order, so an entity tagged both cavalry and siege counts as cavalry.
        // Anything not tagged NonCombatUnit falls to infantry.
        if (entity instanceof CavalryUnit) {
            return UnitCategory.CAVALRY;
        }
        if (entity instanceof SiegeUnit) {
            return UnitCategory.SIEGE;
        }
        if (!(entity instanceof NonCombatUnit)) {
            return UnitCategory.INFANTRY;
        }
        return UnitCategory.OTHER;
    }

    /**
     * Ordering: category by enum order, then wider, taller and wider-spaced units first, then
     * melee before ranged, then shield holders first, then lower slot order, with UUID as the
     * final tiebreak.
     */
    private static final Comparator<UnitSpec> UNIT_COMPARATOR = Comparator
            .comparing(UnitSpec::category)
            .thenComparing(Comparator.comparingDouble(UnitSpec::width).reversed())
            .thenComparing(Comparator.comparingDouble(UnitSpec::height).reversed())
            .thenComparing(Comparator.comparingInt(UnitSpec::baseSpacing).reversed())
            .thenComparing(UnitSpec::ranged)
            .thenComparing(UnitSpec::frontlineShield, Comparator.reverseOrder())
            .thenComparingInt(UnitSpec::slotOrder)
            .thenComparing(UnitSpec::entityId);

    /**
     * Declaration order is the layout order, so cavalry groups take the front rows and OTHER
     * groups the rear.
     */
    public enum UnitCategory {
        CAVALRY,
        INFANTRY,
        SIEGE,
        OTHER
    }

    /** A block-centered target slot for one unit. */
    public record Slot(UUID entityId,
                       double x,
                       double z,
                       float width,
                       float height,
                       UnitCategory category,
                       boolean ranged) {
    }

    /**
     * For built layouts, {@code axisCenter} marks the centre of the roster's widest physical row.
     */
    public record Layout(List<Slot> slots,
                         Vec3 lateral,
                         Vec3 forward,
                         Vec3 axisCenter,
                         double frontage,
                         double axisOffset,
                         Map<UUID, Vec3> logicalPositions) {
        /**
         * Its axes are zero, which makes calculateRigidShapeFingerprint return 0 for it.
         */
        private static final Layout EMPTY = new Layout(
                List.of(), Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, 0.0D, 0.0D, Map.of());

        public boolean isEmpty() {
            return slots.isEmpty();
        }

        /**
         * Unsnapped target position of a preserved-offset layout, or null when there is none.
         */
        public Vec3 logicalPosition(UUID entityId) {
            // The null check matters because maps from Map.of and Map.copyOf throw on get(null).
            return entityId == null ? null : logicalPositions.get(entityId);
        }
    }

    /** Units sharing this key are laid out together as one sub-group. */
    private record GroupKey(UnitCategory category, float width, float height, int baseSpacing) {
    }

    private record AssignmentGroup(
            GroupKey physicalGroup,
            boolean ranged,
            boolean frontlineShield,
            Object navalProfile) {
    }

    /** Rows within one sub-group expand laterally; each following row moves backward from the drag line. */
    private record GroupPlan(List<List<UnitSpec>> rows, double lateralSpacing, double depthSpacing, float collisionWidth) {
    }

    private record UnitSpec(
            UUID entityId,
            UnitCategory category,
            float width,
            float height,
            int baseSpacing,
            boolean ranged,
            boolean frontlineShield,
            int slotOrder) {
        /**
         * A null entity gives an OTHER-category spec with unit sizes, spacing 1 and the largest
         * slot order, so it sorts after every other entity with the same sizes and spacing.
         */
        private static UnitSpec from(BaseCombatEntity entity) {
            if (entity == null) {
                return new UnitSpec(new UUID(0L, 0L), UnitCategory.OTHER, 1.0F, 1.0F,
                        1, false, false, Integer.MAX_VALUE);
            }
            // A mounted entity takes the larger of its own and its vehicle's bounding box, so a
            // rider occupies the mount's footprint.
            Entity collisionEntity = entity.getVehicle() != null ? entity.getVehicle() : entity;
            float width = quantizeSize(Math.max(entity.getBbWidth(), collisionEntity.getBbWidth()));
            if (entity instanceof AbstractGalleyEntity ship) {
                // Galley width is replaced by its naval spacing, which is not quantized.
                width = NavyFormationGeometry.spacing(ship);
            }
            float height = quantizeSize(Math.max(entity.getBbHeight(), collisionEntity.getBbHeight()));
            return new UnitSpec(
                    entity.getUUID(),
                    resolveCategory(entity),
                    width,
                    height,
                    resolveBaseSpacing(entity, width),
                    entity instanceof RangedUnit || entity instanceof RangedAttackMob,
                    FormationManager.isFormationFrontlineShield(entity),
                    entity.getFormationSlotOrder() < 0 ? Integer.MAX_VALUE : entity.getFormationSlotOrder());
        }

        private GroupKey groupKey() {
            return new GroupKey(category, width, height, baseSpacing);
        }
    }
}
