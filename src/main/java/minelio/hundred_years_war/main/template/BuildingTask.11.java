/*
 * Turns a template's prepared block placements into changes on a VirtualWorld built from a terrain
 * snapshot, and checks the site before anything is written. buildAsyncResult drives the whole
 * process. It can check water-surface alignment first. It then scans each footprint column
 * downward to fill a connection layer and measure support, and checks the burial ratio and
 * replaceability. After that it runs terrain transition, pre-cleaning and the actual placements,
 * and packs the outcome into an AsyncBuildResult. Placements travel section by section as packed
 * relative positions, and each stage rebuilds world coordinates from the section key. A failed
 * check or a thrown exception returns a failure result, never a partial success.
 */
package minelio.hundred_years_war.main.template;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import minelio.hundred_years_war.main.utils.BlockCleanupUtil;

public class BuildingTask {

    /**
     * Divisor in shouldUseSectionOrder; a value of zero or less makes that method always pick
     * section order.
     */
    private long totalBuildTime;
    /**
     * Only passed through into the success result; the build steps shown here do not read it.
     */
    private final boolean generateRoads;
    /**
     * When false, shouldUseSectionOrder returns true whatever totalBuildTime holds.
     */
    private final boolean useBuildTime;
    /**
     * Supplies the connection-layer block choice, the minimum support rate and the replaceability
     * test used by the terrain checks and the placement loop.
     */
    private final TemplatePlacementRules placementRules;

    /**
     * 单个方块放置信息
     */
    private static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;
        /**
         * Set to true for blocks generated to fill the gap under the footprint, as opposed to
         * blocks that come from the template.
         */
        final boolean isConnectionLayer;
        final boolean isPlaceholderClear;

