/*
 * Holds the state of one structure placement and runs its ground checks in resumable, budgeted
 * steps. initializeConnectionLayerState reads pendingPlacements and connectionLayerBaseY and turns
 * them into one column per X/Z under the structure's lowest blocks. processConnectionLayer,
 * processWaterSurfaceValidation and processBurialValidation can each be called repeatedly: they
 * keep an index between calls and return true once they have finished or failed. Any failure sets
 * failed and failureReason. Support positions certified while columns are scanned are later
 * guarded by applyTerrainTransition, and the connection blocks and covered blocks are written to
 * PlacedBuildingRegistry only after registeredBuildingId is set.
 */
package minelio.hundred_years_war.main.template;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class BuildingTask {

    private final BlockPos position;
    private final int rotation;
    private final float currentPlayerYaw;
    private final boolean generateConnectionLayer;
    private final boolean terrainCheck;
    private final TemplatePlacementRules placementRules;
    /**
     * Not final and may be null; when null, or when it gives no positive depth, the connection
     * layer depth falls back to 10.
     */
    private HywStructureTemplate template;

    /**
     * Blocks still to be placed in world coordinates; connection layer fill blocks are appended
     * here after the layer passes its checks.
     */
    private List<BlockPlacement> pendingPlacements;
    private boolean failed = false;
    private String failureReason = null;

    private boolean terrainTransitionApplied = false;
    /**
     * Raises every validation budget to 100,000 steps per call, instead of 500 for the connection
     * and water steps and 2,048 for the burial step.
     */
    private boolean fastTrack = false;

    private List<ConnectionColumn> connectionColumns = Collections.emptyList();
    private List<BlockPlacement> connectionPlacements = new ArrayList<>();
    /**
     * Index of the next column in connectionColumns; it lets processConnectionLayer resume where
     * the previous call ran out of budget.
     */
    private int connectionColumnIndex = 0;
    /**
     * Number of columns whose first block below was replaceable and so needed filling; this is the
     * denominator of the unevenness ratio.
     */
    private int connectionLayerActualPositions = 0;
    /**
     * Number of filling columns that ran to maxDepth and still found replaceable ground, or the
     * world bottom, beneath.
     */
    private int connectionLayerMaxDepthReached = 0;
    private boolean connectionLayerReady = true;
    private boolean connectionLayerFailed = false;
    private boolean connectionLayerStored = false;
    /**
     * Original block states keyed by packed BlockPos, saved as NBT the first time the terrain
     * smoother covers a position, so each entry keeps the pre-smoothing state.
     */
    private Long2ObjectOpenHashMap<CompoundTag> coveredBlocks = new Long2ObjectOpenHashMap<>();
    private boolean coveredBlocksStored = false;
    /**
     * Packed X/Z columns passed to TerrainFootprintSmoother; when this is empty, the terrain
     * transition does nothing.
     */
    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();
    /**
     * Packed positions that burial validation neither counts as occupied nor checks for
     * replaceability.
     */
    private LongOpenHashSet placeholderClearPositions = new LongOpenHashSet();
    private int connectionLayerMaxDepth = 10;
    /**
     * Only placements at or below this Y are considered when the lowest block of each X/Z column
     * is chosen.
     */
    private int connectionLayerBaseY;
    /**
     * System.nanoTime when column scanning starts, or -1 when no scan is active or it has
     * finished.
     */
    private long connectionLayerStartTime = -1L;

    private List<BlockPos> waterSurfaceCheckPositions = Collections.emptyList();
    private int waterSurfaceCheckIndex = 0;
    private boolean waterSurfaceValidationReady = true;
    private boolean waterSurfaceValidationFailed = false;
    private boolean waterSurfaceValidationInitialized = false;

    /**
     * Fractions compared against occupied/total burial positions, with a 1e-6 tolerance on both
     * ends.
     */
    private final double minBurialRate;
    private final double maxBurialRate;
    private boolean burialValidationRequired = false;
    private boolean burialValidationReady = true;
    private boolean burialValidationFailed = false;
    private List<BlockPos> burialCheckPositions = Collections.emptyList();
    private int burialCheckIndex = 0;
    private int burialOccupiedPositions = 0;

    /**
     * Counts of checked support columns and of those resting on a solid support block,
     * used for the minimum support ratio check. Certified support positions are
     * protected from being replaced by non-solid blocks during terrain transition.
     */
    private int supportCheckedColumns = 0;
    private int supportedColumns = 0;
    private final LongOpenHashSet certifiedSupportPositions = new LongOpenHashSet();

    /**
     * Stays null until the building is registered; both store methods return early while it is
     * null and can be called again later.
     */
    private UUID registeredBuildingId = null;

    /**
     * One X/Z column under the structure's lowest non-placeholder block, scanned downward to find
     * how much replaceable ground must be filled and what it rests on.
     */
    private static class ConnectionColumn {
        final BlockPos basePos;
        final BlockState blockState;
        final int maxDepth;
        boolean initialChecked = false;
        boolean needsConnection = false;
        boolean counted = false;
        boolean done = false;
        /**
         * Number of blocks below basePos already queued for filling; the support block checked
         * afterwards is at depth processedDepth + 1.
         */
        int processedDepth = 0;
        boolean reachedMaxDepth = false;
        boolean supportCounted = false;

        ConnectionColumn(BlockPos basePos, BlockState blockState, int maxDepth) {
            this.basePos = basePos;
            this.blockState = blockState;
            this.maxDepth = maxDepth;
        }
    }

    /**
     * Resets all connection and support counters, then builds and sorts the columns. It must run
     * after pendingPlacements is filled, because it iterates that list directly.
     */
    private void initializeConnectionLayerState() {
        connectionPlacements = new ArrayList<>();
        connectionColumns = Collections.emptyList();
        connectionColumnIndex = 0;
        connectionLayerActualPositions = 0;
        connectionLayerMaxDepthReached = 0;
        supportCheckedColumns = 0;
        supportedColumns = 0;
        certifiedSupportPositions.clear();
        connectionLayerFailed = false;
        connectionLayerStartTime = -1L;
        connectionLayerReady = true;

        // When no check or fill needs the columns, the layer is marked ready and no columns are
        // built.
        if (!generateConnectionLayer && !terrainCheck && !usesCertifiedTerrainAdmission()) {
            connectionLayerReady = true;
            return;
        }

        // Two parallel maps keyed by packed X/Z: the lowest position and the block state found
        // there.
        Long2ObjectOpenHashMap<BlockPos> lowestPositionsByXZ = new Long2ObjectOpenHashMap<>();
        Long2ObjectOpenHashMap<BlockState> lowestBlocksByXZ = new Long2ObjectOpenHashMap<>();
        int entranceY = connectionLayerBaseY;

        for (BlockPlacement placement : pendingPlacements) {
            if (isValidationPlaceholder(placement.state, placement.isPlaceholderClear)) {
                continue;
            }
            // Blocks above the base Y do not touch the ground here, so they cannot start a column.
            if (placement.worldPos.getY() > entranceY) {
                continue;
            }

            // Packs X into the high 32 bits and Z into the low 32 bits; masking Z keeps a negative
            // Z from overwriting X. For example, x=1 and z=-1 give 0x1_FFFFFFFF.
            long key = ((long) placement.worldPos.getX() << 32) ^ (placement.worldPos.getZ() & 0xFFFFFFFFL);
            BlockPos existing = lowestPositionsByXZ.get(key);

            // A strict comparison keeps the first placement seen when two placements share the
            // lowest Y.
            if (existing == null || placement.worldPos.getY() < existing.getY()) {
                lowestPositionsByXZ.put(key, placement.worldPos);
                lowestBlocksByXZ.put(key, placement.state);
            }
        }

        if (lowestPositionsByXZ.isEmpty()) {
            // With no columns, the layer is ready only if no support ratio is required; otherwise
            // processConnectionLayer sees the empty list and fails.
            connectionLayerReady = !requiresSupportValidation();
            return;
        }

        connectionLayerMaxDepth = (template != null && template.getConnectionLayerDepth() > 0)
            ? template.getConnectionLayerDepth()
            : 10;

        List<ConnectionColumn> columns = new ArrayList<>(lowestPositionsByXZ.size());
        for (var entry : lowestPositionsByXZ.long2ObjectEntrySet()) {
            BlockState state = lowestBlocksByXZ.get(entry.getLongKey());
            columns.add(new ConnectionColumn(entry.getValue(), state, connectionLayerMaxDepth));
        }

        // Orders columns by Y, then X, then Z, so lower columns are scanned first and the fill
        // blocks are always queued in the same order.
        columns.sort(Comparator
            .comparingInt((ConnectionColumn column) -> column.basePos.getY())
            .thenComparingInt(column -> column.basePos.getX())
            .thenComparingInt(column -> column.basePos.getZ()));

        connectionColumns = columns;
        connectionLayerReady = connectionColumns.isEmpty();
        if (!connectionLayerReady) {
            connectionLayerStartTime = System.nanoTime();
        }
    }

    /**
     * Scans columns within a per-call budget and returns true once the layer is ready. It returns
     * false while work remains and also after a failure, so callers must check failed as well.
     */
    private boolean processConnectionLayer(ServerLevel level) {
        if (connectionLayerReady || connectionLayerFailed) {
            return connectionLayerReady;
        }
        // This is the case left by initializeConnectionLayerState when no columns exist and a
        // support ratio is required.
        if (connectionColumns.isEmpty()) {
            if (requiresSupportValidation()) {
                failMissingSupportColumns();
                return true;
            }
            connectionLayerReady = true;
            return true;
        }

        final int budget;
        if (fastTrack) {
            long fastTrackBudget = 100_000L;
            budget = (int) Math.min(Integer.MAX_VALUE, fastTrackBudget);
        } else {
            budget = 500;
        }

        int spent = 0;
        while (spent < budget && connectionColumnIndex < connectionColumns.size()) {
            ConnectionColumn column = connectionColumns.get(connectionColumnIndex);
            int used = processConnectionColumn(level, column, budget - spent);
            spent += used;

            // A column finished in its initial check uses 0 budget but still advances the index,
            // so many such columns can be handled in one call.
            if (column.done) {
                connectionColumnIndex++;
            } else if (used == 0) {
                break; // No work was possible; wait for the next tick.
            }
        }

        // Finalizing runs once every column is done; storing only writes if the layer succeeded,
        // has blocks and the building is registered.
        if (connectionColumnIndex >= connectionColumns.size()) {
            finalizeConnectionLayer();
            storeConnectionLayer(level);
        }

        return connectionLayerReady;
    }

    /**
     * Returns how many fill blocks were queued, which is the budget used. The initial check runs
     * only once per column, so a column cut off by the budget resumes at processedDepth on the
     * next call without being counted twice.
     */
    private int processConnectionColumn(ServerLevel level, ConnectionColumn column, int budget) {
        int used = 0;

        if (column.done) {
            return 0;
        }

        if (!column.initialChecked) {
            column.initialChecked = true;
            BlockPos firstBelow = column.basePos.below();
            // A structure base at the world bottom has nothing below it; the column counts as
            // checked but not supported.
            if (firstBelow.getY() < level.getMinBuildHeight()) {
                column.done = true;
                column.supportCounted = true;
                supportCheckedColumns++;
                return 0;
            }
            BlockState firstBelowState = level.getBlockState(firstBelow);
            // Without fill generation, only the block directly under the column decides support.
            if (!generateConnectionLayer) {
                column.done = true;
                column.supportCounted = true;
                supportCheckedColumns++;
                if (isSolidSupport(firstBelowState)) {
                    supportedColumns++;
                    certifiedSupportPositions.add(firstBelow.asLong());
                }
                return 0;
            }
            // Solid ground right under the base means nothing needs filling; the block is
            // certified only if it passes isSolidSupport.
            if (!canReplaceForConnectionLayer(firstBelowState)) {
                column.done = true;
                column.supportCounted = true;
                supportCheckedColumns++;
                if (isSolidSupport(firstBelowState)) {
                    supportedColumns++;
                    certifiedSupportPositions.add(firstBelow.asLong());
                }
                return 0;
            }
            // From here the column counts toward the unevenness ratio, whatever depth it ends up
            // reaching.
            column.needsConnection = true;
            column.counted = true;
            connectionLayerActualPositions++;
        }

        // Each step moves one block deeper. Example: base at y=64 with maxDepth 10 fills y=63 down
        // to y=54 if all are replaceable.
        while (column.needsConnection && column.processedDepth < column.maxDepth && used < budget) {
            int nextDepth = column.processedDepth + 1;
            BlockPos targetPos = column.basePos.below(nextDepth);

            if (targetPos.getY() < level.getMinBuildHeight()) {
                column.done = true;
                column.reachedMaxDepth = true;
                break;
            }

            BlockState currentState = level.getBlockState(targetPos);
            // The first non-replaceable block ends the fill; it becomes the support block checked
            // below.
            if (!canReplaceForConnectionLayer(currentState)) {
                column.done = true;
                break;
            }

            // Fill states are chosen at random by the placement rules from the column's base
            // block, but only when a fill layer is generated.
            if (generateConnectionLayer) {
                BlockState selectedState = placementRules.selectConnectionLayerState(level.getRandom()::nextInt,
                    column.blockState);
                connectionPlacements.add(new BlockPlacement(targetPos, selectedState, null, true));
            }
            column.processedDepth = nextDepth;
            used++;
        }

        // At full depth, the block one further down decides whether the ground was still open; in
        // the y=64 example that is y=53.
        if (column.processedDepth >= column.maxDepth) {
            BlockPos belowMax = column.basePos.below(column.maxDepth + 1);
            if (belowMax.getY() >= level.getMinBuildHeight()) {
                BlockState belowState = level.getBlockState(belowMax);
                if (canReplaceForConnectionLayer(belowState)) {
                    column.reachedMaxDepth = true;
                }
            } else {
                column.reachedMaxDepth = true;
            }
            column.done = true;
        }

        // Only columns that needed filling can add to the max-depth count.
        if (column.done && column.needsConnection && column.reachedMaxDepth) {
            connectionLayerMaxDepthReached++;
        }
        if (column.done && !column.needsConnection) {
            column.reachedMaxDepth = false;
        }

        // Example: a fill stopped by stone at y=61 has processedDepth 2, so the support position
        // is below(3), which is y=61, the stone itself.
        if (column.done && !column.supportCounted) {
            column.supportCounted = true;
            supportCheckedColumns++;
            BlockPos supportPos = column.basePos.below(column.processedDepth + 1);
            if (supportPos.getY() >= level.getMinBuildHeight()) {
                if (isSolidSupport(level.getBlockState(supportPos))) {
                    supportedColumns++;
                    certifiedSupportPositions.add(supportPos.asLong());
                }
            }
        }

        return used;
    }

    /**
     * Runs the ratio checks once all columns are done, and only then merges the fill blocks into
     * pendingPlacements. The checks are skipped if the layer is already ready or has failed.
     */
    private void finalizeConnectionLayer() {
        if (connectionLayerReady || connectionLayerFailed) {
            return;
        }
        // The ratio must not exceed 10%: 1 of 10 columns at max depth passes, while 2 of 15, about
        // 0.133, fails.
        if (requiresLocalTerrainChecks() && connectionLayerActualPositions > 0) {
            float ratio = (float) connectionLayerMaxDepthReached / connectionLayerActualPositions;
            if (ratio > 0.10f) {
                failed = true;
                failureReason = "Terrain too uneven - more than 10% of positions reach maximum depth";
                logTaskFailed();
                connectionLayerFailed = true;
                return;
            }
        }

        // With no checked columns the rate is 0.0, which fails any positive minimum.
        if (requiresSupportValidation()) {
            double supportRate = supportCheckedColumns <= 0
                ? 0.0
                : (double) supportedColumns / (double) supportCheckedColumns;
            // The 1e-6 tolerance lets an exact match pass despite floating point error, for
            // example 7 of 10 against a minimum of 0.7.
            if (supportRate + 1e-6 < placementRules.getMinSupportRate()) {
                failed = true;
                failureReason = String.format(Locale.ROOT,
                    "Support ratio %.2f is below required %.2f", supportRate,
                    placementRules.getMinSupportRate());
                logTaskFailed();
                connectionLayerFailed = true;
                return;
            }
        }

        // The merged list is sorted again because the fill blocks were appended after the
        // structure's own placements.
        if (generateConnectionLayer && !connectionPlacements.isEmpty()) {
            pendingPlacements.addAll(connectionPlacements);
            sortPendingPlacements();
        }

        connectionLayerReady = true;
        connectionLayerStartTime = -1L;
    }

    private boolean requiresSupportValidation() {
        return requiresLocalTerrainChecks()
            && placementRules != null
            && placementRules.getMinSupportRate() > 0.0D;
    }

    /**
     * Sets connectionLayerFailed as well as failed, so processConnectionLayer returns early on
     * every later call.
     */
    private void failMissingSupportColumns() {
        failed = true;
        failureReason = "Support ratio could not be evaluated because no support columns were found";
        connectionLayerFailed = true;
        logTaskFailed();
    }

    /**
     * Writes the fill blocks to the registry once; the stored flag is set only after a write, so
     * an early return leaves the write possible later.
     */
    private void storeConnectionLayer(ServerLevel level) {
        if (connectionLayerStored) {
            return;
        }
        if (!generateConnectionLayer || registeredBuildingId == null || connectionPlacements.isEmpty()) {
            return;
        }

        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        List<PlacedBuilding.ConnectionBlock> blocks = new ArrayList<>(connectionPlacements.size());
        for (BlockPlacement placement : connectionPlacements) {
            // Air or null states are not recorded, since they leave nothing behind to track.
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            blocks.add(new PlacedBuilding.ConnectionBlock(placement.worldPos,
                NbtUtils.writeBlockState(placement.state)));
        }
        registry.updateConnectionLayer(registeredBuildingId, blocks);
        connectionLayerStored = true;
    }

    /**
     * Hands the saved original states to the registry once, under the same registration rules as
     * storeConnectionLayer.
     */
    private void storeCoveredBlocks(ServerLevel level) {
        if (coveredBlocksStored) {
            return;
        }
        if (registeredBuildingId == null || coveredBlocks.isEmpty()) {
            return;
        }

        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        List<PlacedBuilding.CoveredBlock> blocks = new ArrayList<>(coveredBlocks.size());
        for (var entry : coveredBlocks.long2ObjectEntrySet()) {
            blocks.add(PlacedBuilding.CoveredBlock.take(entry.getLongKey(), entry.getValue()));
        }
        registry.takeCoveredBlocks(registeredBuildingId, blocks);
        coveredBlocksStored = true;
    }

    /**
     * Runs once. Water checks are enabled only when check positions exist and the anchor position
     * itself holds water; otherwise they are treated as passed.
     */
    private void initializeWaterSurfaceValidation(ServerLevel level) {
        if (waterSurfaceValidationInitialized) {
            return;
        }
        waterSurfaceValidationInitialized = true;

        if (waterSurfaceCheckPositions.isEmpty()) {
            waterSurfaceValidationReady = true;
            return;
        }

        if (position == null) {
            waterSurfaceValidationReady = true;
            return;
        }

        // Any fluid in the water tag counts, so flowing water qualifies as well as source blocks.
        FluidState fluidState = level.getFluidState(position);
        if (fluidState.is(FluidTags.WATER)) {
            waterSurfaceValidationReady = false;
        } else {
            waterSurfaceValidationReady = true;
        }
    }

    /**
     * Requires every check position to hold water and stops at the first one that does not. It
     * returns true when done or failed.
     */
    private boolean processWaterSurfaceValidation(ServerLevel level) {
        if (waterSurfaceValidationReady || waterSurfaceValidationFailed) {
            return true;
        }

        final int budget;
        if (fastTrack) {
            long fastTrackBudget = 100_000L;
            budget = (int) Math.min(Integer.MAX_VALUE, fastTrackBudget);
        } else {
            budget = 500;
        }

        int processed = 0;
        while (processed < budget && waterSurfaceCheckIndex < waterSurfaceCheckPositions.size()) {
            // The index advances before the check, so a failed position is not checked again.
            BlockPos checkPos = waterSurfaceCheckPositions.get(waterSurfaceCheckIndex++);
            FluidState waterState = level.getFluidState(checkPos);
            if (!waterState.is(FluidTags.WATER)) {
                waterSurfaceValidationFailed = true;
                waterSurfaceValidationReady = true;
                failed = true;
                failureReason = String.format(Locale.ROOT,
                    "Water surface validation failed at (%d,%d,%d)",
                    checkPos.getX(), checkPos.getY(), checkPos.getZ());
                logTaskFailed();
                break;
            }
            processed++;
        }

        // Success is marked only after the whole list has been checked without a failure.
        if (!waterSurfaceValidationFailed && waterSurfaceCheckIndex >= waterSurfaceCheckPositions.size()) {
            waterSurfaceValidationReady = true;
        }
        return waterSurfaceValidationReady || waterSurfaceValidationFailed;
    }


    /**
     * Counts occupied positions and checks that each can be replaced, then compares the occupied
     * fraction with the allowed range once every position is checked.
     */
    private boolean processBurialValidation(ServerLevel level) {
        if (burialValidationReady || burialValidationFailed) {
            return true;
        }
        if (!burialValidationRequired) {
            return true;
        }

        final int budget;
        if (fastTrack) {
            long fastTrackBudget = 100_000L;
            budget = (int) Math.min(Integer.MAX_VALUE, fastTrackBudget);
        } else {
            budget = 2_048;
        }

        // The processed counter is local, so each call checks up to budget positions starting from
        // burialCheckIndex.
        for (int processed = 0; processed < budget && burialCheckIndex < burialCheckPositions.size(); processed++) {
            BlockPos checkPos = burialCheckPositions.get(burialCheckIndex++);
            BlockState currentState = level.getBlockState(checkPos);
            // Placeholder clear positions are skipped for both the count and the replaceability
            // check.
            boolean placeholderClear = placeholderClearPositions != null
                && placeholderClearPositions.contains(checkPos.asLong());

            if (!placeholderClear && !currentState.isAir()) {
                burialOccupiedPositions++;
            }

            // The first position that cannot be replaced fails the task at once; the ratio is not
            // computed.
            if (requiresLocalTerrainChecks()
                && !placeholderClear
                && !placementRules.canReplace(currentState)) {
                burialValidationFailed = true;
                burialValidationReady = true;
                failed = true;
                failureReason = "Replacement validation failed at " + checkPos.toShortString();
                logTaskFailed();
                return true;
            }
        }

        // Example: 30 occupied out of 120 gives 0.25, which passes the range [0.20, 0.50]. An
        // empty list gives 0.0.
        if (burialCheckIndex >= burialCheckPositions.size()) {
            double total = burialCheckPositions.isEmpty() ? 0.0D : burialCheckPositions.size();
            double ratio = total <= 0.0D ? 0.0D : ((double) burialOccupiedPositions / total);
            ratio = Mth.clamp(ratio, 0.0D, 1.0D);

            // Each bound has a 1e-6 tolerance, so ratios equal to a bound pass.
            if (ratio + 1e-6 < minBurialRate || ratio - 1e-6 > maxBurialRate) {
                burialValidationFailed = true;
                burialValidationReady = true;
                failed = true;
                failureReason = String.format(Locale.ROOT,
                    "Burial ratio %.2f outside allowed range [%.2f, %.2f]",
                    ratio, minBurialRate, maxBurialRate);
                logTaskFailed();
                // The message shows whole percentages, rounded from the ratio and both bounds.
                notifyFailureMessage(level, Component.translatable(
                    "message.hundred_years_war.building_burial_invalid",
                    (int) Math.round(ratio * 100.0D),
                    (int) Math.round(minBurialRate * 100.0D),
                    (int) Math.round(maxBurialRate * 100.0D)));
                return true;
            }

            burialValidationReady = true;
        }

        return burialValidationReady || burialValidationFailed;
    }

    /**
     * Smooths terrain around the footprint through a view that writes to the level. Certified
     * support blocks cannot be replaced by non-solid states, and every real change is recorded.
     */
    private void applyTerrainTransition(ServerLevel level) {
        if (terrainTransitionApplied) {
            return;
        }
        // The flag is set before the precondition checks, so an early return still means this
        // never runs again.
        terrainTransitionApplied = true;
        if (level == null
            || template == null
            || position == null
            || placementRules == null
            || placementRules.getTerrainTransitionRadius() <= 0
            || terrainTransitionFootprintColumns == null
            || terrainTransitionFootprintColumns.isEmpty()) {
            return;
        }
        try {
            TerrainFootprintSmoother.apply(template, position, rotation, currentPlayerYaw, placementRules,
                terrainTransitionFootprintColumns,
                new TerrainFootprintSmoother.MutableTerrainView() {
                @Override
                public int getMinBuildHeight() {
                    return level.getMinBuildHeight();
                }

                @Override
                public int getMaxBuildHeight() {
                    return level.getMaxBuildHeight();
                }

                @Override
                public BlockState getBlockState(BlockPos pos) {
                    return level.getBlockState(pos);
                }

                @Override
                public boolean setBlockState(BlockPos pos, BlockState state, int flags) {
                    // Certified support blocks may only be replaced by other solid supports.
                    if (certifiedSupportPositions.contains(pos.asLong()) && !isSolidSupport(state)) {
                        return false;
                    }
                    // The state is read before the write so the prior block can be recorded;
                    // nothing is recorded when setBlock reports no change.
                    BlockState original = level.getBlockState(pos);
                    boolean changed = level.setBlock(pos, state, flags);
                    if (changed) {
                        recordPreparedTerrainChange(level, pos, original);
                    }
                    return changed;
                }
            }, null,
            (coveredPos, coveredState) -> {
                long packedPos = coveredPos.asLong();
                if (!coveredBlocks.containsKey(packedPos)) {
                    coveredBlocks.put(packedPos, NbtUtils.writeBlockState(coveredState));
                }
            });
        } catch (Exception e) {
            failed = true;
            failureReason = "Terrain transition preparation failed: " + e.getMessage();
            logTaskFailed();
        }
    }

    /**
     * One block to place at a world position. The shorter constructors set both flags to false;
     * connection fill entries have no tile data and isConnectionLayer set to true.
     */
    private static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;
        final boolean isConnectionLayer;
        final boolean isPlaceholderClear;

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this(worldPos, state, tileData, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData,
                boolean isConnectionLayer) {
            this(worldPos, state, tileData, isConnectionLayer, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData,
                boolean isConnectionLayer, boolean isPlaceholderClear) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
            this.isConnectionLayer = isConnectionLayer;
            this.isPlaceholderClear = isPlaceholderClear;
        }
    }
}
