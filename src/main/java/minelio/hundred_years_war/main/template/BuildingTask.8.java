/*
 * Drives one building job across server ticks. Each tickAsync call moves through a phase chain: it
 * loads chunks, snapshots the world, hands placement computation to a background executor, then
 * writes the resulting block changes section by section under a per-tick work budget. Writes go
 * through applySectionBatchedChanges into applyDirectSectionChange, which writes into chunk
 * sections directly and so itself maintains heightmaps, light bookkeeping, points of interest and
 * block entities. Progress indices and pending-update collections are fields shared between ticks,
 * so tickAsync must be called repeatedly until it returns true.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LightEngine;
import minelio.hundred_years_war.main.extensions.LevelChunkBlockEntityExtension;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;

/**
 * 建造任务协调器
 */
public class BuildingTask {

    /**
     * When true, block writes are not limited by the tick's work budget, and their wall time is
     * subtracted from that budget afterwards; when false, each section batch consumes budget
     * operations.
     */
    private final boolean useBuildTime;
    private List<BlockPlacement> pendingPlacements; // 待放置的方块列表
    private PreparedPlacementData preparedPlacementData;
    /**
     * Stays -1 until the async input is built; it then holds the base placement total, because
     * pendingPlacements is emptied at that point.
     */
    private int retainedPlacementCount = -1;

    /**
     * -1 means not started; it is set on the first tick that may write, or on the zero-operation
     * path, and elapsedTime is measured from it in ticks.
     */
    private long startTime = -1;
    private long elapsedTime = 0;
    /**
     * When structureGroupId is non-null, writes wait until the group journal is prepared and
     * StructureGroupManager allows this member to build.
     */
    private UUID structureGroupId; private int structureGroupMember;

    /**
     * tickAsync advances through these in declaration order; TICKET_RELEASE is entered only after
     * every operation is complete.
     */
    private enum NaturalWorldTaskPhase {
        REQUIRED_CHUNKS,
        SNAPSHOT,
        ASYNC_PREPARATION,
        SECTION_APPLY_AND_CHUNK_SYNC,
        POST_PROCESS_AND_LIGHT,
        ENTITIES_AND_HISTORY,
        TICKET_RELEASE,
        COMPLETE
    }


    /**
     * completed and failed are terminal: once either is set, later ticks only retry ticket release
     * and then report the end.
     */
    private boolean completed = false;
    private boolean failed = false;
    private String failureReason = null;
    /**
     * Volatile, so a write from another thread is seen by the tick; while it is true, tickAsync
     * only reports a preparing stage.
     */
    private volatile boolean preparing = false;
    /**
     * Polled with isDone each tick, so join is called only on a finished future and never blocks
     * the tick.
     */
    private CompletableFuture<AsyncBuildResult> asyncBuildFuture;
    private AsyncBuildResult asyncBuildResult;
    private boolean asyncBuildStarted = false;
    private boolean asyncBuildApplied = false;
    /**
     * Resume cursors: this one counts applied changes across all batches, asyncSectionBatchIndex
     * picks the batch, and asyncSectionChangeIndex is the next entry inside that batch; all three
     * advance together.
     */
    private int asyncPlacementApplyIndex = 0;
    private int asyncSectionBatchIndex = 0;
    private int asyncSectionChangeIndex = 0;
    private long[] asyncPostProcessPositions = new long[0];
    private long[] asyncTileDataPositions = new long[0];
    private LongSet asyncNonAirPlacementPositions;
    /**
     * Maps a section key to the packed section-relative positions changed in unordered mode,
     * collected for section delta updates.
     */
    private Long2ObjectOpenHashMap<ShortOpenHashSet> pendingSectionUpdates = new Long2ObjectOpenHashMap<>();
    /**
     * Maps a chunk key to an array indexed by section index, where 0 is the level's minimum
     * section; each entry holds 256 shorts, one per local z and y, with one bit per local x whose
     * light properties changed.
     */
    private Long2ObjectLinkedOpenHashMap<short[][]> pendingChunkLightUpdates = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Maps a section key to its new air-only status, for sections whose chunk light was not ready
     * when the status flipped; a later direct update of that section removes the entry.
     */
    private final Long2ObjectOpenHashMap<Boolean> pendingLightSectionStatuses = new Long2ObjectOpenHashMap<>();
    /**
     * Counts the 256-short arrays allocated inside pendingChunkLightUpdates.
     */
    private int pendingLightSectionCount;
    /**
     * Chunks whose section batches were all applied in ordered mode, kept in completion order.
     */
    private LongLinkedOpenHashSet pendingFullChunkUpdates = new LongLinkedOpenHashSet();
    private final List<CompletableFuture<Void>> pendingLightTaskBarriers = new ArrayList<>();
    private final LongLinkedOpenHashSet relitChunks = new LongLinkedOpenHashSet();
    private final LongLinkedOpenHashSet pendingLightPacketChunks = new LongLinkedOpenHashSet();
    /**
     * Keyed by identity because each block state is a shared instance; the empty Optional is
     * cached too, so a state without a point of interest is looked up only once.
     */
    private final IdentityHashMap<BlockState, Optional<Holder<PoiType>>> poiTypeCache = new IdentityHashMap<>();

