/*
 * Tracks the timing and chunk statistics of one nearby-structure generation flow and renders them
 * as pipe-separated log lines that all start with "Structure Flow Timings". A FlowTimings is
 * created through started(...), which stamps the nanoTime origin; each timed phase then pairs a
 * begin/mark call with an end/complete call, keeping its open start at -1 while idle and adding
 * the closed span to a running total. The add* methods add durations measured by callers, and the
 * line builders read all of this mutable state at the moment they are called. CompoundTagHolder
 * keeps its own private copy of an NBT tag.
 */
package minelio.hundred_years_war.main.generation;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import minelio.hundred_years_war.main.generation.probe.PlacementValidationService;
import minelio.hundred_years_war.main.generation.probe.StructureProbeManager;
import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService;

/**
 * The line builders below call formatGrid on this class to render the flow's grid key.
 */
public final class NearbyStructureGenerationManager {
    /**
     * 单个链路的阶段计时与 chunk 模式快照。
     */
    private static final class FlowTimings {
        /**
         * 当前链路绑定的模板 ID。
         */
        private final String templateId;
        /**
         * 当前链路绑定的建筑位置。
         */
        private final BlockPos position;
        /**
         * 当前链路所在维度。
         */
        private final String dimension;
        /**
         * 当前链路绑定的附近建筑格子键。
         */
        private final long gridKey;
        /**
         * 与该建筑相关的 chunk 总数。
         */
        private final int relatedChunkCount;
        /**
         * 需要实体化的 chunk 数。
         */
        private final int materializationChunkCount;
        /**
         * 可见性相关的 chunk 数。
         */
        private final int visibilityChunkCount;
        /**
         * 创建链路时的世界 tick。
         */
        private final long createdAtTick;
        /**
         * 当前链路是否为恢复的任务。
         */
        private final boolean recovered;

        /**
         * 总耗时起点（nanoTime）。
         */
        private final long startedAtNanos;
        /**
         * 真实 chunk 数（含为探测强制加载的 chunk）。
         */
        private int realChunkCount;
        /**
         * 退化为噪声模拟的 chunk 数。
         */
        private int noiseChunkCount;
        /**
         * 为探测强制加载的 chunk 数。
         */
        private int forcedLoadChunkCount;
        /**
         * chunk 占地冲突校验累计耗时。
         */
        private long chunkFootprintConflictNanos;
        /**
         * 探测策略解析累计耗时。
         */
        private long resolveProbeStrategyNanos;
        /**
         * 放置位置计算累计耗时。
         */
        private long computePlacementNanos;
        /**
         * 精确建筑碰撞收集累计耗时。
         */
        private long preciseBuildingCollisionCollectionNanos;
        /**
         * 探测上下文创建累计耗时。
         */
        private long createProbeContextNanos;
        /**
         * 地形快照采集累计耗时。
         */
        private long snapshotCaptureNanos;
        /**
         * 世界任务创建累计耗时。
         */
        private long worldTaskCreationNanos;
        /**
         * 等待 chunk 达到 FULL 的累计耗时。
         */
        private long waitFullTotalNanos;
        /**
         * 当前等待 FULL 阶段的开始时刻，-1 表示未在等待。
         */
        private long waitFullStartedAtNanos = -1L;
        /**
         * 世界任务执行累计耗时。
         */
        private long worldTaskRunningNanos;
        /**
         * 当前世界任务执行阶段的开始时刻，-1 表示未在执行。
         */
        private long worldTaskStartedAtNanos = -1L;
        /**
         * 等待客户端就绪的累计耗时。
         */
        private long clientReadyWaitNanos;
        /**
         * 当前等待客户端就绪阶段的开始时刻，-1 表示未在等待。
         */
        private long clientReadyWaitStartedAtNanos = -1L;
        /**
         * 后台异步探测从调度到完成的累计墙钟耗时。
         */
        private long asyncProbeWallNanos;
        /**
         * 当前后台异步探测的开始时刻，-1 表示未在探测。
         */
        private long asyncProbeStartedAtNanos = -1L;
        /**
         * 地形采样合并累计耗时。
         */
        private long terrainSamplingNanos;
        /**
         * 结构冲突查询累计耗时。
         */
        private long structureConflictNanos;
        /**
         * 放置校验总累计耗时。
         */
        private long validationTotalNanos;
        /**
         * 放置校验中建筑碰撞判定累计耗时。
         */
        private long validationBuildingCollisionNanos;
        /**
         * 放置校验中结构冲突判定累计耗时。
         */
        private long validationStructureConflictNanos;
        /**
         * 水面校验累计耗时。
         */
        private long validationWaterSurfaceNanos;
        /**
         * 埋地深度校验累计耗时。
         */
        private long validationBurialNanos;
        /**
         * 支撑校验累计耗时。
         */
        private long validationSupportNanos;
        /**
         * 当前链路探测是否通过。
         */
        private boolean probePassed;
        /**
         * 当前链路探测是否用到噪声模拟。
         */
        private boolean usedNoiseProbe;
        /**
         * 当前链路是否已输出必要 chunk 全部进入 FULL 的中间日志。
         */
        private boolean fullChunksReadyLogged;

