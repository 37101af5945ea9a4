/*
 * Applies a finished asynchronous build to a server level a slice at a time, keeping clients and
 * the light engine in step with the block changes. Each loop stops when a BuildingWorkBudget
 * refuses another operation or a fixed cap is reached, and later calls resume from the stored
 * cursors and queues. Block changes flow out as full-chunk and section packets. Light work moves
 * through section status changes, per-section block checks and light-engine completion futures,
 * and ends in light packets for each relit chunk and its neighbours. finishAsyncBuildApplication
 * runs shape updates, then tile data, then a final light pass, and only then copies the build
 * result's counts into the task once.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import minelio.hundred_years_war.main.extensions.ThreadedLevelLightEngineExtension;
import minelio.hundred_years_war.main.utils.BlockCleanupUtil;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;

/**
 * State is spread over calls: the array cursors, queues and flags below let each budgeted call
 * pick up where the previous one stopped, so they must not be reset between calls of one build.
 */
public class BuildingTask {
    private final boolean useBuildTime;
    private boolean preCleaned = false;
    private boolean terrainTransitionApplied = false;
    private int placedBlocks = 0;
    private int failedBlocks = 0;
    private List<BlockPlacement> connectionPlacements = new ArrayList<>();
    private int connectionLayerActualPositions = 0;
    private int connectionLayerMaxDepthReached = 0;
    private boolean connectionLayerReady = true;
    private boolean connectionLayerFailed = false;
    private boolean connectionLayerStored = false;
    private boolean coveredBlocksStored = false;
    private boolean postPlacementProcessed = false;
    /**
     * Packed block positions still waiting for the neighbour-shape pass; the index is the next one
     * to visit and only moves forward.
     */
    private long[] asyncPostProcessPositions = new long[0];
    private int asyncPostProcessIndex = 0;
    /**
     * Packed positions whose block entity data is still to be applied, walked by the index below
     * in array order.
     */
    private long[] asyncTileDataPositions = new long[0];
    private int asyncTileDataIndex = 0;
    private boolean asyncApplicationMetadataStored = false;
    private PlacedBuilding.CoveredBlockStorage asyncCoveredBlockStorage = PlacedBuilding.CoveredBlockStorage.empty();
    /**
     * Keyed by packed SectionPos; each set holds the changed positions of that section in the
     * short form that ClientboundSectionBlocksUpdatePacket takes.
     */
    private Long2ObjectOpenHashMap<ShortOpenHashSet> pendingSectionUpdates = new Long2ObjectOpenHashMap<>();
    /**
     * Insertion-ordered by chunk key; each array is indexed by section offset from
     * level.getMinSection(), and each non-null entry is a 256-short column mask that
     * updateDeferredSkyLightSources decodes. A null entry means that section is done or never
     * changed.
     */
    private Long2ObjectLinkedOpenHashMap<short[][]> pendingChunkLightUpdates = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Section key mapped to the flag passed to updateSectionStatus; entries stay until their chunk
     * is light-ready.
     */
    private final Long2ObjectOpenHashMap<Boolean> pendingLightSectionStatuses = new Long2ObjectOpenHashMap<>();
    /**
     * Counts non-null section masks still in pendingChunkLightUpdates; it sizes the per-tick
     * submission quota and drops by one per submitted section.
     */
    private int pendingLightSectionCount;
    private LongLinkedOpenHashSet pendingFullChunkUpdates = new LongLinkedOpenHashSet();
    /**
     * Futures from hyw$waitForPendingTasks. While any is unfinished, no further light work is
     * started.
     */
    private final List<CompletableFuture<Void>> pendingLightTaskBarriers = new ArrayList<>();
    /**
     * Chunks whose sections were sent to the light engine and that still need light packets for
     * their 3x3 neighbourhood.
     */
    private final LongLinkedOpenHashSet relitChunks = new LongLinkedOpenHashSet();
    private final LongLinkedOpenHashSet pendingLightPacketChunks = new LongLinkedOpenHashSet();
    /**
     * Stops one chunk from getting several light packets when neighbourhoods of relit chunks
     * overlap; it is cleared only when both packet queues are empty.
     */
    private final LongOpenHashSet sentLightPacketChunks = new LongOpenHashSet();
    /**
     * Chunks where the shape pass changed a block; they seed the final light barrier.
     */
    private final LongOpenHashSet postProcessLightChunks = new LongOpenHashSet();
    private final LongOpenHashSet pendingFinalLightBarrierChunks = new LongOpenHashSet();
    private boolean finalLightBarrierInitialized;
    private int naturalFullChunkPacketsSent;
    private int naturalSectionPacketsSent;
    private int naturalLightSectionsSubmitted;
    private int naturalLightPacketsSent;
    private int naturalCoveredHistoryRecords;
    private boolean waterSurfaceValidationReady = true;
    private boolean burialValidationReady = true;
    private UUID registeredBuildingId = null;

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
     * Returns true only when every block and light queue is empty, so callers can loop until then.
     * The 16-packet cap is shared by the full-chunk and section loops, so full chunks go out first
     * and leave less room for sections.
     */
    private boolean flushPendingSectionUpdates(ServerLevel level, BuildingWorkBudget workBudget, boolean allowLightUpdates, boolean progressiveLightPackets) {
        if (pendingFullChunkUpdates.isEmpty() && pendingSectionUpdates.isEmpty() && pendingChunkLightUpdates.isEmpty()
                && pendingLightSectionStatuses.isEmpty() && pendingLightTaskBarriers.isEmpty()
                && relitChunks.isEmpty() && pendingLightPacketChunks.isEmpty()) {
            return true;
        }

        ThreadedLevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        int emittedPackets = 0;
        int packetBudget = 16;

        while (!pendingFullChunkUpdates.isEmpty() && emittedPackets < packetBudget
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            // Takes the oldest queued chunk. If it is not light-ready the loop stops and leaves it
            // queued rather than skipping ahead, so chunks are sent in queue order.
            long chunkKey = pendingFullChunkUpdates.iterator().nextLong();
            int chunkX = ChunkPos.getX(chunkKey);
            int chunkZ = ChunkPos.getZ(chunkKey);
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
            if (!isChunkLightReady(chunk)) {
                break;
            }
            pendingFullChunkUpdates.remove(chunkKey);

            ChunkPos chunkPos = chunk.getPos();
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                    chunk, level.getChunkSource().getLightEngine(), null, null);
            for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
            FreecamViewTracker.sendFullChunkUpdate(level, chunkPos, packet);
            naturalFullChunkPacketsSent++;
            emittedPackets++;
        }