    /**
     * Holds one section's writes: relativePositions and states are parallel arrays, so the packed
     * position at index i receives states[i].
     */
    private static final class SectionChangeBatch {
        final long sectionKey;
        final short[] relativePositions;
        final BlockState[] states;

        SectionChangeBatch(long sectionKey, short[] relativePositions, BlockState[] states) {
            this.sectionKey = sectionKey;
            this.relativePositions = relativePositions;
            this.states = states;
        }

        int size() {
            return relativePositions.length;
        }
    }

    /**
     * The burial ratio and its allowed bounds, stored as fractions and shown to players as rounded
     * percentages.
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
     * Returns true only once the task has ended, successfully or not, and its chunk tickets are
     * released; false means call again next tick. Every early return leaves the fields as they
     * are, so the next call resumes at the same step.
     */
    private boolean tickAsync(ServerLevel level, long currentTick, BuildingWorkBudget workBudget) {
        if (failed) {
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logTaskFailed();
            return true;
        }

        if (completed) {
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logNaturalWorldTaskTimings();
            logTaskCompleted();
            return true;
        }

        if (preparing) {
            notifyStageProgress(level, "preparing", 0, 1);
            return false;
        }

        // This runs on every tick that gets this far, so the required chunks are rechecked before
        // each apply step.
        advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.REQUIRED_CHUNKS);
        if (!ensureRequiredChunksLoaded(level, workBudget)) {
            notifyStageProgress(level, "loading_chunks", 0, 1);
            return false;
        }

        advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.SNAPSHOT);
        int totalOperations = getTotalOperationCount();
        // With nothing to place, snapshot and async work are skipped: whatever pendingPlacements
        // holds is post-processed and the task completes, with an elapsed time of zero on a first
        // call.
        if (totalOperations <= 0) {
            postProcessPlacedBlocks(level, collectPlacedPositionsFromPendingPlacements());
            completed = true;
            if (startTime == -1) {
                startTime = currentTick;
            }
            elapsedTime = currentTick - startTime;
            logTaskStarted();
            storeCoveredBlocks(level);
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logNaturalWorldTaskTimings();
            logTaskCompleted();
            return true;
        }

        if (!asyncBuildStarted) {
            // A null snapshot means the capture did not finish within this tick's budget, so it is
            // retried next tick.
            AsyncWorldSnapshot snapshot = captureSnapshotStep(level, workBudget);
            if (snapshot == null) {
                notifyStageProgress(level, "generation_snapshot", 0, 1);
                return false;
            }
            AsyncBuildInput input = buildAsyncInput(snapshot);
            // Only the count survives, because pendingPlacements and preparedPlacementData are
            // dropped once the input is built.
            retainedPlacementCount = input.basePlacements.totalPlacements;
            pendingPlacements = Collections.emptyList();
            preparedPlacementData = null;
            asyncBuildFuture = CompletableFuture.supplyAsync(() -> buildAsyncResult(input), ASYNC_BUILD_EXECUTOR);
            asyncBuildStarted = true;
            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.ASYNC_PREPARATION);
        }

        // The future is harvested once; the position arrays below are copied only from a
        // successful result.
        if (asyncBuildResult == null && asyncBuildFuture != null && asyncBuildFuture.isDone()) {
            try {
                asyncBuildResult = asyncBuildFuture.join();
            } catch (Exception e) {
                failed = true;
                failureReason = "Async build failed: " + e.getMessage();
                logTaskFailed();
                if (!releaseChunkTicketsStep(level, workBudget)) {
                    return false;
                }
                asyncBuildFuture = null;
                return true;
            }
            asyncBuildFuture = null;
            reportPlacementDebug(level, asyncBuildResult);
            if (asyncBuildResult != null && asyncBuildResult.success) {
                asyncPostProcessPositions = asyncBuildResult.postProcessPositions;
                asyncTileDataPositions = asyncBuildResult.tileDataPositions;
                asyncNonAirPlacementPositions = asyncBuildResult.nonAirPlacementPositions;
            }
        }

        if (asyncBuildResult == null) {
            notifyStageProgress(level, "generation_check", 0, 1);
            return false;
        }

        if (!asyncBuildResult.success) {
            failed = true;
            failureReason = asyncBuildResult.failureReason;
            logTaskFailed();
            if (asyncBuildResult.burialFailure != null) {
                BurialFailureInfo burial = asyncBuildResult.burialFailure;
                // For example, a ratio of 0.437 becomes 43.7, which rounds to 44 and is shown as
                // 44 percent next to the rounded bounds.
                double ratioPercent = Math.round(burial.ratio * 100.0);
                notifyFailureMessage(level, Component.translatable("message.hundred_years_war.building_burial_invalid",
                        (int) ratioPercent,
                        (int) Math.round(burial.min * 100.0),
                        (int) Math.round(burial.max * 100.0)));
            }
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            return true;
        }

        // Building waits here without failing until the journal is prepared and the manager
        // permits this member. An exception marks the task failed, and the next tick then takes
        // the failed branch.
        if (structureGroupId != null) {
            try {
                if (!prepareStructureGroupJournal(level, workBudget)
                        || !StructureGroupManager.get(level)
                        .mayBuild(structureGroupId, structureGroupMember)) {
                    return false;
                }
            } catch (Exception e) {
                failed = true;
                failureReason = "Group journal: " + e.getMessage();
                return false;
            }
        }

        advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.SECTION_APPLY_AND_CHUNK_SYNC);
        // The start is taken at the first tick that can write, so waiting for the async build is
        // not counted in elapsedTime.
        if (startTime == -1) {
            startTime = currentTick;
            elapsedTime = 0;
            logTaskStarted();
        } else {
            elapsedTime = currentTick - startTime;
        }

        if (!asyncBuildApplied) {
            // Updates queued by earlier ticks are flushed before new changes are applied. The
            // third argument is true once every change is applied, or whenever progressive light
            // packets are published.
            boolean rawPlacementComplete = getAppliedAsyncWorldChangeCount() >= getTotalAsyncWorldChangeCount();
            flushPendingSectionUpdates(level, workBudget, rawPlacementComplete || publishesProgressiveLightPackets(),
                    publishesProgressiveLightPackets());
            int targetChanges = calculateTargetAsyncWorldChanges();
            // A null budget lets applySectionBatchedChanges write up to the target without
            // acquiring operations.
            BuildingWorkBudget placementBudget = useBuildTime ? null : workBudget;
            long unbudgetedStartedAt = useBuildTime ? System.nanoTime() : 0L;
            applyAsyncWorldChanges(level, asyncBuildResult, targetChanges, placementBudget);
            if (useBuildTime && workBudget != null) {
                workBudget.excludeElapsed(System.nanoTime() - unbudgetedStartedAt);
            }
            // Unfinished writes or a failure end this tick; a failure is then handled by the
            // failed branch on the next tick.
            if (failed || getAppliedAsyncWorldChangeCount() < getTotalAsyncWorldChangeCount()) {
                return false;
            }

            // Post-processing waits until every pending chunk, section, light and packet queue has
            // drained through later flushes.
            if (!pendingFullChunkUpdates.isEmpty() || !pendingSectionUpdates.isEmpty() ||
                    !pendingChunkLightUpdates.isEmpty() || !pendingLightSectionStatuses.isEmpty() ||
                    !pendingLightTaskBarriers.isEmpty() || !relitChunks.isEmpty() ||
                    !pendingLightPacketChunks.isEmpty()) {
                return false;
            }

            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.POST_PROCESS_AND_LIGHT);
            if (!finishAsyncBuildApplication(level, asyncBuildResult, workBudget)) {
                return false;
            }
            // asyncBuildApplied is set only after this flush succeeds, so a partial flush makes
            // the next tick re-enter this block.
            if (!flushPendingSectionUpdates(level, workBudget, true, publishesProgressiveLightPackets())) {
                return false;
            }
            asyncBuildApplied = true;
            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.ENTITIES_AND_HISTORY);
        }

        if (!flushPendingSectionUpdates(level, workBudget, true, publishesProgressiveLightPackets())) {
            return false;
        }
        placeTemplateEntities(level, getTotalEntityOperationCount(), workBudget);

        // History is stored only once every operation is complete; a false return retries the
        // store on the next tick.
        if (isAllOperationsCompleted() && !storeAsyncPlacementHistory(level, workBudget)) {
            return false;
        }

        if (isAllOperationsCompleted()) {
            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.TICKET_RELEASE);
            completed = true;
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logNaturalWorldTaskTimings();
            logTaskCompleted();
            // Drops the result reference once the task has fully ended.
            asyncBuildResult = null;
            return true;
        }

        return false;
    }

    /**
     * The cursor and the mutation context are created once per call and reused for every change
     * written in it.
     */
    private void applyAsyncWorldChanges(ServerLevel level, AsyncBuildResult result, int targetAppliedChanges, BuildingWorkBudget workBudget) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        SectionMutationContext mutationContext = new SectionMutationContext();
        applySectionBatchedChanges(level, result, targetAppliedChanges, workBudget, cursor, mutationContext);
    }

    private void applySectionBatchedChanges(ServerLevel level, AsyncBuildResult result, int targetAppliedChanges,
                                            BuildingWorkBudget workBudget, BlockPos.MutableBlockPos cursor,
                                            SectionMutationContext mutationContext) {
        // In ordered mode a batch is applied only whole, for one tryAcquireOperation. For example,
        // with 80 applied, 30 left in the batch and a target of 100, batchTarget is 110, so the
        // loop stops unless the target is final. In unordered mode a batch may be split at the
        // target and costs one tryAcquireBulkOperation.
        while (asyncSectionBatchIndex < result.sectionBatches.size()
                && asyncPlacementApplyIndex < targetAppliedChanges) {
            SectionChangeBatch batch = result.sectionBatches.get(asyncSectionBatchIndex);
            int remainingInBatch = batch.size() - asyncSectionChangeIndex;
            int batchTarget = asyncPlacementApplyIndex + remainingInBatch;
            // A final target lets the last ordered batches through even when they would overshoot
            // it.
            boolean finalTarget = targetAppliedChanges >= result.totalWorldChanges;
            if ((!result.sectionOrdered || finalTarget || batchTarget <= targetAppliedChanges)
                    && (workBudget == null || (result.sectionOrdered
                    ? workBudget.tryAcquireOperation() : workBudget.tryAcquireBulkOperation()))) {
                SectionPos sectionPos = SectionPos.of(batch.sectionKey);
                int endIndex = result.sectionOrdered
                        ? batch.size()
                        : Math.min(batch.size(), asyncSectionChangeIndex + targetAppliedChanges - asyncPlacementApplyIndex);
                for (int changeIndex = asyncSectionChangeIndex; changeIndex < endIndex; changeIndex++) {
                    short relativePos = batch.relativePositions[changeIndex];
                    // The packed relative position is unpacked with the SectionPos helpers and
                    // offset by the section's minimum block coordinates.
                    cursor.set(
                            sectionPos.minBlockX() + SectionPos.sectionRelativeX(relativePos),
                            sectionPos.minBlockY() + SectionPos.sectionRelativeY(relativePos),
                            sectionPos.minBlockZ() + SectionPos.sectionRelativeZ(relativePos));
                    applyDirectSectionChange(level, cursor, batch.states[changeIndex], mutationContext, !result.sectionOrdered);
                    // On failure the indices stay at the failing change.
                    if (failed) {
                        return;
                    }
                    asyncPlacementApplyIndex++;
                    asyncSectionChangeIndex++;
                }
                if (asyncSectionChangeIndex >= batch.size()) {
                    asyncSectionChangeIndex = 0;
                    asyncSectionBatchIndex++;
                    // Unordered batches do not feed pendingFullChunkUpdates;
                    // applyDirectSectionChange records their per-section deltas instead.
                    if (!result.sectionOrdered) {
                        continue;
                    }
                    // Ordered batches of one chunk must be adjacent: a chunk is queued when the
                    // next batch lies in a different column, or when no batch remains.
                    long completedChunkKey = ChunkPos.asLong(sectionPos.x(), sectionPos.z());
                    if (asyncSectionBatchIndex >= result.sectionBatches.size()) {
                        pendingFullChunkUpdates.add(completedChunkKey);
                    } else {
                        SectionPos nextSection = SectionPos.of(result.sectionBatches.get(asyncSectionBatchIndex).sectionKey);
                        if (nextSection.x() != sectionPos.x() || nextSection.z() != sectionPos.z()) {
                            pendingFullChunkUpdates.add(completedChunkKey);
                        }
                    }
                    continue;
                }
                // The batch was only partly applied because the target was reached.
                break;
            }
            // The budget refused an operation, or a whole ordered batch would overshoot the
            // target.
            break;
        }
    }

    /**
     * Writes one block straight into its chunk section. Under certified terrain admission, a
     * position outside build height or the world border, a missing section or an unbreakable old
     * block fails the task; otherwise such a write is skipped silently.
     */
    private void applyDirectSectionChange(ServerLevel level, BlockPos.MutableBlockPos pos, BlockState newState,
                                          SectionMutationContext mutationContext, boolean sendSectionDelta) {
        if (level.isOutsideBuildHeight(pos.getY())) {
            if (usesCertifiedTerrainAdmission()) {
                failCertifiedConstruction("Write outside build height at " + pos);
            }
            return;
        }
        if (usesCertifiedTerrainAdmission() && !level.getWorldBorder().isWithinBounds(pos)) {
            failCertifiedConstruction("Write outside world border at " + pos);
            return;
        }

        mutationContext.resolve(level, pos);
        LevelChunk chunk = mutationContext.chunk;
        LevelChunkSection section = mutationContext.section;
        if (chunk == null || section == null) {
            if (usesCertifiedTerrainAdmission()) {
                failCertifiedConstruction("Required construction section unavailable at " + pos);
            }
            return;
        }

        // Masking gives the position inside the section: x = -1 becomes 15 and x = 17 becomes 1.
        final int localX = pos.getX() & 0xF;
        final int localY = pos.getY() & 0xF;
        final int localZ = pos.getZ() & 0xF;
        BlockState oldState = section.getBlockState(localX, localY, localZ);
        // Identity is checked first because it is cheap, with equals as a fallback; an unchanged
        // block produces no updates.
        if (oldState == newState || oldState.equals(newState)) {
            return;
        }
        // A destroy speed of -1 marks an unbreakable block such as bedrock.
        if (usesCertifiedTerrainAdmission() && oldState.getDestroySpeed(level, pos) == -1.0f) {
            failCertifiedConstruction("Indestructible block appeared during construction at " + pos + ": " + oldState);
            return;
        }

        ((LevelChunkBlockEntityExtension) chunk).hyw$discardPendingBlockEntity(pos);
        // Captured before the write so that a flip between air-only and non-empty can be detected.
        final boolean wasEmpty = section.hasOnlyAir();
        final BlockState replacedState = section.setBlockState(localX, localY, localZ, newState, false);

        // Heightmaps are updated by hand because the chunk's own block setter is not used.
        mutationContext.motionBlocking.update(localX, pos.getY(), localZ, newState);
        mutationContext.motionBlockingNoLeaves.update(localX, pos.getY(), localZ, newState);
        mutationContext.oceanFloor.update(localX, pos.getY(), localZ, newState);
        mutationContext.worldSurface.update(localX, pos.getY(), localZ, newState);

        final boolean isEmpty = section.hasOnlyAir();
        // If chunk light is not ready, the section status is deferred into
        // pendingLightSectionStatuses and sky light sources are left untouched, but light changes
        // are still recorded.
        final boolean lightReady = isChunkLightReady(chunk);
        if (wasEmpty != isEmpty) {
            long sectionKey = SectionPos.asLong(pos);
            if (lightReady) {
                level.getChunkSource().getLightEngine().updateSectionStatus(pos, isEmpty);
                pendingLightSectionStatuses.remove(sectionKey);
            } else {
                pendingLightSectionStatuses.put(sectionKey, isEmpty);
            }
        }

        if (LightEngine.hasDifferentLightProperties(chunk, pos, replacedState, newState)) {
            if (lightReady) {
                chunk.getSkyLightSources().update(chunk, localX, pos.getY(), localZ);
            }
            long chunkKey = chunk.getPos().toLong();
            short[][] chunkLightUpdates = pendingChunkLightUpdates.computeIfAbsent(chunkKey,
                    ignored -> new short[level.getSectionsCount()][]);
            // For example, y = -10 lies in section -1; with a minimum section of -4 the index is
            // 3.
            int lightSectionIndex = SectionPos.blockToSectionCoord(pos.getY()) - level.getMinSection();
            short[] lightUpdates = chunkLightUpdates[lightSectionIndex];
            if (lightUpdates == null) {
                lightUpdates = new short[256];
                chunkLightUpdates[lightSectionIndex] = lightUpdates;
                pendingLightSectionCount++;
            }
            // For example, local x 3, y 5 and z 2 set bit 3 of entry 37, which is 2 * 16 + 5.
            lightUpdates[(localZ << 4 | localY)] |= 1 << localX;
        }

        // The point of interest is reconciled first, then the block entity, and the chunk is
        // marked unsaved so the edit gets saved.
        reconcilePoi(level, pos, replacedState, newState);
        reconcileBlockEntity(chunk, pos, replacedState, newState);
        chunk.setUnsaved(true);
        // Only unordered changes are queued here; ordered batches report whole chunks instead.
        if (sendSectionDelta) {
            ((ShortOpenHashSet) this.pendingSectionUpdates
                    .computeIfAbsent(SectionPos.asLong(pos), ignored -> new ShortOpenHashSet()))
                    .add(SectionPos.sectionRelativePos(pos));
        }
    }

    /**
     * Light counts as ready only when the chunk reports correct light and has sky light sources.
     */
    private static boolean isChunkLightReady(LevelChunk chunk) {
        return chunk != null && chunk.isLightCorrect() && chunk.getSkyLightSources() != null;
    }

    /**
     * The old point of interest is removed and the new one added only when the cached types
     * differ; the same type keeps its existing record.
     */
    private void reconcilePoi(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        Optional<Holder<PoiType>> oldPoi = this.poiTypeCache.computeIfAbsent(oldState, PoiTypes::forState);
        Optional<Holder<PoiType>> newPoi = this.poiTypeCache.computeIfAbsent(newState, PoiTypes::forState);
        if (Objects.equals(oldPoi, newPoi)) {
            return;
        }
        if (oldPoi.isPresent()) {
            level.getPoiManager().remove(pos);
        }
        newPoi.ifPresent(poiType -> level.getPoiManager().add(pos, poiType));
    }

    /**
     * The old block entity is removed whenever the old state has one, even if the new state would
     * create the same type; a new one is created only for EntityBlock blocks.
     */
    private void reconcileBlockEntity(LevelChunk chunk, BlockPos pos, BlockState oldState, BlockState newState) {
        if (oldState.hasBlockEntity()) {
            chunk.removeBlockEntity(pos);
        }
        if (!newState.hasBlockEntity() || !(newState.getBlock() instanceof EntityBlock entityBlock)) {
            return;
        }
        // An immutable copy is needed because the caller passes its reused mutable cursor, which
        // would otherwise move under the stored block entity.
        BlockEntity blockEntity = entityBlock.newBlockEntity(pos.immutable(), newState);
        if (blockEntity != null) {
            chunk.addAndRegisterBlockEntity(blockEntity);
        }
    }

}
