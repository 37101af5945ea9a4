/*
 * Builds a structure over many server ticks by driving one placement task through fixed stages.
 * The stages run in order: wait for preparation, load chunks, optional water-surface validation,
 * connection layer, burial validation, terrain transition and pre-cleaning, then paced block
 * placement followed by template entities. Each call to tick resumes the first stage that has not
 * finished, and returns false until the task has either completed or failed and
 * releaseChunkTicketsStep has reported true. How many placements run per tick depends on two
 * things: how the elapsed ticks compare with totalBuildTime, and the work budget shared for that
 * tick.
 */
package minelio.hundred_years_war.main.template;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import minelio.hundred_years_war.main.utils.BlockCleanupUtil;

public class BuildingTask {
    private long totalBuildTime;
    private final boolean generateConnectionLayer;
    private final boolean terrainCheck;
    private final boolean asyncWorldBuild;
    private final TemplatePlacementRules placementRules;
    
    
    private List<BlockPlacement> pendingPlacements;
    /**
     * -1 means the block count is taken from pendingPlacements; any value from 0 up overrides that
     * size in getTotalBlockOperationCount.
     */
    private int retainedPlacementCount = -1;
    private List<HywStructureTemplate.EntityData> pendingEntities = Collections.emptyList();
    /**
     * Position in pendingPlacements for synchronous builds; it advances past skipped placements as
     * well as attempted ones, so it is not a count of placed blocks.
     */
    private int currentIndex = 0;
    private int currentEntityIndex = 0;
    
    
    /**
     * Stays -1 until the first tick reaches the placement stage, so time spent in the validation
     * stages does not count toward build pacing.
     */
    private long startTime = -1;
    private long elapsedTime = 0;

    
    private boolean completed = false;
    private boolean failed = false;
    private boolean preCleaned = false;
    private boolean terrainTransitionApplied = false;
    
    
    /**
     * Volatile so that a write from a different thread is visible to the thread calling tick;
     * while preparing is true, tick only reports progress.
     */
    private volatile boolean preparing = false;
    private volatile boolean prepareCompleted = false;

    
    private int placedBlocks = 0;
    private int failedBlocks = 0;
    
    
    /**
     * fastTrack raises each tick's quota to at least 10000 operations, and instantCompletion
     * raises it to everything that remains; both are still capped by the remaining count.
     */
    private boolean fastTrack = false;
    private boolean instantCompletion = false;
    
    
    private List<ConnectionColumn> connectionColumns = Collections.emptyList();
    private int connectionColumnIndex = 0;
    /**
     * True by default, so no connection stage runs unless tick resets this through
     * initializeConnectionLayerState after prepareCompleted.
     */
    private boolean connectionLayerReady = true;
    private boolean connectionLayerFailed = false;
    /**
     * Tick reports "terrain_smoothing" progress only while this set is non-empty and the
     * transition radius is positive.
     */
    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();
    private boolean asyncBuildApplied = false;
    private final boolean templateRequestsWaterSurfaceValidation;
    private boolean waterSurfaceValidationReady = true;
    private boolean waterSurfaceValidationFailed = false;
    private boolean burialValidationRequired = false;
    private boolean burialValidationReady = true;
    private boolean burialValidationFailed = false;
    private List<BlockPos> burialCheckPositions = Collections.emptyList();
    private int burialCheckIndex = 0;
    /**
     * Packed block positions that preCleanPlacementColumns never clears, neither at a placement's
     * own position nor while walking upward.
     */
    private final LongOpenHashSet certifiedSupportPositions = new LongOpenHashSet();

