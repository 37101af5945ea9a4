/*
 * Computes the block positions a group of combat units should move to, from a center block, a yaw
 * in degrees and a formation type string. After the type is sanitized, "dragged" formations are
 * handed to DraggedFormationLayout. Every other type groups units by their effective spacing, lays
 * each group out with a shape generator (rectangle, hollow circle or wedge) and stacks the groups
 * along the forward axis so that their unit-weighted centroid stays on the center. Each generated
 * position goes through resolveFormationSurfacePosition, which uses one FormationSurfaceContext
 * built per call to settle its height. The returned list is in generation order and does not say
 * which entity takes which position.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class FormationManager {

    /**
     * 计算并返回指定编队类型的站位位置
     * @param center 编队中心点
     * @param entities 参与编队的实体
     * @param level 游戏世界
     * @param formationType 编队类型
     * @param yaw 中心旋转角度
     * @param referenceEntity 参考实体
     * @return 站位位置列表
     */
    public static List<BlockPos> getFormationPositions(BlockPos center, List<BaseCombatEntity> entities, Level level, String formationType, float yaw, BaseCombatEntity referenceEntity) {
        // Public callers always get surface resolution; passing false keeps every generated
        // position at the center's Y.
        return getFormationPositions(center, entities, level, formationType, yaw, referenceEntity, true);
    }

    private record PlannedFormationCenter(BaseCombatEntity entity, BlockPos position, Vec3 worldPosition) {}

    /**
     * Private overload holding the full pipeline; getFormationPositionsAnchoredInWorld reaches it
     * through the public overload with a null reference entity.
     */
    private static List<BlockPos> getFormationPositions(BlockPos center, List<BaseCombatEntity> entities, Level level, String formationType, float yaw, BaseCombatEntity referenceEntity, boolean resolveSurface) {
        if (entities == null || entities.isEmpty()) {
            return Collections.emptyList();
        }

        // Every later switch compares against the sanitized string, so an unrecognised type gets
        // the zero spacing offset but the "loose" rectangle layout.
        String sanitizedFormationType = FormationTypes.sanitizeNonNone(formationType);
        FormationSurfaceContext surfaceContext = resolveSurface
                ? new FormationSurfaceContext(level, referenceEntity, center)
                : null;
        // When every unit is a galley, the surface context is dropped and all positions keep the
        // center's height with no ground search; one non-galley unit in the list keeps the search
        // for everyone.
        if (entities.stream().allMatch(entity -> entity instanceof AbstractGalleyEntity)) {
            surfaceContext = null;
        }

        // Dragged formations use the widest frontage and the largest spacing multiplier across all
        // units to build one centered layout, then resolve heights through
        // resolveDraggedLayoutPositions from the center's Y, bypassing the surface context and the
        // spacing groups below.
        if ("dragged".equals(sanitizedFormationType)) {
            float frontage = entities.stream()
                    .map(BaseCombatEntity::getDraggedFormationFrontage)
                    .max(Float::compare)
                    .orElse(8.0F);
            int spacingMultiplier = entities.stream()
                    .mapToInt(BaseCombatEntity::getFormationSpacingMultiplier)
                    .max()
                    .orElse(1);
            DraggedFormationLayout.Layout layout = DraggedFormationLayout.createCentered(
                    entities, Vec3.atCenterOf(center), getFormationForwardDirection(yaw), frontage, spacingMultiplier);
            return resolveDraggedLayoutPositions(layout, entities, level, center.getY());
        }

        // The TreeMap orders groups by ascending spacing, so the tightest group becomes the first
        // spec at axis offset 0 and wider-spaced groups are stacked behind it.
        Map<Integer, List<BaseCombatEntity>> subFormations = new TreeMap<>();
        for (BaseCombatEntity entity : entities) {
            int actualSpacing = getActualFormationSpacing(entity, sanitizedFormationType);
            subFormations.computeIfAbsent(actualSpacing, ignored -> new ArrayList<>()).add(entity);
        }

        // With one spacing group there is nothing to stack, so the formation is built directly on
        // the center.
        if (subFormations.size() == 1) {
            int actualSpacing = subFormations.keySet().iterator().next();
            return getFormationPositionsBySpacing(center, entities.size(), surfaceContext, sanitizedFormationType, yaw, actualSpacing);
        }

        List<SubFormationSpec> specs = new ArrayList<>(subFormations.size());
        for (Map.Entry<Integer, List<BaseCombatEntity>> entry : subFormations.entrySet()) {
            int actualSpacing = entry.getKey();
            int unitCount = entry.getValue().size();
            int depth = estimateSubFormationDepth(sanitizedFormationType, unitCount, actualSpacing);
            specs.add(new SubFormationSpec(actualSpacing, unitCount, depth));
        }

        // Each group sits behind the previous one by half their combined depth, rounded up, plus
        // the larger of their spacings. For example, depths 3 and 7 with spacings 1 and 3 give
        // ceil(10 / 2) + 3 = 8, so the second group's offset is -8.
        for (int i = 1; i < specs.size(); i++) {
            SubFormationSpec previous = specs.get(i - 1);
            SubFormationSpec current = specs.get(i);
            int subgroupGap = Math.max(previous.actualSpacing, current.actualSpacing);
            double subgroupDistance = Math.ceil((previous.depth + current.depth) / 2.0)
                    + subgroupGap;
            current.axisOffset = previous.axisOffset - subgroupDistance;
        }

        // Offsets are averaged weighted by unit count. For example, 10 units at 0 and 5 units at
        // -8 average to -40 / 15 ≈ -2.67, so the groups move to about +2.67 and -5.33 and the
        // larger group stays nearer the center.
        double weightedOffset = 0.0D;
        int totalUnits = 0;
        for (SubFormationSpec spec : specs) {
            weightedOffset += spec.axisOffset * spec.unitCount;
            totalUnits += spec.unitCount;
        }

        if (totalUnits > 0) {
            double centerShift = weightedOffset / totalUnits;
            for (SubFormationSpec spec : specs) {
                spec.axisOffset -= centerShift;
            }
        }

        // The offsets lie along the yaw's horizontal forward vector and are rounded to whole
        // blocks, so a negative offset puts a group behind the center. Each generator applies the
        // yaw rotation to its own group.
        Vec3 forward = getFormationForwardDirection(yaw);
        List<BlockPos> positions = new ArrayList<>(entities.size());
        for (SubFormationSpec spec : specs) {
            Vec3 offset = forward.scale(spec.axisOffset);
            BlockPos subCenter = center.offset((int) Math.round(offset.x), 0, (int) Math.round(offset.z));
            positions.addAll(getFormationPositionsBySpacing(subCenter, spec.unitCount, surfaceContext, sanitizedFormationType, yaw, spec.actualSpacing));
        }
        return positions;
    }

    /**
     * Builds the formation in world space around the floored world center without a reference
     * entity, then maps each block's center into the target coordinate space through
     * SableEntityRotationCompat and floors it back to a block. Each mapping is logged with its
     * index and the formation id.
     */
    private static List<BlockPos> getFormationPositionsAnchoredInWorld(Vec3 worldCenter,
                                                                       Object targetCoordinateSpace,
                                                                       UUID formationId,
                                                                       List<BaseCombatEntity> entities,
                                                                       Level level,
                                                                       String formationType,
                                                                       float worldYaw) {
        BlockPos worldCenterPos = BlockPos.containing(worldCenter);
        List<BlockPos> worldPositions = getFormationPositions(worldCenterPos, entities, level, formationType, worldYaw, null);
        List<BlockPos> mappedPositions = new ArrayList<>(worldPositions.size());

        for (int i = 0; i < worldPositions.size(); i++) {
            BlockPos worldPosition = worldPositions.get(i);
            Vec3 mapped = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(targetCoordinateSpace, Vec3.atCenterOf(worldPosition));
            BlockPos mappedPosition = BlockPos.containing(mapped);
            mappedPositions.add(mappedPosition);
            logFormMoveFirstStageMapping(formationId, i, level, worldCenter, targetCoordinateSpace, worldPosition, mappedPosition);
        }

        return mappedPositions;
    }

    /**
     * Chooses the shape generator for one spacing group. Its result is concatenated with the other
     * groups' results, so a group's position count follows its generator.
     */
    private static List<BlockPos> getFormationPositionsBySpacing(BlockPos center,
                                                                 int numUnits,
                                                                 FormationSurfaceContext surfaceContext,
                                                                 String formationType,
                                                                 float yaw,
                                                                 int actualSpacing) {
        List<BlockPos> positions = new ArrayList<>();
        // Raises spacing to at least 1 so that rows, rings and columns never collapse onto one
        // block.
        int spacing = Math.max(1, actualSpacing);
        switch (formationType) {
            case "tight" -> {
                int[] dimensions = calculateRectangularDimensions(numUnits, "tight");
                positions.addAll(generateRectangularFormation(center, numUnits, surfaceContext, spacing, yaw, dimensions[0], dimensions[1]));
            }
            case "line" -> {
                int[] dimensions = calculateRectangularDimensions(numUnits, "line");
                positions.addAll(generateRectangularFormation(center, numUnits, surfaceContext, spacing, yaw, dimensions[0], dimensions[1]));
            }
            case "line_loose" -> {
                // "line_loose" shares the line dimensions; it differs from "line" only through the
                // +1 spacing offset applied earlier in getActualFormationSpacing.
                int[] dimensions = calculateRectangularDimensions(numUnits, "line");
                positions.addAll(generateRectangularFormation(center, numUnits, surfaceContext, spacing, yaw, dimensions[0], dimensions[1]));
            }
            case "circle" -> {
                // Leaves about 30% of the rings needed for the unit count empty in the middle,
                // matching the estimate in estimateSubFormationDepth.
                int emptyRings = computeEmptyRings(numUnits, 0.30);
                positions.addAll(generateSmartHollowCircularFormation(center, numUnits, surfaceContext, spacing, emptyRings, yaw));
                // The generator fills rings from the inside out, so reversing the list puts the
                // outermost ring's positions first.
                Collections.reverse(positions);
            }
            case "wedge" -> {
                int lateralSpacing = spacing;
                // Rows are one block deeper than the lateral spacing, which
                // estimateSubFormationDepth also assumes when it sizes a wedge group.
                int depthSpacing = spacing + 1;
                positions.addAll(generateWedgeFormation(center, numUnits, surfaceContext, lateralSpacing, depthSpacing, yaw));
            }
            // "loose" 及其他类型
            default -> {
                int[] dimensions = calculateRectangularDimensions(numUnits, "loose");
                positions.addAll(generateRectangularFormation(center, numUnits, surfaceContext, spacing, yaw, dimensions[0], dimensions[1]));
            }
        }
        return positions;
    }

    /**
     * Uses pitch 0 and drops the vertical part, falling back to +Z if the horizontal vector is
     * near zero, so callers always get a unit-length flat vector.
     */
    private static Vec3 getFormationForwardDirection(float yaw) {
        Vec3 forward = Vec3.directionFromRotation(0.0F, yaw);
        Vec3 horizontalForward = new Vec3(forward.x, 0.0D, forward.z);
        if (horizontalForward.lengthSqr() < 1.0E-6D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return horizontalForward.normalize();
    }

    /**
     * Effective spacing is (base spacing + formation offset) * multiplier, with a floor of 1. For
     * example, base 2 in "loose" (+2) with multiplier 2 gives 8; a null entity counts as base 1
     * and multiplier 1.
     */
    private static int getActualFormationSpacing(BaseCombatEntity entity, String formationType) {
        int unitSpacing = getUnitSpacing(entity);
        int formationSpacing = getFormationSpacingOffset(formationType);
        int spacingMultiplier = entity == null ? 1 : entity.getFormationSpacingMultiplier();
        return Math.max(1, (unitSpacing + formationSpacing) * spacingMultiplier);
    }

    private static int getUnitSpacing(BaseCombatEntity entity) {
        if (entity == null) {
            return 1;
        }
        // Takes the per-unit base spacing from DraggedFormationLayout, so dragged and non-dragged
        // formations space the same unit alike.
        return DraggedFormationLayout.resolveBaseSpacing(entity);
    }

    /**
     * Extra blocks added to a unit's base spacing for each formation type; loose shapes spread
     * units further apart and tight shapes add nothing.
     */
    private static int getFormationSpacingOffset(String formationType) {
        switch (formationType) {
            case "loose" -> {
                return 2;
            }
            case "line_loose" -> {
                return 1;
            }
            case "circle" -> {
                return 1;
            }
            case "tight", "line", "wedge" -> {
                return 0;
            }
            default -> {
                return 0;
            }
        }
    }

    /**
     * Estimates a group's extent in blocks along the forward axis, used only to space stacked
     * groups. It returns 1 for an empty group and mirrors the geometry each generator produces.
     */
    private static int estimateSubFormationDepth(String formationType, int unitCount, int actualSpacing) {
        if (unitCount <= 0) {
            return 1;
        }

        int spacing = Math.max(1, actualSpacing);
        switch (formationType) {
            case "circle" -> {
                // For a circle the estimate is the ring count from the area plus the empty rings,
                // times spacing, doubled for the diameter. For example, 20 units at spacing 1 give
                // ceil(sqrt(20 / π)) = 3, plus 1 empty ring, so radius 4 and depth 9.
                int ringEstimate = (int) Math.ceil(Math.sqrt(unitCount / Math.PI));
                int emptyRings = computeEmptyRings(unitCount, 0.30);
                int radius = Math.max(1, (ringEstimate + emptyRings) * spacing);
                return radius * 2 + 1;
            }
            case "wedge" -> {
                // Finds the smallest row count n with n(n + 1) / 2 >= unitCount. For example, 10
                // units give (sqrt(81) - 1) / 2 = 4 rows; at spacing 1 the row step is 2, so the
                // depth is 3 * 2 + 1 = 7.
                int rows = (int) Math.ceil((Math.sqrt(8.0D * unitCount + 1.0D) - 1.0D) / 2.0D);
                int depthSpacing = spacing + 1;
                return Math.max(1, (rows - 1) * depthSpacing + 1);
            }
            case "line", "line_loose" -> {
                // For a line the depth is its row count, the first element of the dimensions
                // array, spread at the group spacing.
                int[] lineDimensions = calculateRectangularDimensions(unitCount, "line");
                int lineHeight = Math.max(1, lineDimensions[0]);
                return Math.max(1, (lineHeight - 1) * spacing + 1);
            }
            default -> {
                int[] dimensions = calculateRectangularDimensions(unitCount, formationType);
                int height = Math.max(1, dimensions[0]);
                return Math.max(1, (height - 1) * spacing + 1);
            }
        }
    }

    /**
     * One spacing group's layout data; axisOffset is the only mutable field and is written by the
     * stacking loop and then by the re-centering loop.
     */
    private static class SubFormationSpec {
        private final int actualSpacing;
        private final int unitCount;
        private final int depth;
        private double axisOffset;

        private SubFormationSpec(int actualSpacing, int unitCount, int depth) {
            this.actualSpacing = actualSpacing;
            this.unitCount = unitCount;
            this.depth = depth;
            this.axisOffset = 0.0D;
        }
    }

    /**
     * Holds, for one formation call, the world, the reference unit and the center that unreachable
     * positions fall back toward.
     */
    private static class FormationSurfaceContext {
        /**
         * Number of interpolation steps from an unusable position back toward the center; the last
         * step lands on the center itself.
         */
        private static final int SUBLEVEL_FALLBACK_STEPS = 12;

        private final Level level;
        private final BaseCombatEntity referenceEntity;
        private final BlockPos center;
        private final boolean constrainToReferenceSubLevel;

        private FormationSurfaceContext(Level level, BaseCombatEntity referenceEntity, BlockPos center) {
            this.level = level;
            this.referenceEntity = referenceEntity;
            this.center = center;
            // Computed once per context, so each candidate position does not query the reference
            // unit's sub-level again.
            this.constrainToReferenceSubLevel = SableEntityRotationCompat.isInSableSubLevel(referenceEntity);
        }

        /**
         * Without a sub-level constraint every position passes; with one, a position must map into
         * the reference unit's coordinate space.
         */
        private boolean isInReferenceSubLevel(BlockPos pos) {
            return !constrainToReferenceSubLevel
                    || SableEntityRotationCompat.isInSameCoordinateSpace(referenceEntity, Vec3.atCenterOf(pos));
        }
    }

    /**
     * 生成矩形编队
     */
    private static List<BlockPos> generateRectangularFormation(BlockPos center, int numUnits, FormationSurfaceContext surfaceContext,
                                                               int spacing, float yaw, int formationHeight, int formationWidth) {
        // The start corner sits half the width and half the height of the grid before the center,
        // using integer division. For example, width 5 at spacing 2 gives columns -4 to 4, while
        // width 4 at spacing 1 gives -2 to 1, one block off toward negative.
        List<BlockPos> generatedPositions = new ArrayList<>();
        if (numUnits <= 0) {
            return generatedPositions;
        }

        BlockPos start = center.offset(
                -(formationWidth / 2 * spacing),
                0,
                -(formationHeight / 2 * spacing)
        );
        int counter = 0;
        // Filling runs from the last row and last column backward, so an incomplete row is row 0
        // and is filled from its high-column end. Each cell is rotated about the center before its
        // height is resolved.
        for (int i = formationHeight - 1; i >= 0; i--) {
            for (int j = formationWidth - 1; j >= 0 && counter < numUnits; j--) {
                BlockPos pos = start.offset(j * spacing, 0, i * spacing);
                BlockPos rotatedPos = rotatePosition(center, pos, yaw);
                BlockPos adjustedPos = resolveFormationSurfacePosition(rotatedPos, surfaceContext, 10);
                generatedPositions.add(adjustedPos);
                counter++;
            }
            if (counter >= numUnits) break;
        }
        return generatedPositions;
    }

    /**
     * 根据单位数量和编队类型计算矩形编队的维度 (高度/深度, 宽度/列数).
     * 对于 "tight", "loose" 等类型, 它会尝试逼近一个较紧凑、偏宽的形状.
     * 对于 "line" 类型, 它会尝试创建一个有限深度的长队列.
     *
     * @param numUnits 单位总数.
     * @param formationType 用于选择布局策略 ("line" 单独处理).
     * @return 一个长度为2的数组 [formationHeight, formationWidth].
     */
    public static int[] calculateRectangularDimensions(int numUnits, String formationType) {
        // Width is derived from height by rounding up, so height * width always covers numUnits. A
        // count of zero or less returns 0 x 0.
        int formationHeight;
        int formationWidth;

        if (numUnits <= 0) {
            return new int[]{0,0};
        }

        switch (formationType) {
            case "line":
                // 目标是创建一个相对较浅的线性阵型。
                // 行数 (深度) 会被限制在一个较小的、合理的范围内。
                // 使用 Math.sqrt(numUnits / 10.0) 作为基础，这样小规模部队也能形成更均衡的线。
                formationHeight = (int) Math.ceil(Math.sqrt(numUnits / 10.0));
                if (formationHeight == 0) formationHeight = 1; // 确保至少有一行
                // 根据行数和总单位数计算列数
                formationWidth = (int) Math.ceil((double) numUnits / formationHeight);
                break;
            case "loose":
            case "tight":
            default:
                // 通用策略：逼近一个较方正的阵列，略微偏向更宽。
                formationHeight = (int) Math.ceil(Math.sqrt(numUnits * 1.5 / 5.0));
                if (formationHeight == 0) formationHeight = 1;
                formationWidth = (int) Math.ceil((double) numUnits / formationHeight);

                // Ensure reasonable aspect ratio, prefer wider than taller for tight/loose
                if (formationWidth < formationHeight && numUnits > 1) { // if it became taller than wide
                    int temp = formationHeight;
                    formationHeight = formationWidth;
                    formationWidth = temp;
                }
                break;
        }
        //确保行数乘以列数不小于单位数，以防向上取整导致的微小不匹配
        if (formationHeight * formationWidth < numUnits) {
            if (formationWidth >= formationHeight) { // if wider or square-ish
                formationWidth = (int) Math.ceil((double) numUnits / formationHeight);
            } else { // if taller, recalculate height
                formationHeight = (int) Math.ceil((double) numUnits / formationWidth);
            }
        }
        if (numUnits == 1) { // 特殊情况，单人计为1x1
            formationHeight = 1;
            formationWidth = 1;
        }
        return new int[]{formationHeight, formationWidth};
    }


    /**
     * 计算空心圆阵应空出的中心环数.
     * 向上取整并确保至少保留1环空心。
     */
    private static int computeEmptyRings(int numUnits, double ratio) {
        // With more than three units, rings are counted until cumulative capacity (6, 12, 18, 25,
        // 31, 37, ...) covers the count. For example, 20 units need 3 rings and ceil(0.9) = 1 ring
        // is left empty; 100 units need 6 rings, leaving ceil(1.8) = 2.
        if (numUnits <= 3) {
            return 0; // 单位太少, 不做空心
        }
        // 根据单位总数计算需要多少环
        int unitsPlaced = 0;
        int ring = 0;
        // 逐环累加, 计算可容纳的单位数
        while (unitsPlaced < numUnits) {
            // 对于下一环的容量: 周长/spacing = 2π*(ring+1)
            int capacity = (int) Math.floor(2.0 * Math.PI * (ring + 1));
            unitsPlaced += capacity;
            ring++;
        }
        int totalRings = ring;
        // 空心环数 = 向上取整(总环数 * ratio) => 确保至少留出1环
        int emptyRings = (int) Math.ceil(totalRings * ratio);
        return Math.max(1, emptyRings);
    }

    /**
     * 生成基础环状编队(填满每一环),不带空心逻辑
     */
    private static List<BlockPos> generateCircularFormation(BlockPos center, int numUnits, FormationSurfaceContext surfaceContext,
                                                            int spacing, float yaw) {
        // Places rings at radius spacing * (k + 1) with capacities 6, 12, 18 and so on. The final,
        // partly filled ring spreads its units evenly over the full circle, and every ring starts
        // at the yaw angle.
        List<BlockPos> positions = new ArrayList<>(numUnits);
        if (numUnits <= 0) {
            return positions;
        }
        // 特殊情况: 就一个单位, 直接居中
        if (numUnits == 1) {
            positions.add(resolveFormationSurfacePosition(center, surfaceContext, 10));
            return positions;
        }
        // 转换yaw为弧度
        double yawRad = Math.toRadians(yaw);

        int unitsRemaining = numUnits;
        int ringIndex = 0;
        // 循环填满每一环
        while (unitsRemaining > 0) {
            // 该环半径 = spacing*(ringIndex+1)
            double r = spacing * (ringIndex + 1);
            // 计算当前环最多可容纳数 = floor(2πr / spacing)
            int maxInRing = (int) Math.floor((2.0 * Math.PI * r) / spacing);
            maxInRing = Math.max(1, maxInRing);

            // 实际放置数量 = min(maxInRing, unitsRemaining)
            int unitsThisRing = Math.min(maxInRing, unitsRemaining);
            // 该环角度步长
            double angleStep = 2.0 * Math.PI / unitsThisRing;
            for (int i = 0; i < unitsThisRing; i++) {
                // 当前角度，加上初始 yaw旋转
                double theta = i * angleStep + yawRad;
                // 坐标
                int dx = (int) Math.round(r * Math.cos(theta));
                int dz = (int) Math.round(r * Math.sin(theta));
                BlockPos rawPos = center.offset(dx, 0, dz);
                positions.add(resolveFormationSurfacePosition(rawPos, surfaceContext, 10));
            }
            unitsRemaining -= unitsThisRing;
            ringIndex++;
        }
        return positions;
    }


    /**
     * 智能空心圆阵,按 emptyRings 留中心空心,并实现两种环间处理:
     * 若下一环放不全,就把剩余单位平铺到上一环;
     * 否则正常铺满下一环.
     *
     * @param center      中心点
     * @param numUnits    单位总数
     * @param spacing     环间距
     * @param emptyRings  中心留空的环数
     * @param yaw         初始旋转角度(度)
     * @return 生成的BlockPos列表
     */
    private static List<BlockPos> generateSmartHollowCircularFormation(BlockPos center, int numUnits, FormationSurfaceContext surfaceContext,
                                                                       int spacing, int emptyRings, float yaw) {
        // Unlike generateCircularFormation, the first ring is at radius spacing * (emptyRings +
        // 1), leaving the middle hollow.
        List<BlockPos> positions = new ArrayList<>(numUnits);
        if (numUnits <= 0) {
            return positions;
        }

        // 边界检查:单位很少或无需空心
        if (numUnits <= 3 || emptyRings == 0) {
            return generateCircularFormation(center, numUnits, surfaceContext, spacing, yaw);
        }

        double yawRad = Math.toRadians(yaw);
        int unitsRemaining = numUnits;
        int ringIdx = emptyRings;        // 从第 emptyRings 圈开始

        // lastRingStart 记录上一环的 positions 索引, 并且初始为 -1 表示"还没铺过任何环"
        int lastRingStart = -1;

        while (unitsRemaining > 0) {
            double r = spacing * (ringIdx + 1);
            // 本圈最大容量（至少 1）
            int cap = (int) Math.floor(2 * Math.PI * r / spacing);
            cap = Math.max(1, cap);

            // --- 第一圈容量降级 ---
            if (unitsRemaining < cap && lastRingStart < 0) {
                // 第一圈就放不满时,用剩余单位数作为实际容量 cap
                cap = unitsRemaining;
            }

            if (unitsRemaining >= cap) {
                // 这一圈能全放
                lastRingStart = positions.size();
                double angleStep = 2 * Math.PI / cap;
                for (int i = 0; i < cap; i++) {
                    double theta = i * angleStep + yawRad;
                    int dx = (int) Math.round(r * Math.cos(theta));
                    int dz = (int) Math.round(r * Math.sin(theta));
                    BlockPos raw = center.offset(dx, 0, dz);
                    positions.add(resolveFormationSurfacePosition(raw, surfaceContext, 10));
                }
                unitsRemaining -= cap;
                ringIdx++;

            } else {
                // 能进入这里,说明前面已铺出至少一环,把剩余单位重铺到上一环
                List<BlockPos> lastRing = positions.subList(lastRingStart, positions.size());
                int newCount = lastRing.size() + unitsRemaining;
                lastRing.clear();

                // ringIdx was already incremented, so spacing * ringIdx is the radius of the ring
                // being rebuilt.
                double rLast = spacing * ringIdx;
                double angleStep = 2 * Math.PI / newCount;
                for (int i = 0; i < newCount; i++) {
                    double theta = i * angleStep + yawRad;
                    int dx = (int) Math.round(rLast * Math.cos(theta));
                    int dz = (int) Math.round(rLast * Math.sin(theta));
                    BlockPos raw = center.offset(dx, 0, dz);
                    lastRing.add(resolveFormationSurfacePosition(raw, surfaceContext, 10));
                }

                // 本轮就此打住
                unitsRemaining = 0;
            }
        }

        return positions;
    }

    /**
     * 生成楔形编队（前排人数按递增排列，整体向后偏移以对齐中心）
     */
    private static List<BlockPos> generateWedgeFormation(
            BlockPos center,
            int numUnits,
            FormationSurfaceContext surfaceContext,
            int lateralSpacing,
            int depthSpacing,
            float yaw
    ) {
        List<BlockPos> positions = new ArrayList<>(numUnits);
        if (numUnits <= 0) {
            return positions;
        }

        double yawRad = Math.toRadians(yaw);
        // Uses its own forward vector (sin, 0, -cos) from the yaw, with right perpendicular to it
        // in the horizontal plane.
        Vec3 forward = new Vec3(Math.sin(yawRad), 0.0D, -Math.cos(yawRad)).normalize();
        Vec3 right = new Vec3(forward.z, 0.0D, -forward.x);

        // 1. 按顺序填充每一行，行人数递增
        List<Integer> rowSizes = new ArrayList<>();
        // Row sizes grow by one per row until units run out, so 7 units give rows of 1, 2, 3 and
        // 1.
        int unitsLeft = numUnits;
        int row = 1;
        while (unitsLeft > 0) {
            int take = Math.min(row, unitsLeft);
            rowSizes.add(take);
            unitsLeft -= take;
            row++;
        }

        // 2. 计算整体偏移（将整个编队整体向后移动，让中心不变）
        int totalRows = rowSizes.size();
        // Row 0 sits rowsAhead * depthSpacing behind the center along this forward vector, and
        // each later row steps depthSpacing forward, so the rows' midpoint falls on the center.
        // For example, 4 rows with depthSpacing 2 sit at -3, -1, 1 and 3.
        double rowsAhead = (totalRows - 1) / 2.0;
        Vec3 tipOffset = forward.scale(-depthSpacing * rowsAhead);
        BlockPos tipPos = center.offset((int) Math.round(tipOffset.x), 0, (int) Math.round(tipOffset.z));

        // 3. 生成每一排的位置（中间对齐）
        for (int rowIdx = 0; rowIdx < totalRows; rowIdx++) {
            int rowCount = rowSizes.get(rowIdx);

            Vec3 centerOffset = forward.scale(depthSpacing * rowIdx);
            BlockPos rowCenter = tipPos.offset((int) Math.round(centerOffset.x), 0, (int) Math.round(centerOffset.z));

            // 对称横向偏移：0, +1, -1, +2, -2...
            int offsetStep = 0;
            for (int i = 0; i < rowCount; i++) {
                int lateral = offsetStep * lateralSpacing;
                Vec3 sideOffset = right.scale(lateral);
                BlockPos raw = rowCenter.offset((int) Math.round(sideOffset.x), 0, (int) Math.round(sideOffset.z));
                positions.add(resolveFormationSurfacePosition(raw, surfaceContext, 10));

                // Turns the step sequence into 0, +1, -1, +2, -2, ..., so each row fills from its
                // middle outward, alternating sides.
                offsetStep = (offsetStep > 0) ? -offsetStep : -offsetStep + 1;
            }
        }
        return positions;
    }


    /**
     * 垂直调整坐标 (寻找最近的合适地面)
     */
    public static BlockPos adjustYCoordinate(BlockPos pos, Level level, int maxOffset) {
        // Standalone height adjustment that uses the position itself as the fallback center and
        // passes no reference unit.
        return adjustYCoordinate(pos, new FormationSurfaceContext(level, null, pos), maxOffset);
    }

    /**
     * Without a context or center the position is returned as is. Otherwise the height is
     * adjusted, and the result is accepted when it is suitable ground within maxOffset of the
     * center's Y.
     */
    private static BlockPos resolveFormationSurfacePosition(BlockPos pos, FormationSurfaceContext surfaceContext, int maxOffset) {
        if (pos == null || surfaceContext == null || surfaceContext.center == null) {
            return pos;
        }

        BlockPos adjusted = adjustYCoordinate(pos, surfaceContext, maxOffset);
        if (isResolvedFormationSurface(adjusted, surfaceContext, maxOffset)) {
            return adjusted;
        }

        // Outside a sub-level, the first adjustment is returned even when it is unsuitable, and no
        // search toward the center is made.
        if (!surfaceContext.constrainToReferenceSubLevel) {
            return adjusted;
        }

        // 逐步向中心插值，寻找可用的地面
        for (int step = 1; step <= FormationSurfaceContext.SUBLEVEL_FALLBACK_STEPS; step++) {
            double t = step / (double) FormationSurfaceContext.SUBLEVEL_FALLBACK_STEPS;
            BlockPos candidate = new BlockPos(
                    (int) Math.round(lerp(pos.getX(), surfaceContext.center.getX(), t)),
                    (int) Math.round(lerp(pos.getY(), surfaceContext.center.getY(), t)),
                    (int) Math.round(lerp(pos.getZ(), surfaceContext.center.getZ(), t))
            );
            adjusted = adjustYCoordinate(candidate, surfaceContext, maxOffset);
            if (isResolvedFormationSurface(adjusted, surfaceContext, maxOffset)) {
                return adjusted;
            }
        }

        return adjustYCoordinate(surfaceContext.center, surfaceContext, maxOffset);
    }

    private static double lerp(double start, double end, double t) {
        return start + (end - start) * t;
    }

    /**
     * The height check is against the context center's Y, not the original position's. For
     * example, with center Y 64 and maxOffset 10, ground resolved at Y 75 is rejected.
     */
    private static boolean isResolvedFormationSurface(BlockPos pos, FormationSurfaceContext surfaceContext, int maxOffset) {
        return pos != null
                && surfaceContext != null
                && surfaceContext.center != null
                && isGroundSuitable(pos, surfaceContext)
                && Math.abs(pos.getY() - surfaceContext.center.getY()) <= maxOffset;
    }

}