        /**
         * The shorter constructors default both flags to false, which gives an ordinary template
         * block.
         */
        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this(worldPos, state, tileData, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer) {
            this(worldPos, state, tileData, isConnectionLayer, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer, boolean isPlaceholderClear) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
            this.isConnectionLayer = isConnectionLayer;
            this.isPlaceholderClear = isPlaceholderClear;
        }
    }

    /**
     * One section's placements stored as parallel arrays that share an entry index. A world
     * position is rebuilt from sectionKey plus the packed short: section x 2 has origin 32, so
     * relative x 5 gives world x 37.
     */
    private static final class PreparedPlacementSection {
        final long sectionKey;
        final short[] relativePositions;
        final BlockState[] states;
        /**
         * Null when the section carries no tile data, so readers must check it before indexing, as
         * buildAsyncResult does.
         */
        final net.minecraft.nbt.CompoundTag[] tileData;
        /**
         * Bit i set means entry i clears its position to air, and placePreparedBlockAsync then
         * ignores states[i].
         */
        final BitSet placeholderClears;
        int writeIndex;

        /**
         * The arrays are sized once, and size() reports that capacity; readers iterate every slot
         * up to it.
         */
        PreparedPlacementSection(long sectionKey, int size, boolean hasTileData) {
            this.sectionKey = sectionKey;
            this.relativePositions = new short[size];
            this.states = new BlockState[size];
            this.tileData = hasTileData ? new net.minecraft.nbt.CompoundTag[size] : null;
            this.placeholderClears = new BitSet(size);
        }

        int size() {
            return relativePositions.length;
        }
    }

    private static final class PreparedPlacementData {
        final List<PreparedPlacementSection> sections;
        /**
         * isEmpty is judged by this count, not by whether sections holds any elements.
         */
        final int totalPlacements;

        PreparedPlacementData(List<PreparedPlacementSection> sections, int totalPlacements) {
            this.sections = sections;
            this.totalPlacements = totalPlacements;
        }

        boolean isEmpty() {
            return totalPlacements == 0;
        }
    }

    private boolean failed = false;

    /**
     * 连接层方块列表
     */
    private List<BlockPlacement> connectionPlacements = new ArrayList<>();

    /**
     * Carries the measured burial ratio together with the allowed bounds, so the failure result
     * can report all three.
     */
    private static final class BurialFailureInfo {

        final double ratio;
        final double min;
        final double max;

        BurialFailureInfo(double ratio, double min, double max) {
            this.ratio = ratio;
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Takes every non-air template position and clears it when it is a pre-clean candidate. It
     * also clears the contiguous run of candidates stacked directly above it, so candidate blocks
     * resting on the footprint are gone before placement begins.
     */
    private void preCleanPreparedPlacementColumnsAsync(VirtualWorld virtualMap, PreparedPlacementData placements) {
        if (placements == null || placements.isEmpty()) {
            return;
        }

        // Keyed by the exact packed position, so a position already handled is not scanned again
        // within this call.
        CompactSectionPositionSet visitedColumns = new CompactSectionPositionSet();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The upward walk stops at the build height, as well as at air or a block that is not a
        // candidate.
        int maxY = virtualMap.getMaxBuildHeight();

        for (PreparedPlacementSection section : placements.sections) {
            // Section coordinates shifted left by 4 give the block origin of the 16-block-wide
            // section.
            int originX = SectionPos.x(section.sectionKey) << 4;
            int originY = SectionPos.y(section.sectionKey) << 4;
            int originZ = SectionPos.z(section.sectionKey) << 4;
            for (int index = 0; index < section.size(); index++) {
                BlockState desired = section.states[index];
                if (desired == null || desired.isAir()) {
                    continue;
                }
                short packed = section.relativePositions[index];
                cursor.set(
                    originX + SectionPos.sectionRelativeX(packed),
                    originY + SectionPos.sectionRelativeY(packed),
                    originZ + SectionPos.sectionRelativeZ(packed)
                );
                // add returns false for a position already present, which skips it.
                if (!visitedColumns.add(cursor.asLong())) {
                    continue;
                }

                BlockState baseState = virtualMap.getBlockState(cursor);
                if (BlockCleanupUtil.isPreCleanCandidate(baseState)) {
                    clearTargetPositionAsync(virtualMap, cursor, baseState);
                }

                // 向上清理连续的可预清理方块
                cursor.move(Direction.UP);
                while (cursor.getY() < maxY) {
                    BlockState state = virtualMap.getBlockState(cursor);
                    // The walk ends at the first air or non-candidate block, so only an unbroken
                    // stack is cleared; a gap stops it.
                    if (state.isAir() || !BlockCleanupUtil.isPreCleanCandidate(state)) {
                        break;
                    }
                    clearTargetPositionAsync(virtualMap, cursor, state);
                    cursor.move(Direction.UP);
                }
            }
        }
    }

    /**
     * Runs every validation and placement against a VirtualWorld created from input.snapshot.
     * Order matters: the support scan reads the virtual world before terrain transition and
     * placements change it. Returns at the first failing check; counters gathered on the way go
     * into the success result, and each phase is timed for logging.
     */
    private AsyncBuildResult buildAsyncResult(AsyncBuildInput input) {
        long asyncStartedAt = System.nanoTime();
        try {
            VirtualWorld virtualMap = new VirtualWorld(input.snapshot, input.certifiedAdmission);
            // Applies only when the anchor block holds water. Every template block on the
            // connectionLayerBaseY layer must then have water at the anchor's Y in its own column,
            // or the build fails naming that column.
            if (input.templateRequestsWaterSurfaceValidation && input.position != null) {
                FluidState anchorFluid = virtualMap.getBlockState(input.position).getFluidState();
                if (anchorFluid.is(FluidTags.WATER)) {
                    int waterSurfaceY = input.position.getY();
                    for (PreparedPlacementSection section : input.basePlacements.sections) {
                        int sectionBaseY = SectionPos.y(section.sectionKey) << 4;
                        for (int index = 0; index < section.size(); index++) {
                            // Entries flagged by isValidationPlaceholder are left out of this scan
                            // and of every later validation scan.
                            if (isValidationPlaceholder(section.states[index], section.placeholderClears.get(index))) {
                                continue;
                            }
                            short packed = section.relativePositions[index];
                            if (sectionBaseY + SectionPos.sectionRelativeY(packed) != input.connectionLayerBaseY) {
                                continue;
                            }
                            int worldX = (SectionPos.x(section.sectionKey) << 4) + SectionPos.sectionRelativeX(packed);
                            int worldZ = (SectionPos.z(section.sectionKey) << 4) + SectionPos.sectionRelativeZ(packed);
                            if (!virtualMap.getBlockState(worldX, waterSurfaceY, worldZ)
                                .getFluidState().is(FluidTags.WATER)) {
                                return AsyncBuildResult.failure(String.format(
                                    Locale.ROOT,
                                    "Water surface validation failed at (%d,%d,%d)",
                                    worldX,
                                    waterSurfaceY,
                                    worldZ
                                ));
                            }
                        }
                    }
                }
            }

            Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal = new Long2ObjectOpenHashMap<>();
            List<BlockPlacement> connectionPlacements = new ArrayList<>();
            // Unseeded, so the connection-layer block choices differ from one run to the next.
            Random connectionLayerRandom = new Random();

            int connectionLayerActual = 0;
            int connectionLayerMaxDepthReachedLocal = 0;
            int supportCheckedColumnsLocal = 0;
            int supportedColumnsLocal = 0;
            double supportRatioForDebug = 0.0D;
            double burialRatioForDebug = 0.0D;

            long connectionLayerStartedAt = System.nanoTime();
            // The column scan also feeds the support check and the debug ratios, so it runs
            // whenever any of these flags asks for it, not only when a connection layer is
            // generated.
            if (input.generateConnectionLayer || input.terrainCheck || input.certifiedAdmission || input.placementDebug) {
                // Per XZ column, these maps hold the lowest template position at or below maxScanY
                // and that position's block state; the state later guides the fill block choice.
                Long2ObjectOpenHashMap<BlockPos> lowestByXZ = new Long2ObjectOpenHashMap<>();
                Long2ObjectOpenHashMap<BlockState> blockStateByXZ = new Long2ObjectOpenHashMap<>();
                int maxScanY = input.connectionLayerBaseY;
                for (PreparedPlacementSection section : input.basePlacements.sections) {
                    int originX = SectionPos.x(section.sectionKey) << 4;
                    int originY = SectionPos.y(section.sectionKey) << 4;
                    int originZ = SectionPos.z(section.sectionKey) << 4;
                    for (int index = 0; index < section.size(); index++) {
                        if (isValidationPlaceholder(section.states[index], section.placeholderClears.get(index))) {
                            continue;
                        }
                        short packed = section.relativePositions[index];
                        int y = originY + SectionPos.sectionRelativeY(packed);
                        // Blocks above the connection-layer base Y are ignored, so a column's
                        // lowest block comes only from that layer and below.
                        if (y > maxScanY) {
                            continue;
                        }
                        int x = originX + SectionPos.sectionRelativeX(packed);
                        int z = originZ + SectionPos.sectionRelativeZ(packed);
                        // X 放高 32 位、Z 放低 32 位组成列键
                        long xzKey = ((long)x << 32) ^ (z & 0xFFFFFFFFL);
                        BlockPos currentLowest = lowestByXZ.get(xzKey);
                        // Only a strictly lower y replaces the entry, so at equal y the first
                        // entry seen wins.
                        if (currentLowest == null || y < currentLowest.getY()) {
                            lowestByXZ.put(xzKey, new BlockPos(x, y, z));
                            blockStateByXZ.put(xzKey, section.states[index]);
                        }
                    }
                }

                if (!lowestByXZ.isEmpty()) {
                    // A configured depth of zero or less falls back to 10 steps.
                    int maxDepth = input.connectionLayerDepth > 0 ? input.connectionLayerDepth : 10;
                    for (Long2ObjectMap.Entry<BlockPos> entry : lowestByXZ.long2ObjectEntrySet()) {
                        BlockPos baseLowest = entry.getValue();
                        BlockState blockState = blockStateByXZ.get(entry.getLongKey());
                        BlockPos belowPos = baseLowest.below();
                        // A column whose lowest block sits at the world floor counts as checked
                        // but never as supported.
                        if (belowPos.getY() < virtualMap.getMinBuildHeight()) {
                            supportCheckedColumnsLocal++;
                            continue;
                        }

                        BlockState belowState = virtualMap.getBlockState(belowPos);
                        // Without connection-layer generation, each column only tests whether the
                        // block directly below is solid; solid ones are counted and marked with
                        // preserveSupport.
                        if (!input.generateConnectionLayer) {
                            supportCheckedColumnsLocal++;
                            if (isSolidSupport(belowState)) {
                                supportedColumnsLocal++;
                                virtualMap.preserveSupport(belowPos);
                            }
                            continue;
                        }

                        // The block below cannot be replaced, so the column already rests on
                        // terrain; it is counted for support and gets no fill.
                        if (!canReplaceForConnectionLayer(belowState)) {
                            supportCheckedColumnsLocal++;
                            if (isSolidSupport(belowState)) {
                                supportedColumnsLocal++;
                                virtualMap.preserveSupport(belowPos);
                            }
                            continue;
                        }

                        // Counts the columns that need filling; this is the denominator of the
                        // uneven-terrain ratio.
                        connectionLayerActual++;
                        boolean reachedMaxDepth = false;
                        int stepDepth = 0;
                        BlockPos lastSafeBelowPos = belowPos;
                        // Fills downward one block per step until it meets a block that cannot be
                        // replaced or reaches maxDepth. For example, with maxDepth 3 and the
                        // lowest block at y 64, if y 63 and 62 are replaceable and y 61 is not, y
                        // 63 and 62 are filled and lastSafeBelowPos becomes y 61.
                        while (stepDepth < maxDepth) {
                            stepDepth++;
                            BlockPos currentPos = baseLowest.below(stepDepth);
                            // Running past the world floor during the fill counts as reaching
                            // maximum depth.
                            if (currentPos.getY() < virtualMap.getMinBuildHeight()) {
                                reachedMaxDepth = true;
                                break;
                            }
                            BlockState currentState = virtualMap.getBlockState(currentPos);
                            if (!canReplaceForConnectionLayer(currentState)) {
                                lastSafeBelowPos = currentPos;
                                break;
                            }
                            if (input.generateConnectionLayer) {
                                // The column's lowest template state goes to placementRules, which
                                // picks the fill block using this method's random source.
                                BlockState selectedState = placementRules.selectConnectionLayerState(connectionLayerRandom::nextInt, blockState);
                                connectionPlacements.add(new BlockPlacement(currentPos, selectedState, null, true));
                            }
                            lastSafeBelowPos = currentPos.below();
                        }

                        // Holds only when all maxDepth steps ran without a blocker, since
                        // lastSafeBelowPos then sits one below the deepest fill. With maxDepth 3
                        // and base y 64 that is y 60, and the column counts as reaching max depth
                        // if y 60 is below the world or still replaceable.
                        if (stepDepth >= maxDepth && lastSafeBelowPos.equals(baseLowest.below(maxDepth + 1))) {
                            BlockPos finalCheckPos = baseLowest.below(maxDepth + 1);
                            if (finalCheckPos.getY() < virtualMap.getMinBuildHeight()) {
                                reachedMaxDepth = true;
                            } else {
                                BlockState finalState = virtualMap.getBlockState(finalCheckPos);
                                if (canReplaceForConnectionLayer(finalState)) {
                                    reachedMaxDepth = true;
                                }
                            }
                        }

                        if (reachedMaxDepth) {
                            connectionLayerMaxDepthReachedLocal++;
                        }

                        supportCheckedColumnsLocal++;
                        // Support is tested at the block that stopped the fill, and that block is
                        // preserved when solid.
                        if (lastSafeBelowPos.getY() >= virtualMap.getMinBuildHeight() && isSolidSupport(virtualMap.getBlockState(lastSafeBelowPos))) {
                            supportedColumnsLocal++;
                            virtualMap.preserveSupport(lastSafeBelowPos);
                        }
                    }

                    // For example, 20 filled columns with 3 reaching maximum depth give a ratio of
                    // 0.15 and fail; 2 give exactly 0.1 and pass.
                    if (input.terrainCheck && connectionLayerActual > 0) {
                        float maxDepthRatio = (float) connectionLayerMaxDepthReachedLocal / connectionLayerActual;
                        if (maxDepthRatio > 0.1f) {
                            String reason = "Terrain too uneven - more than 10% of positions reach maximum depth";
                            return AsyncBuildResult.failure(reason);
                        }
                    }
                }

                // Zero checked columns give a ratio of 0 instead of a division by zero.
                supportRatioForDebug = supportCheckedColumnsLocal <= 0 ? 0.0D : (double) supportedColumnsLocal / supportCheckedColumnsLocal;
                // A minimum of 0 turns the check off, and the 1e-6 margin keeps rounding from
                // failing a ratio equal to the minimum. For example, 45 of 50 supported columns
                // give 0.90, which fails against a 0.95 minimum.
                if (input.terrainCheck && placementRules.getMinSupportRate() > 0.0 && supportRatioForDebug + 1.0e-6 < placementRules.getMinSupportRate()) {
                    String reason = String.format(Locale.ROOT, "Support ratio %.2f is below required %.2f", supportRatioForDebug, placementRules.getMinSupportRate());
                    return AsyncBuildResult.failure(reason, null, supportRatioForDebug, burialRatioForDebug);
                }
            }
            logNaturalGenerationPhase("connection_support", connectionLayerStartedAt);

            // Certified admissions skip the burial and replacement checks entirely; otherwise they
            // run when burial validation or placement debugging asks for them.
            if (!input.certifiedAdmission && (input.burialValidationRequired || input.placementDebug) && !input.basePlacements.isEmpty()) {
                long burialStartedAt = System.nanoTime();
                int placedWithinExistingTerrainLocal = 0;
                int totalPlacementsForBurialLocal = 0;
                for (PreparedPlacementSection section : input.basePlacements.sections) {
                    int originX = SectionPos.x(section.sectionKey) << 4;
                    int originY = SectionPos.y(section.sectionKey) << 4;
                    int originZ = SectionPos.z(section.sectionKey) << 4;
                    for (int index = 0; index < section.size(); index++) {
                        if (isValidationPlaceholder(section.states[index], section.placeholderClears.get(index))) {
                            continue;
                        }
                        short packed = section.relativePositions[index];
                        int x = originX + SectionPos.sectionRelativeX(packed);
                        int y = originY + SectionPos.sectionRelativeY(packed);
                        int z = originZ + SectionPos.sectionRelativeZ(packed);
                        // Every checked position must lie inside the snapshot; a gap aborts the
                        // build instead of being treated as air.
                        if (!input.snapshot.contains(x, y, z)) {
                            return AsyncBuildResult.failure("Terrain snapshot missing at " + x + ", " + y + ", " + z);
                        }
                        BlockState snapshotState = input.snapshot.getBlockState(x, y, z);
                        totalPlacementsForBurialLocal++;
                        // Any non-air snapshot block at a template position counts as buried,
                        // whatever block it is.
                        if (!snapshotState.isAir()) {
                            placedWithinExistingTerrainLocal++;
                        }
                        // Here a failed replacement test aborts the build, while the same test in
                        // the placement loop below only skips the block.
                        if (input.terrainCheck && !placementRules.canReplace(snapshotState)) {
                            return AsyncBuildResult.failure("Replacement validation failed at " + x + ", " + y + ", " + z + ": " + snapshotState);
                        }
                    }
                }

                double denominator = totalPlacementsForBurialLocal;
                double burialRatioValue = denominator <= 0.0 ? 0.0 : (double) placedWithinExistingTerrainLocal / denominator;
                // For example, 30 buried of 120 positions give 0.25, which passes a [0.2, 0.5]
                // range; the 1e-6 margin on both bounds accepts values equal to a bound.
                burialRatioValue = Mth.clamp(burialRatioValue, 0.0, 1.0);
                burialRatioForDebug = burialRatioValue;
                if (input.burialValidationRequired && (burialRatioValue + 1.0e-6 < input.minBurialRate || burialRatioValue - 1.0e-6 > input.maxBurialRate)) {
                    String burialReason = String.format(Locale.ROOT,
                        "Burial ratio %.4f outside allowed range [%.4f, %.4f] (%d/%d original terrain positions)",
                        burialRatioValue, input.minBurialRate, input.maxBurialRate,
                        placedWithinExistingTerrainLocal, totalPlacementsForBurialLocal);
                    return AsyncBuildResult.failure(burialReason,
                        new BurialFailureInfo(burialRatioValue, input.minBurialRate, input.maxBurialRate),
                        supportRatioForDebug,
                        burialRatioForDebug);
                }
                logNaturalGenerationPhase("burial_replacement", burialStartedAt);
            }

            // Terrain transition runs only after every check has passed, and it records into the
            // same covered-state map that the placements fill later.
            long terrainStartedAt = System.nanoTime();
            applyTerrainTransitionAsync(virtualMap, coveredBlockStatesLocal, input.terrainTransitionFootprintColumns);
            logNaturalGenerationPhase("terrain_transition", terrainStartedAt);

            long blueprintStartedAt = System.nanoTime();
            // Pre-cleaning for both template and connection positions happens before any placement
            // writes to the virtual world.
            preCleanPreparedPlacementColumnsAsync(virtualMap, input.basePlacements);
            preCleanPlacementColumnsAsync(virtualMap, connectionPlacements);

            Long2ObjectOpenHashMap<CompoundTag> tileDataByPosLocal = new Long2ObjectOpenHashMap<>();
            // Collects positions that end up holding a real block from this build; they are
            // returned as a long array in the result.
            CompactSectionPositionSet demolitionPositionSetLocal = new CompactSectionPositionSet();
            int successfulPlacements = 0;
            int failedPlacements = 0;
            BlockPos.MutableBlockPos placementCursor = new BlockPos.MutableBlockPos();
            for (PreparedPlacementSection section : input.basePlacements.sections) {
                int originX = SectionPos.x(section.sectionKey) << 4;
                int originY = SectionPos.y(section.sectionKey) << 4;
                int originZ = SectionPos.z(section.sectionKey) << 4;
                for (int index = 0; index < section.size(); index++) {
                    short packed = section.relativePositions[index];
                    placementCursor.set(
                        originX + SectionPos.sectionRelativeX(packed),
                        originY + SectionPos.sectionRelativeY(packed),
                        originZ + SectionPos.sectionRelativeZ(packed)
                    );
                    boolean placeholderClear = section.placeholderClears.get(index);
                    // Certified builds need snapshot coverage at every position, placeholders
                    // included, and abort at the first gap.
                    if (input.certifiedAdmission
                        && !input.snapshot.contains(placementCursor.getX(), placementCursor.getY(), placementCursor.getZ())) {
                        return AsyncBuildResult.failure("Certified construction snapshot missing at "
                            + placementCursor);
                    }
                    // In terrain-check mode, a non-placeholder position whose snapshot block
                    // cannot be replaced is skipped silently and counts as neither a success nor a
                    // failure.
                    if (!isValidationPlaceholder(section.states[index], placeholderClear)
                        && input.terrainCheck
                        && !placementRules.canReplace(input.snapshot.getBlockState(placementCursor))) {
                        continue;
                    }
                    CompoundTag tileDataForPlacement = section.tileData == null ? null : section.tileData[index];
                    if (placePreparedBlockAsync(virtualMap, placementCursor, section.states[index], tileDataForPlacement,
                        placeholderClear,
                        coveredBlockStatesLocal, tileDataByPosLocal)) {
                        successfulPlacements++;
                        BlockState desired = section.states[index];
                        // Placeholder clears and air placements are kept out of the demolition
                        // set.
                        if (!placeholderClear && desired != null && !desired.isAir()) {
                            demolitionPositionSetLocal.add(placementCursor.asLong());
                        }
                    } else if (input.certifiedAdmission) {
                        return AsyncBuildResult.failure("Certified construction cannot place block at "
                            + placementCursor + ": " + virtualMap.getBlockState(placementCursor));
                    } else {
                        failedPlacements++;
                    }
                }
            }

            for (BlockPlacement placement : connectionPlacements) {
                // The virtual world has changed since the column scan, so each connection position
                // is read again and skipped if it is no longer replaceable.
                if (!canReplaceForConnectionLayer(virtualMap.getBlockState(placement.worldPos))) {
                    continue;
                }
                if (placeBlockAsync(virtualMap, placement, coveredBlockStatesLocal, tileDataByPosLocal)) {
                    successfulPlacements++;
                    if (placement.state != null && !placement.state.isAir()) {
                        demolitionPositionSetLocal.add(placement.worldPos.asLong());
                    }
                } else if (input.certifiedAdmission) {
                    return AsyncBuildResult.failure("Certified construction cannot fill connection at "
                        + placement.worldPos + ": " + virtualMap.getBlockState(placement.worldPos));
                } else {
                    failedPlacements++;
                }
            }
            logNaturalGenerationPhase("blueprint", blueprintStartedAt);

            // Section order is decided from the total number of changes recorded in the virtual
            // world.
            AsyncBuildResult result = AsyncBuildResult.success(
                virtualMap,
                coveredBlockStatesLocal,
                tileDataByPosLocal,
                connectionPlacements,
                successfulPlacements,
                failedPlacements,
                connectionLayerActual,
                connectionLayerMaxDepthReachedLocal,
                supportRatioForDebug,
                burialRatioForDebug,
                shouldUseSectionOrder(virtualMap.getTotalChanges()),
                generateRoads,
                demolitionPositionSetLocal.toLongArray()
            );
            logNaturalGenerationPhase("async_total", asyncStartedAt);
            return result;
        } catch (Exception e) {
            logNaturalGenerationPhase("async_failed", asyncStartedAt);
            return AsyncBuildResult.failure("Async build failed: " + e.getMessage());
        }
    }

    /**
     * Picks section order when build time is off or not positive, or when changes per unit of
     * totalBuildTime exceed 4096. For example, 500000 changes over 100 give 5000 and section
     * order; over 200 they give 2500 and not.
     */
    private boolean shouldUseSectionOrder(int totalBlockChanges) {
        if (!useBuildTime || totalBuildTime <= 0) {
            return true;
        }
        double blocksPerTick = (double) totalBlockChanges / totalBuildTime;
        return blocksPerTick > 4096.0;
    }

    /**
     * Applies one template entry to the virtual world and returns whether the position now holds
     * what the entry asks for. Covered states and tile data go into the caller's maps, keyed by
     * packed position.
     */
    private boolean placePreparedBlockAsync(VirtualWorld virtualMap, BlockPos targetPos, BlockState desiredState,
                                            CompoundTag tileData, boolean placeholderClear,
                                            Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal,
                                            Long2ObjectOpenHashMap<CompoundTag> tileDataByPosLocal) {
        BlockState current = virtualMap.getBlockState(targetPos);
        long packedPos = targetPos.asLong();
        // A placeholder clear always succeeds: the previous state is recorded even when it is air,
        // and the block is set to air only if it isn't already.
        if (placeholderClear) {
            recordCoveredBlockState(coveredBlockStatesLocal, packedPos, current);
            if (!current.isAir()) {
                virtualMap.setBlockState(targetPos, Blocks.AIR.defaultBlockState());
            }
            return true;
        }
        // A non-placeholder entry without a state cannot be placed and reports failure.
        if (desiredState == null) {
            return false;
        }

        // 不可破坏的方块不记录为被覆盖方块
        boolean shouldRegister = !current.isAir() && current.getDestroySpeed(EmptyBlockGetter.INSTANCE, targetPos) != -1.0F;
        if (shouldRegister) {
            recordCoveredBlockState(coveredBlockStatesLocal, packedPos, current);
        }

        // The block already has the desired state, so nothing is written, but any tile data is
        // still stored in tileDataByPosLocal.
        if (current.equals(desiredState)) {
            if (tileData != null) {
                tileDataByPosLocal.put(packedPos, tileData);
            }
            return true;
        }

        // If the current block cannot be cleared, placement fails; any covered-state entry
        // recorded above stays in the map.
        if (!clearTargetPositionAsync(virtualMap, targetPos, current)) {
            return false;
        }

        // Tile data is stored only after the new state has been written.
        virtualMap.setBlockState(targetPos, desiredState);
        if (tileData != null) {
            tileDataByPosLocal.put(packedPos, tileData);
        }
        return true;
    }
}