        while (!pendingSectionUpdates.isEmpty() && emittedPackets < packetBudget
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            long sectionKey = pendingSectionUpdates.keySet().iterator().nextLong();
            // The entry is removed before the chunk lookup, so updates for an unloaded chunk are
            // dropped. They, and empty sets, still use up one packet slot.
            ShortOpenHashSet updates = pendingSectionUpdates.remove(sectionKey);
            SectionPos sectionPos = SectionPos.of(sectionKey);

            if (updates != null && !updates.isEmpty()) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(sectionPos.x(), sectionPos.z());
                if (chunk == null) {
                    emittedPackets++;
                    continue;
                }

                // getSectionIndex turns the section's lowest block Y into an array index, which
                // also handles worlds whose minimum height is below zero.
                LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(sectionPos.minBlockY()));
                ClientboundSectionBlocksUpdatePacket packet = new ClientboundSectionBlocksUpdatePacket(sectionPos, updates, section);
                ChunkPos chunkPos = sectionPos.chunk();
                for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                    player.connection.send(packet);
                }
                FreecamViewTracker.sendSectionBlockUpdates(level, chunkPos, packet);
                naturalSectionPacketsSent++;
                emittedPackets++;
            } else {
                emittedPackets++;
            }
        }

        // When light updates are held back, the return value below stays false while light work
        // remains queued.
        if (allowLightUpdates) {
            flushPendingLightUpdates(level, lightEngine, workBudget, progressiveLightPackets);
        }

        return pendingFullChunkUpdates.isEmpty() && pendingSectionUpdates.isEmpty()
                && pendingChunkLightUpdates.isEmpty() && pendingLightSectionStatuses.isEmpty()
                && pendingLightTaskBarriers.isEmpty() && relitChunks.isEmpty()
                && pendingLightPacketChunks.isEmpty();
    }

    /**
     * Runs at most one stage per call and returns after it: wait for barriers, apply section
     * statuses, publish packets (progressive mode), submit section checks, and finally publish
     * packets. Each stage that queues light-engine work adds barriers, so the next stage only
     * starts once that work has finished.
     */
    private void flushPendingLightUpdates(ServerLevel level, ThreadedLevelLightEngine lightEngine,
            BuildingWorkBudget workBudget, boolean progressiveLightPackets) {
        // Finished futures are dropped first, so the check below only waits on work still running
        // in the light engine.
        pendingLightTaskBarriers.removeIf(CompletableFuture::isDone);
        if (!pendingLightTaskBarriers.isEmpty()) {
            beginNaturalLightBarrierWait();
            return;
        }
        endNaturalLightBarrierWait();

        boolean changedSectionStatus = false;
        LongOpenHashSet sectionBarrierChunks = new LongOpenHashSet();
        var statusIterator = pendingLightSectionStatuses.long2ObjectEntrySet().iterator();
        while (statusIterator.hasNext()) {
            var entry = statusIterator.next();
            SectionPos sectionPos = SectionPos.of(entry.getLongKey());
            LevelChunk chunk = level.getChunkSource().getChunkNow(sectionPos.x(), sectionPos.z());
            // Sections in chunks that are not light-ready stay in the map and are retried on a
            // later call.
            if (!isChunkLightReady(chunk)) {
                continue;
            }
            lightEngine.updateSectionStatus(sectionPos, Boolean.TRUE.equals(entry.getValue()));
            statusIterator.remove();
            changedSectionStatus = true;
            sectionBarrierChunks.add(ChunkPos.asLong(sectionPos.x(), sectionPos.z()));
        }
        // One barrier per touched chunk, not per section, so several sections in one chunk wait on
        // a single future.
        if (changedSectionStatus) {
            ThreadedLevelLightEngineExtension lightEngineExtension =
                    (ThreadedLevelLightEngineExtension) lightEngine;
            LongIterator iterator = sectionBarrierChunks.iterator();
            while (iterator.hasNext()) {
                long chunkKey = iterator.nextLong();
                pendingLightTaskBarriers.add(lightEngineExtension.hyw$waitForPendingTasks(
                        ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey)));
            }
            beginNaturalLightBarrierWait();
            lightEngine.tryScheduleUpdate();
            return;
        }

        // In progressive mode, packets for earlier relighting must all be out before any new
        // sections are submitted, so players see light spread in steps.
        if (progressiveLightPackets
                && (!relitChunks.isEmpty() || !pendingLightPacketChunks.isEmpty())) {
            flushRelitChunkPackets(level, lightEngine, workBudget);
            if (!relitChunks.isEmpty() || !pendingLightPacketChunks.isEmpty()) {
                return;
            }
        }

        if (!pendingChunkLightUpdates.isEmpty()) {
            var changedChunks = new LongOpenHashSet();
            int sectionsSubmitted = 0;
            // Spread the pending sections over about 12 ticks, within 32..128 sections per tick
            int maxSectionsPerTick = Mth.clamp(
                    (pendingLightSectionCount + 12 - 1) / 12,
                    32,
                    128);
            ThreadedLevelLightEngineExtension lightEngineExtension =
                    (ThreadedLevelLightEngineExtension) lightEngine;
            var iterator = pendingChunkLightUpdates.long2ObjectEntrySet().iterator();
            while (iterator.hasNext() && sectionsSubmitted < maxSectionsPerTick) {
                var entry = iterator.next();
                long chunkKey = entry.getLongKey();
                short[][] chunkUpdates = entry.getValue();
                int chunkX = ChunkPos.getX(chunkKey);
                int chunkZ = ChunkPos.getZ(chunkKey);
                // Chunks that are not ready are skipped, not waited for, so later chunks in the
                // map can still be submitted this call.
                if (!isChunkLightReady(level.getChunkSource().getChunkNow(chunkX, chunkZ))) {
                    continue;
                }
                boolean chunkCompletelySubmitted = true;
                // Sections are walked from the highest index downward. A section is nulled and
                // counted before submission, so an interrupted chunk keeps only its unsent
                // sections.
                for (int sectionIndex = chunkUpdates.length - 1; sectionIndex >= 0; sectionIndex--) {
                    short[] sectionUpdates = chunkUpdates[sectionIndex];
                    if (sectionUpdates == null) {
                        continue;
                    }
                    if (sectionsSubmitted >= maxSectionsPerTick
                            || (workBudget != null && !workBudget.tryAcquireOperation())) {
                        chunkCompletelySubmitted = false;
                        break;
                    }
                    chunkUpdates[sectionIndex] = null;
                    pendingLightSectionCount--;
                    updateDeferredSkyLightSources(
                            level.getChunkSource().getChunkNow(chunkX, chunkZ),
                            level.getMinSection() + sectionIndex,
                            sectionUpdates);
                    lightEngineExtension.hyw$checkSectionBlocks(
                            chunkX, level.getMinSection() + sectionIndex, chunkZ, sectionUpdates);
                    relitChunks.add(chunkKey);
                    changedChunks.add(chunkKey);
                    sectionsSubmitted++;
                    naturalLightSectionsSubmitted++;
                }
                // A partly submitted chunk stays in the map with its remaining sections and ends
                // the pass; a fully submitted chunk is removed.
                if (!chunkCompletelySubmitted) {
                    break;
                }
                iterator.remove();
            }
            if (!changedChunks.isEmpty()) {
                var changedBarrierIterator = changedChunks.iterator();
                while (changedBarrierIterator.hasNext()) {
                    long changedChunkKey = changedBarrierIterator.nextLong();
                    pendingLightTaskBarriers.add(lightEngineExtension.hyw$waitForPendingTasks(
                            ChunkPos.getX(changedChunkKey), ChunkPos.getZ(changedChunkKey)));
                }
                beginNaturalLightBarrierWait();
                lightEngine.tryScheduleUpdate();
            }
            // Returns even when nothing was submitted, because every remaining chunk was not
            // ready, so the final packet flush waits until all section checks are done.
            return;
        }

        // Reached only when no light work is queued; in non-progressive mode this is where all
        // light packets go out.
        flushRelitChunkPackets(level, lightEngine, workBudget);
    }

    /**
     * Each short covers one row along X: index (z << 4) | y, bit x set when column x at that
     * height changed. Wrong-length arrays and chunks that are not ready are ignored.
     */
    private static void updateDeferredSkyLightSources(
            LevelChunk chunk, int sectionY, short[] horizontalUpdates) {
        if (!isChunkLightReady(chunk) || horizontalUpdates == null
                || horizontalUpdates.length != 256) {
            return;
        }
        // Shifting by 4 turns a section coordinate into its lowest block Y and keeps the sign, so
        // section -4 gives -64.
        int sectionMinY = sectionY << 4;
        for (int z = 0; z < 16; z++) {
            for (int y = 0; y < 16; y++) {
                // Masking with 0xFFFF stops a short with bit 15 set from sign-extending into the
                // int. Example: mask 0b101 at z=2, y=3 updates x=0 and x=2 at Y sectionMinY+3.
                int columnBits = horizontalUpdates[(z << 4) | y] & 0xFFFF;
                while (columnBits != 0) {
                    int x = Integer.numberOfTrailingZeros(columnBits);
                    chunk.getSkyLightSources().update(chunk, x, sectionMinY + y, z);
                    // Clears the lowest set bit, so the loop runs once per set bit.
                    columnBits &= columnBits - 1;
                }
            }
        }
    }

    /**
     * Works in two bounded steps: up to 16 relit chunks are expanded into their 3x3
     * neighbourhoods, because light edits can reach across a chunk border, then up to 16 light
     * packets are sent from that queue.
     */
    private void flushRelitChunkPackets(
            ServerLevel level,
            ThreadedLevelLightEngine lightEngine,
            BuildingWorkBudget workBudget) {
        int publishedChunks = 0;
        while (!relitChunks.isEmpty()
                && publishedChunks < 16
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            long relitChunkKey = relitChunks.iterator().nextLong();
            relitChunks.remove(relitChunkKey);
            int centerChunkX = ChunkPos.getX(relitChunkKey);
            int centerChunkZ = ChunkPos.getZ(relitChunkKey);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long packetChunkKey = ChunkPos.asLong(centerChunkX + dx, centerChunkZ + dz);
                    // Skips chunks already sent in this round, so overlapping neighbourhoods add
                    // each chunk only once.
                    if (!sentLightPacketChunks.contains(packetChunkKey)) {
                        pendingLightPacketChunks.add(packetChunkKey);
                    }
                }
            }
            publishedChunks++;
        }

        int sentPackets = 0;
        while (!pendingLightPacketChunks.isEmpty() && sentPackets < 16
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            long lightPacketChunkKey = pendingLightPacketChunks.iterator().nextLong();
            ChunkPos chunkPos = new ChunkPos(lightPacketChunkKey);
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
            // Unloaded chunks are dropped from the queue and still count toward the cap; a chunk
            // that is not light-ready ends the loop and keeps its place in the queue.
            if (chunk == null) {
                pendingLightPacketChunks.remove(lightPacketChunkKey);
                sentPackets++;
                continue;
            }
            if (!isChunkLightReady(chunk)) {
                break;
            }
            pendingLightPacketChunks.remove(lightPacketChunkKey);
            sentLightPacketChunks.add(lightPacketChunkKey);
            ClientboundLightUpdatePacket packet = new ClientboundLightUpdatePacket(
                    chunkPos, lightEngine, null, null);
            for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
            FreecamViewTracker.sendLightUpdate(level, chunkPos, packet);
            naturalLightPacketsSent++;
            sentPackets++;
        }
        // The dedupe set resets only when a round is fully drained, so chunks relit later get
        // fresh packets.
        if (relitChunks.isEmpty() && pendingLightPacketChunks.isEmpty()) {
            sentLightPacketChunks.clear();
        }
    }

    /**
     * Light packets are sent progressively only for non-system tasks that use build time;
     * otherwise they all go out after the last section check.
     */
    private boolean publishesProgressiveLightPackets() {
        return !isSystemTask() && useBuildTime;
    }

    /**
     * Returns false until every phase is complete, and each call continues the first unfinished
     * phase. After the one-time metadata copy, every later call returns true at once.
     */
    private boolean finishAsyncBuildApplication(ServerLevel level, AsyncBuildResult result,
            BuildingWorkBudget workBudget) {
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        while (asyncPostProcessIndex < asyncPostProcessPositions.length
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            mutablePos.set(asyncPostProcessPositions[asyncPostProcessIndex]);
            BlockState oldState = level.getBlockState(mutablePos);
            // Only non-air blocks that BlockCleanupUtil reports as support-sensitive get their
            // shape recomputed from their neighbours; other positions just advance the cursor.
            if (!oldState.isAir() && BlockCleanupUtil.isSupportSensitiveBlock(oldState)) {
                BlockState updatedState = Block
                        .updateFromNeighbourShapes(oldState, level, mutablePos);
                if (!updatedState.equals(oldState)) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(
                            mutablePos.getX() >> 4, mutablePos.getZ() >> 4);
                    // Returns without moving the cursor, so the same position is retried on the
                    // next call once its chunk is light-ready.
                    if (!isChunkLightReady(chunk)) {
                        return false;
                    }
                    // 50 = update clients, known shape, suppress drops
                    level.setBlock(mutablePos, updatedState, 50);
                    postProcessLightChunks.add(ChunkPos.asLong(
                            mutablePos.getX() >> 4, mutablePos.getZ() >> 4));
                }
                asyncPostProcessIndex++;
                level.blockUpdated(mutablePos, updatedState.getBlock());
                continue;
            }
            asyncPostProcessIndex++;
        }
        if (asyncPostProcessIndex < asyncPostProcessPositions.length) {
            return false;
        }
        // Set only when the shape pass has visited every position, before any tile data is
        // applied.
        postPlacementProcessed = true;

        while (asyncTileDataIndex < asyncTileDataPositions.length
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            long packed = asyncTileDataPositions[asyncTileDataIndex++];
            mutablePos.set(packed);
            // The state is read back from the world, so tile data is applied to the block as the
            // shape pass left it.
            BlockState state = level.getBlockState(mutablePos);
            BlockPlacement placement =
                    new BlockPlacement(mutablePos.immutable(), state, result.tileDataByPos.get(packed));
            applyTileData(level, mutablePos, placement);
        }
        if (asyncTileDataIndex < asyncTileDataPositions.length) {
            return false;
        }
        // Tile data must be complete before the final light pass starts; only after that pass
        // reports done is metadata copied.
        if (!awaitFinalLightPass(level, result, workBudget)) {
            return false;
        }

        if (asyncApplicationMetadataStored) {
            return true;
        }

        // Stored and connection flags are reset to false, so the covered blocks and connection
        // layer from this result are marked as not yet stored.
        asyncCoveredBlockStorage = result.coveredBlockStorage;
        naturalCoveredHistoryRecords = asyncCoveredBlockStorage.size();
        coveredBlocksStored = false;
        // Demolition positions go to the registry only when this task has a registered building
        // id.
        if (registeredBuildingId != null) {
            PlacedBuildingRegistry.get(level).takeDemolitionPositions(
                    registeredBuildingId, result.demolitionPositions);
        }
        placedBlocks = result.placedBlocks;
        failedBlocks = result.failedBlocks;
        connectionPlacements = result.connectionPlacements;
        connectionLayerStored = false;
        connectionLayerActualPositions = result.connectionLayerActualPositions;
        connectionLayerMaxDepthReached = result.connectionLayerMaxDepthReached;
        connectionLayerReady = true;
        connectionLayerFailed = false;
        terrainTransitionApplied = true;
        preCleaned = true;
        waterSurfaceValidationReady = true;
        burialValidationReady = true;
        asyncApplicationMetadataStored = true;
        return true;
    }

    /**
     * The first call seeds the final chunk set from postProcessLightChunks. While any light queue
     * or barrier is pending, the result is false. When the queues are empty and no final chunks
     * remain, it returns true. Otherwise each final chunk gets a barrier and is marked relit so
     * its light packets follow, and false is returned, so true can only come on a later call after
     * those queues drain.
     */
    private boolean awaitFinalLightPass(ServerLevel level, AsyncBuildResult result,
            BuildingWorkBudget workBudget) {
        // Seeding happens once, because the shape pass has finished before this method is first
        // reached.
        if (!finalLightBarrierInitialized) {
            pendingFinalLightBarrierChunks.addAll(postProcessLightChunks);
            finalLightBarrierInitialized = true;
        }
        if (!pendingLightTaskBarriers.isEmpty() || !relitChunks.isEmpty()
                || !pendingLightPacketChunks.isEmpty() || !pendingChunkLightUpdates.isEmpty()
                || !pendingLightSectionStatuses.isEmpty()) {
            return false;
        }
        if (pendingFinalLightBarrierChunks.isEmpty()) {
            return true;
        }

        ThreadedLevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        ThreadedLevelLightEngineExtension lightEngineExtension =
                (ThreadedLevelLightEngineExtension) lightEngine;
        int queuedBarriers = 0;
        while (!pendingFinalLightBarrierChunks.isEmpty()
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            long chunkKey = pendingFinalLightBarrierChunks.iterator().nextLong();
            pendingFinalLightBarrierChunks.remove(chunkKey);
            pendingLightTaskBarriers.add(lightEngineExtension.hyw$waitForPendingTasks(
                    ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey)));
            // Marking the chunk relit makes the packet flush send light for it and its neighbours
            // once its barrier completes.
            relitChunks.add(chunkKey);
            queuedBarriers++;
        }
        if (queuedBarriers > 0) {
            beginNaturalLightBarrierWait();
            lightEngine.tryScheduleUpdate();
        }
        return false;
    }

}