    /**
     * Immutable description of a single block write; the shorter constructors default both flags
     * to false.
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
     * Clears the placement position and the run of pre-clean candidates directly above it, so
     * template blocks are not left buried or topped by leftover blocks. Runs once; preCleaned is
     * set even when there is nothing to place.
     */
    private void preCleanPlacementColumns(final ServerLevel level) {
        if (this.preCleaned || (this.pendingPlacements == null || this.pendingPlacements.isEmpty())) {
            this.preCleaned = true;
            return;
        }
        LongOpenHashSet visited = new LongOpenHashSet(this.pendingPlacements.size());
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        final int maxY = level.getMaxBuildHeight();
        for (BlockPlacement placement : this.pendingPlacements) {
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            // The key packs all three coordinates, so only exact duplicate positions are skipped;
            // two placements at different Y in the same x/z are each handled, and their upward
            // walks can overlap.
            long columnKey = placement.worldPos.asLong();
            if (!visited.add(columnKey)) {
                continue;
            }
            BlockPos base = placement.worldPos;
            BlockState baseState = level.getBlockState(base);
            if (!this.certifiedSupportPositions.contains(base.asLong())
                    && BlockCleanupUtil.isPreCleanCandidate(baseState)) {
                BlockCleanupUtil.clearTargetPosition(level, base, baseState);
                recordPreparedTerrainChange(level, base, baseState);
            }
            cursor.set(base.getX(), base.getY() + 1, base.getZ());
            // The walk stops below the max build height, or at the first air, certified or
            // non-candidate block, whichever comes first.
            while (cursor.getY() < maxY) {
                BlockState state = level.getBlockState(cursor);
                if (state.isAir()
                        || this.certifiedSupportPositions.contains(cursor.asLong())
                        || !BlockCleanupUtil.isPreCleanCandidate(state)) {
                    break;
                }
                BlockCleanupUtil.clearTargetPosition(level, cursor, state);
                recordPreparedTerrainChange(level, cursor, state);
                cursor.move(Direction.UP);
            }
        }
        this.preCleaned = true;
    }

    /**
     * Uses a fresh budget from BuildingWorkBudget.startTick() for this single call.
     */
    public boolean tick(ServerLevel level, long currentTick) {
        return this.tick(level, currentTick, BuildingWorkBudget.startTick());
    }