        /**
         * Only started(...) calls this. Fields not set here begin at zero or false, and the
         * three-state markers begin at -1 meaning "not in that phase".
         */
        private FlowTimings(
                String templateId,
                BlockPos position,
                String dimension,
                long gridKey,
                int relatedChunkCount,
                int materializationChunkCount,
                int visibilityChunkCount,
                long createdAtTick,
                boolean recovered
        ) {
            // Null inputs get defaults so every format call can read position.getX() and the
            // string fields without a null check.
            this.templateId = templateId == null ? "" : templateId;
            this.position = position == null ? BlockPos.ZERO : position;
            this.dimension = dimension == null ? "unknown" : dimension;
            this.gridKey = gridKey;
            // Negative counts are stored as 0, so a passed -3 is logged as 0.
            this.relatedChunkCount = Math.max(0, relatedChunkCount);
            this.materializationChunkCount = Math.max(0, materializationChunkCount);
            this.visibilityChunkCount = Math.max(0, visibilityChunkCount);
            this.createdAtTick = createdAtTick;
            this.recovered = recovered;
            // Origin for every "elapsed" and "total" figure; nanoTime values only mean something
            // as differences within the same JVM.
            this.startedAtNanos = System.nanoTime();
        }

        private static FlowTimings started(
                String templateId,
                BlockPos position,
                String dimension,
                long gridKey,
                int relatedChunkCount,
                int materializationChunkCount,
                int visibilityChunkCount,
                long createdAtTick,
                boolean recovered
        ) {
            return new FlowTimings(
                    templateId,
                    position,
                    dimension,
                    gridKey,
                    relatedChunkCount,
                    materializationChunkCount,
                    visibilityChunkCount,
                    createdAtTick,
                    recovered
            );
        }

        /**
         * Replaces the three counters instead of adding to them, so calling this again reflects
         * only the latest map; a null map leaves all three at 0. Only the values are counted and
         * the keys are ignored. Force-loaded chunks are counted as real as well, so realChunks
         * includes forcedLoadChunks: the modes {NOISE_SIMULATED,
         * GENERATED_BUT_FORCE_LOAD_FOR_PROBE, X, X} give noise=1, forced=1, real=3.
         */
        private void setChunkModes(Map<Long, TerrainSamplingService.TerrainMode> chunkModes) {
            this.realChunkCount = 0;
            this.noiseChunkCount = 0;
            this.forcedLoadChunkCount = 0;
            if (chunkModes == null) {
                return;
            }
            for (TerrainSamplingService.TerrainMode mode : chunkModes.values()) {
                if (mode == TerrainSamplingService.TerrainMode.NOISE_SIMULATED) {
                    this.noiseChunkCount++;
                } else if (mode == TerrainSamplingService.TerrainMode.GENERATED_BUT_FORCE_LOAD_FOR_PROBE) {
                    this.forcedLoadChunkCount++;
                    this.realChunkCount++;
                } else {
                    // Any other mode, including a null map value, counts as a real chunk.
                    this.realChunkCount++;
                }
            }
        }

        /**
         * Like the other add methods, this clamps a negative measurement to 0, so adding -5 leaves
         * the total unchanged while adding 7 adds 7.
         */
        private void addChunkFootprintConflictNanos(long nanos) {
            this.chunkFootprintConflictNanos += Math.max(0L, nanos);
        }

        private void addResolveProbeStrategyNanos(long nanos) {
            this.resolveProbeStrategyNanos += Math.max(0L, nanos);
        }

        private void addComputePlacementNanos(long nanos) {
            this.computePlacementNanos += Math.max(0L, nanos);
        }

        private void addPreciseBuildingCollisionCollectionNanos(long nanos) {
            this.preciseBuildingCollisionCollectionNanos += Math.max(0L, nanos);
        }

        private void addCreateProbeContextNanos(long nanos) {
            this.createProbeContextNanos += Math.max(0L, nanos);
        }

        /**
         * Unlike the waiting and running phases, this total has no open-span marker, so phaseLine
         * reports only what was added here.
         */
        private void addWorldTaskCreationNanos(long nanos) {
            this.worldTaskCreationNanos += Math.max(0L, nanos);
        }

        /**
         * 累加一次地形快照内部阶段耗时。
         *
         * @param timings 快照生成器返回的细粒度耗时
         */
        private void addSnapshotTimings(StructureProbeManager.SnapshotTimings timings) {
            // A null result is skipped, leaving all three snapshot totals as they were.
            if (timings == null) {
                return;
            }
            // The three parts add to separate totals, which probeLine prints as
            // terrain_snapshot_capture, terrain_sample_merge and structure_conflicts.
            this.snapshotCaptureNanos += Math.max(0L, timings.snapshotCaptureNanos());
            this.terrainSamplingNanos += Math.max(0L, timings.terrainSamplingNanos());
            this.structureConflictNanos += Math.max(0L, timings.structureConflictNanos());
        }

        /**
         * 累加放置校验阶段耗时。
         *
         * @param timings 放置校验器返回的细粒度耗时
         */
        private void addValidationTimings(PlacementValidationService.ValidationTimings timings) {
            if (timings == null) {
                return;
            }
            // The overall total and each sub-check are clamped and added on their own; nothing
            // here checks that the sub-checks add up to the total.
            this.validationTotalNanos += Math.max(0L, timings.totalNanos());
            this.validationBuildingCollisionNanos += Math.max(0L, timings.buildingCollisionCheckNanos());
            this.validationStructureConflictNanos += Math.max(0L, timings.structureConflictCheckNanos());
            this.validationWaterSurfaceNanos += Math.max(0L, timings.waterSurfaceCheckNanos());
            this.validationBurialNanos += Math.max(0L, timings.burialCheckNanos());
            this.validationSupportNanos += Math.max(0L, timings.supportCheckNanos());
        }

        /**
         * Does nothing while a wait is already open, so calling it on every tick measures from the
         * first call rather than the latest.
         */
        private void beginWaitFull() {
            if (this.waitFullStartedAtNanos < 0L) {
                this.waitFullStartedAtNanos = System.nanoTime();
            }
        }

        /**
         * Does nothing unless a wait is open. Example: begin at 1,000,000 ns and end at 4,000,000
         * ns adds 3,000,000 ns (3 ms), then the marker goes back to -1 so the next begin starts a
         * new span.
         */
        private void endWaitFull() {
            if (this.waitFullStartedAtNanos >= 0L) {
                this.waitFullTotalNanos += System.nanoTime() - this.waitFullStartedAtNanos;
                this.waitFullStartedAtNanos = -1L;
            }
        }

        /**
         * Recomputes the chunk counts from the given modes and sets the probe mode on every call,
         * so a later schedule with no noise chunks changes usedNoiseProbe back to false. The
         * wall-clock start is kept from the first schedule if the probe is still open.
         */
        private void markAsyncProbeScheduled(Map<Long, TerrainSamplingService.TerrainMode> chunkModes) {
            this.setChunkModes(chunkModes);
            this.usedNoiseProbe = this.noiseChunkCount > 0;
            if (this.asyncProbeStartedAtNanos < 0L) {
                this.asyncProbeStartedAtNanos = System.nanoTime();
            }
        }

        /**
         * Adds the wall time from scheduling to completion and clears the marker; calling it
         * without an open probe changes nothing.
         */
        private void markAsyncProbeCompleted() {
            if (this.asyncProbeStartedAtNanos >= 0L) {
                this.asyncProbeWallNanos += System.nanoTime() - this.asyncProbeStartedAtNanos;
                this.asyncProbeStartedAtNanos = -1L;
            }
        }

        /**
         * Nothing in this class sets it back to false, so once a probe passes the summary always
         * reports probePassed=true.
         */
        private void markProbePassed() {
            this.probePassed = true;
        }

        /**
         * Ignored while a world-task span is already open, so the start time is that of the first
         * call.
         */
        private void markWorldTaskStarted() {
            if (this.worldTaskStartedAtNanos < 0L) {
                this.worldTaskStartedAtNanos = System.nanoTime();
            }
        }

        /**
         * Closes the open world-task span into worldTaskRunningNanos; a second call without a new
         * start adds nothing.
         */
        private void endWorldTask() {
            if (this.worldTaskStartedAtNanos >= 0L) {
                this.worldTaskRunningNanos += System.nanoTime() - this.worldTaskStartedAtNanos;
                this.worldTaskStartedAtNanos = -1L;
            }
        }