    /**
     * Returns true only once the task is finished and chunk tickets are released; otherwise the
     * caller must tick again.
     */
    boolean tick(ServerLevel level, long currentTick, BuildingWorkBudget workBudget) {
        if (this.failed) {
            // The release may take several ticks, so this branch repeats until it reports true,
            // and only then logs.
            if (!this.releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            this.logTaskFailed();
            return true;
        }
        if (this.completed) {
            if (!this.releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            this.logNaturalWorldTaskTimings();
            this.logTaskCompleted();
            return true;
        }
        if (this.asyncWorldBuild) {
            return this.tickAsync(level, currentTick, workBudget);
        }
        
        if (this.preparing) {
            this.notifyStageProgress(level, "preparing", 0, 1);
            return false; 
        }

        if (!this.ensureRequiredChunksLoaded(level, workBudget)) {
            this.notifyStageProgress(level, "loading_chunks", 0, 1);
            return false;
        }
        
        // Runs once after preparation finishes; clearing prepareCompleted stops the connection
        // state from being re-initialized on later ticks.
        if (this.prepareCompleted && !this.connectionLayerReady
                && (this.generateConnectionLayer || this.terrainCheck || this.usesCertifiedTerrainAdmission())) {
            this.initializeConnectionLayerState();
            this.prepareCompleted = false; 
        }

        int totalOps = this.getTotalOperationCount();
        // With nothing to place or spawn, the task completes in this one tick, and elapsedTime is
        // 0 if the task had not started.
        if (totalOps <= 0) {
            this.postProcessPlacedBlocks(level, this.collectPlacedPositionsFromPendingPlacements());
            this.completed = true;
            if (this.startTime == -1) {
                this.startTime = currentTick;
            }
            this.elapsedTime = currentTick - this.startTime;
            this.logTaskStarted();
            this.storeCoveredBlocks(level);
            if (!this.releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            this.logTaskCompleted();
            return true;
        }

        if (this.templateRequestsWaterSurfaceValidation) {
            // Called on every tick before readiness is checked. processWaterSurfaceValidation
            // returning false means more work remains for the next tick.
            this.initializeWaterSurfaceValidation(level);
            if (!this.waterSurfaceValidationReady) {
                if (!this.processWaterSurfaceValidation(level)) {
                    return false;
                }
                // A failed validation ends the task with a true result once tickets are released,
                // without placing any blocks.
                if (this.waterSurfaceValidationFailed) {
                    if (!this.releaseChunkTicketsStep(level, workBudget)) {
                        return false;
                    }
                    return true;
                }
            }
        }

        if ((this.generateConnectionLayer || this.terrainCheck || this.usesCertifiedTerrainAdmission())
                && !this.connectionLayerReady) {
            this.notifyStageProgress(level, "connection_layer", this.connectionColumnIndex, this.connectionColumns.size());
            if (!this.processConnectionLayer(level)) {
                return false;
            }
            if (this.connectionLayerFailed) {
                if (!this.releaseChunkTicketsStep(level, workBudget)) {
                    return false;
                }
                return true;
            }
        }

        if (this.burialValidationRequired && !this.burialValidationReady) {
            this.notifyStageProgress(level, "replacement_check", this.burialCheckIndex, this.burialCheckPositions.size());
            if (!this.processBurialValidation(level)) {
                return false;
            }
            if (this.burialValidationFailed) {
                if (!this.releaseChunkTicketsStep(level, workBudget)) {
                    return false;
                }
                return true;
            }
        }

        // The transition is applied before pre-cleaning and placement, so cleaning and replacement
        // checks see the smoothed terrain.
        if (!this.terrainTransitionApplied) {
            if (this.placementRules != null && this.placementRules.getTerrainTransitionRadius() > 0
                    && this.terrainTransitionFootprintColumns != null
                    && !this.terrainTransitionFootprintColumns.isEmpty()) {
                this.notifyStageProgress(level, "terrain_smoothing", 0, 1);
            }
            this.applyTerrainTransition(level);
            if (this.failed) {
                return this.releaseChunkTicketsStep(level, workBudget);
            }
        }

        if (!this.preCleaned) {
            this.preCleanPlacementColumns(level);
        }
        
        if (this.startTime == -1) {
            this.startTime = currentTick;
            this.logTaskStarted();
        }
        this.elapsedTime = currentTick - this.startTime;
        
        int completed = this.getCompletedOperationCount();
        // For example, with 1000 operations, 200 done, totalBuildTime 100 and elapsedTime 30, the
        // target is floor(1000 * 0.3) = 300, so 100 run this tick.
        int toProcess = this.calculateOperationsToProcess(completed, totalOps);
        int processed = 0;

        int totalBlocks = this.getTotalBlockOperationCount();
        while (processed < toProcess && this.currentIndex < totalBlocks) {
            // When the budget refuses, currentIndex is not advanced, so the same placement is
            // retried on a later tick.
            if (workBudget != null && !workBudget.tryAcquireOperation()) {
                break;
            }
            BlockPlacement placement = this.pendingPlacements.get(this.currentIndex);
            boolean shouldAttempt = true;
            
            try {
                // Connection-layer blocks are skipped when the current block cannot be replaced.
                // Other non-placeholder blocks are skipped when local terrain checks reject the
                // position. A skipped placement counts as neither placed nor failed, but it still
                // uses up quota and advances the index.
                if (placement.isConnectionLayer) {
                    BlockState currentState = level.getBlockState(placement.worldPos);
                    if (!canReplaceForConnectionLayer(currentState)) {
                        shouldAttempt = false;
                    }
                } else if (!isValidationPlaceholder(placement.state, placement.isPlaceholderClear)
                        && this.requiresLocalTerrainChecks()
                        && !this.canReplacePreparedTerrain(level, placement.worldPos)) {
                    shouldAttempt = false;
                }
                
                if (shouldAttempt) {
                    boolean success = this.placeBlock(level, placement);
                    if (success) {
                        this.placedBlocks++;
                    } else {
                        this.failedBlocks++;
                        // Under certified admission any failed placement aborts at once;
                        // currentIndex is left unchanged.
                        if (this.usesCertifiedTerrainAdmission()) {
                            this.failCertifiedConstruction("Cannot place block at " + placement.worldPos);
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                // The exception is logged, and outside certified admission the loop moves on to
                // the next placement.
                logWarn("Failed to place block at {}: {}", placement.worldPos, e.getMessage());
                if (shouldAttempt) {
                    this.failedBlocks++;
                }
                if (this.usesCertifiedTerrainAdmission()) {
                    this.failCertifiedConstruction("Cannot place block at " + placement.worldPos + ": " + e.getMessage());
                    return false;
                }
            }
            
            ++processed;
            ++this.currentIndex;
        }

        // Runs on every tick in which all block placements have been passed, including later ticks
        // spent only on entities.
        if (this.currentIndex >= totalBlocks) {
            this.postProcessPlacedBlocks(level, this.collectPlacedPositionsFromPendingPlacements());
        }

        // Entities get only the part of this tick's quota that block placement did not use.
        int remainingOps = toProcess - processed;
        processed += this.placeTemplateEntities(level, remainingOps, workBudget);
        
        if (this.isAllOperationsCompleted()) {
            this.completed = true;
            this.storeCoveredBlocks(level);
            if (!this.releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            this.logTaskCompleted();
        }
        return this.completed;
    }

    private int getTotalBlockOperationCount() {
        // A retained count takes priority even when pendingPlacements holds a different number of
        // entries.
        return this.retainedPlacementCount >= 0
                ? this.retainedPlacementCount
                : (this.pendingPlacements != null ? this.pendingPlacements.size() : 0);
    }

    private int getTotalEntityOperationCount() {
        return this.pendingEntities != null ? this.pendingEntities.size() : 0;
    }

    private int getTotalOperationCount() {
        return this.getTotalBlockOperationCount() + this.getTotalEntityOperationCount();
    }

    private int getCompletedOperationCount() {
        int completedBlocks;
        // In async mode blocks count as all done or none, switching only when asyncBuildApplied
        // becomes true.
        if (this.asyncWorldBuild) {
            completedBlocks = this.asyncBuildApplied ? this.getTotalBlockOperationCount() : 0;
        } else {
            int totalBlocks = this.getTotalBlockOperationCount();
            completedBlocks = Math.min(this.currentIndex, totalBlocks);
        }
        int totalEntities = this.getTotalEntityOperationCount();
        int completedEntities = Math.min(this.currentEntityIndex, totalEntities);
        return completedBlocks + completedEntities;
    }

    private boolean isAllOperationsCompleted() {
        boolean blocksCompleted;
        if (this.asyncWorldBuild) {
            // An async build with no blocks counts as block-complete even though asyncBuildApplied
            // was never set.
            blocksCompleted = this.asyncBuildApplied || this.getTotalBlockOperationCount() == 0;
        } else {
            blocksCompleted = this.currentIndex >= this.getTotalBlockOperationCount();
        }
        return blocksCompleted
                && this.currentEntityIndex >= this.getTotalEntityOperationCount();
    }

    /**
     * Returns how many operations this tick should run to keep progress in line with the elapsed
     * time. The result is never more than total minus completed, and is 0 when everything is done.
     */
    private int calculateOperationsToProcess(int completed, int total) {
        if (total <= 0 || completed >= total) {
            return 0;
        }
        int toProcess;
        if (this.totalBuildTime == 0L) {
            // A totalBuildTime of 0 means no pacing, so everything remaining runs in one tick.
            toProcess = total - completed;
        } else {
            double progress = Math.min(1.0, (double)this.elapsedTime / (double)this.totalBuildTime);
            int shouldCompleted = (int)Math.floor((double)total * progress);
            toProcess = Math.max(0, shouldCompleted - completed);
            // Once the time is up, all remaining operations are released, covering any shortfall
            // from flooring.
            if (this.elapsedTime >= this.totalBuildTime) {
                toProcess = total - completed;
            }
        }
        int remaining = total - completed;
        if (this.fastTrack && remaining > 0) {
            // For example, a paced quota of 100 with 800 remaining becomes min(800, max(100,
            // 10000)) = 800.
            toProcess = Math.min(remaining, Math.max(toProcess, 10000));
        }
        if (this.instantCompletion && remaining > 0) {
            toProcess = remaining;
        }
        return Math.min(toProcess, remaining);
    }

}