        /**
         * Returns the line only on the first call and null on every later one, so callers must
         * handle null. wait_full_ms uses only closed spans, so if endWaitFull has not run yet the
         * current wait is left out. elapsed_ticks is clamped to 0 when nowTick is before
         * createdAtTick.
         */
        private String fullChunksReadyLine(long nowTick) {
            if (this.fullChunksReadyLogged) {
                return null;
            }
            this.fullChunksReadyLogged = true;
            return String.format(
                    Locale.ROOT,
                    "Structure Flow Timings | template=%s | dimension=%s | pos=(%d,%d,%d) | grid=%s | phase=required_chunks_ready | elapsed_ms=%.3f | wait_full_ms=%.3f | materializationChunks=%d | elapsed_ticks=%d",
                    this.templateId,
                    this.dimension,
                    this.position.getX(),
                    this.position.getY(),
                    this.position.getZ(),
                    NearbyStructureGenerationManager.formatGrid(this.gridKey),
                    nanosToMillis(System.nanoTime() - this.startedAtNanos),
                    nanosToMillis(this.waitFullTotalNanos),
                    this.materializationChunkCount,
                    Math.max(0L, nowTick - this.createdAtTick)
            );
        }

        /**
         * Ignored while a client-ready wait is already open, which keeps the earliest start.
         */
        private void beginClientReadyWait() {
            if (this.clientReadyWaitStartedAtNanos < 0L) {
                this.clientReadyWaitStartedAtNanos = System.nanoTime();
            }
        }

        /**
         * Adds the open client-ready span to its total and sets the marker back to -1.
         */
        private void endClientReadyWait() {
            if (this.clientReadyWaitStartedAtNanos >= 0L) {
                this.clientReadyWaitNanos += System.nanoTime() - this.clientReadyWaitStartedAtNanos;
                this.clientReadyWaitStartedAtNanos = -1L;
            }
        }

        /**
         * Builds a line without changing any state. The seconds figure assumes 20 ticks per
         * second: a delay of 30 ticks prints extraDelaySeconds=1.500. Negative section counts and
         * delays print as 0.
         */
        private String clientReadyWaitStartLine(int sectionCount, long delayTicks, long nowTick) {
            return String.format(
                    Locale.ROOT,
                    "Structure Flow Timings | template=%s | dimension=%s | pos=(%d,%d,%d) | grid=%s | phase=client_ready_wait | templateSections=%d | extraDelayTicks=%d | extraDelaySeconds=%.3f | elapsed_ticks=%d",
                    this.templateId,
                    this.dimension,
                    this.position.getX(),
                    this.position.getY(),
                    this.position.getZ(),
                    NearbyStructureGenerationManager.formatGrid(this.gridKey),
                    Math.max(0, sectionCount),
                    Math.max(0L, delayTicks),
                    Math.max(0L, delayTicks) / 20.0D,
                    Math.max(0L, nowTick - this.createdAtTick)
            );
        }

        /**
         * The suffix is added straight after the outcome with no separator, so it must carry its
         * own leading text; null adds nothing. probeMode prints NOISE when the last scheduled
         * probe had any noise chunk and REAL otherwise, and total is measured from construction up
         * to this call.
         */
        private String summaryLine(String outcome, String suffix, long nowTick) {
            return String.format(
                    Locale.ROOT,
                    "Structure Flow Timings | template=%s | dimension=%s | pos=(%d,%d,%d) | grid=%s | outcome=%s%s | relatedChunks=%d | materializationChunks=%d | visibilityChunks=%d | realChunks=%d | noiseChunks=%d | forcedLoadChunks=%d | probeMode=%s | probePassed=%s | recovered=%s | total=%.3fms | totalTicks=%d",
                    this.templateId,
                    this.dimension,
                    this.position.getX(),
                    this.position.getY(),
                    this.position.getZ(),
                    NearbyStructureGenerationManager.formatGrid(this.gridKey),
                    outcome,
                    suffix == null ? "" : suffix,
                    this.relatedChunkCount,
                    this.materializationChunkCount,
                    this.visibilityChunkCount,
                    this.realChunkCount,
                    this.noiseChunkCount,
                    this.forcedLoadChunkCount,
                    this.usedNoiseProbe ? "NOISE" : "REAL",
                    this.probePassed,
                    this.recovered,
                    nanosToMillis(System.nanoTime() - this.startedAtNanos),
                    Math.max(0L, nowTick - this.createdAtTick)
            );
        }

        /**
         * Unlike the other lines, this prints nowTick as given rather than the ticks elapsed since
         * createdAtTick.
         */
        private String startLine(String outcome, long nowTick) {
            return String.format(
                    Locale.ROOT,
                    "Structure Flow Timings | template=%s | dimension=%s | pos=(%d,%d,%d) | grid=%s | outcome=%s | relatedChunks=%d | materializationChunks=%d | visibilityChunks=%d | startedTick=%d",
                    this.templateId,
                    this.dimension,
                    this.position.getX(),
                    this.position.getY(),
                    this.position.getZ(),
                    NearbyStructureGenerationManager.formatGrid(this.gridKey),
                    outcome,
                    this.relatedChunkCount,
                    this.materializationChunkCount,
                    this.visibilityChunkCount,
                    nowTick
            );
        }

        /**
         * Each waiting or running total adds its still-open span up to now, so this line is
         * correct even when logged in the middle of a phase; world_task_create has no open span
         * and is printed as stored.
         */
        private String phaseLine() {
            return String.format(
                    Locale.ROOT,
                    "Structure Flow Timings | phases_ms | wait_full=%.3f | probe_async_wall=%.3f | world_task_create=%.3f | world_task_running=%.3f | client_ready_and_delay=%.3f",
                    nanosToMillis(this.waitFullTotalNanos + activeDuration(this.waitFullStartedAtNanos)),
                    nanosToMillis(this.asyncProbeWallNanos + activeDuration(this.asyncProbeStartedAtNanos)),
                    nanosToMillis(this.worldTaskCreationNanos),
                    nanosToMillis(this.worldTaskRunningNanos + activeDuration(this.worldTaskStartedAtNanos)),
                    nanosToMillis(this.clientReadyWaitNanos + activeDuration(this.clientReadyWaitStartedAtNanos))
            );
        }

        /**
         * Prints only the added-up totals and the latest chunk counts, with no open-span terms, so
         * it reflects just the add* and setChunkModes calls made so far.
         */
        private String probeLine() {
            return String.format(
                    Locale.ROOT,
                    "Structure Flow Timings | probe_ms | real_chunks=%d | noise_chunks=%d | forced_load_chunks=%d | chunk_conflict=%.3f | resolve_strategy=%.3f | compute_placement=%.3f | precise_building_conflicts=%.3f | create_context=%.3f | terrain_snapshot_capture=%.3f | terrain_sample_merge=%.3f | structure_conflicts=%.3f | validate_total=%.3f | validate_building_conflicts=%.3f | validate_structure_conflicts=%.3f | validate_water_surface=%.3f | validate_burial=%.3f | validate_support=%.3f",
                    this.realChunkCount,
                    this.noiseChunkCount,
                    this.forcedLoadChunkCount,
                    nanosToMillis(this.chunkFootprintConflictNanos),
                    nanosToMillis(this.resolveProbeStrategyNanos),
                    nanosToMillis(this.computePlacementNanos),
                    nanosToMillis(this.preciseBuildingCollisionCollectionNanos),
                    nanosToMillis(this.createProbeContextNanos),
                    nanosToMillis(this.snapshotCaptureNanos),
                    nanosToMillis(this.terrainSamplingNanos),
                    nanosToMillis(this.structureConflictNanos),
                    nanosToMillis(this.validationTotalNanos),
                    nanosToMillis(this.validationBuildingCollisionNanos),
                    nanosToMillis(this.validationStructureConflictNanos),
                    nanosToMillis(this.validationWaterSurfaceNanos),
                    nanosToMillis(this.validationBurialNanos),
                    nanosToMillis(this.validationSupportNanos)
            );
        }

        /**
         * The -1 marker (any negative start) means no open phase and adds 0; otherwise the open
         * span runs from its start up to now.
         */
        private static long activeDuration(long startedAtNanos) {
            return startedAtNanos < 0L ? 0L : System.nanoTime() - startedAtNanos;
        }

        /**
         * Divides as a double so fractions are kept: 2,500,000 ns gives 2.5 ms, which the %.3f
         * formats print as 2.500.
         */
        private static double nanosToMillis(long nanos) {
            return nanos / 1_000_000.0D;
        }
    }

    /**
     * 持有 NBT 标签的副本，存取时都复制，避免外部修改。
     */
    private record CompoundTagHolder(CompoundTag tag) {
        /**
         * A null tag stays null instead of becoming an empty tag. Copying here means that if the
         * caller later changes the tag it passed in, the held tag does not change.
         */
        private CompoundTagHolder {
            tag = tag == null ? null : tag.copy();
        }

        /**
         * Each call returns a new copy, so two calls give different objects, changes made to a
         * returned tag never reach the held one, and every access pays for a full copy.
         */
        @Override
        public CompoundTag tag() {
            return this.tag == null ? null : this.tag.copy();
        }
    }
}
