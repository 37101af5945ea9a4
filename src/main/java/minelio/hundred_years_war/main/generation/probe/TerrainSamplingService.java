/*
 * Measures how well a template placement fits the terrain under and around it, and picks a
 * placement Y from terrain heights. Every sampling path turns a ProbeContext into a sparse
 * per-column plan of the Ys it needs. It then captures those Ys as bitsets from one source: the
 * live level, chunks handed in by the caller, freshly noise-generated proto chunks, or natural
 * terrain snapshots from a NaturalProbeSession. The bits are folded into a TerrainSnapshot of
 * burial, support, connection, replacement and water results. Hybrid sources choose a source per
 * chunk from a TerrainMode map, and chunks missing from the map count as noise-simulated. Natural
 * sampling must run off the server thread: a session is opened, for materialization polled with
 * readyForProbe until its chunks exist, used by worker lanes that share a throttle, then closed or
 * finished.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.ticks.ProtoChunkTicks;

import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.generation.StructurePreparationBudget;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.template.TemplatePlacementRules;

/**
 * Samples terrain from a loaded world, from noise simulation or from natural
 * terrain snapshots. All paths feed the same snapshot model so scoring stays shared.
 */
public class TerrainSamplingService {
	/**
	 * Numbers the noise probe threads so each gets a distinct name suffix; it only grows for the
	 * life of the JVM.
	 */
	private static final AtomicInteger NOISE_PROBE_THREAD_COUNTER = new AtomicInteger();
	/**
	 * Leaves two processors for other work and caps the pool at eight, never below one: 4
	 * processors give 2 threads, 16 give 8, and 1 or 2 give 1. The noise batch size in
	 * NoiseColumnProbeExecutor.captureColumns uses the same number.
	 */
	private static final int NOISE_PROBE_PARALLELISM = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() - 2));

	/**
	 * Runs noise column batches and natural placement searches. The threads are daemons, so a
	 * pending probe never keeps the JVM alive at shutdown.
	 */
	private static final ExecutorService NOISE_PROBE_EXECUTOR = Executors.newFixedThreadPool(
		NOISE_PROBE_PARALLELISM,
		runnable -> {
			Thread thread = new Thread(runnable, "hyw-noise-probe-" + NOISE_PROBE_THREAD_COUNTER.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	);

	/**
	 * Neighbour columns tried in this order when the surface under the base is a log.
	 * naturalSamplingChunks adds the chunk of each offset, so natural sampling covers every column
	 * the search can read.
	 */
	private static final BlockPos[] SURFACE_SEARCH_OFFSETS = {
		new BlockPos(1, 0, 0),
		new BlockPos(-1, 0, 0),
		new BlockPos(0, 0, 1),
		new BlockPos(0, 0, -1),
		new BlockPos(1, 0, 1)
	};

	/**
	 * How a chunk's terrain is obtained. The order GENERATED_REAL,
	 * GENERATED_BUT_FORCE_LOAD_FOR_PROBE, NOISE_SIMULATED runs from least to most strict, as used
	 * by stricterOf.
	 */
	public enum TerrainMode {
		GENERATED_REAL,
		GENERATED_BUT_FORCE_LOAD_FOR_PROBE,
		NOISE_SIMULATED;

		/**
		 * Both generated modes are read from real chunks by the hybrid executors and the hybrid
		 * surface access; only NOISE_SIMULATED is generated from noise.
		 */
		public boolean countsAsGenerated() {
			return this != NOISE_SIMULATED;
		}

		/**
		 * Picks the stricter of two modes and treats null as absent. stricterOf(GENERATED_REAL,
		 * NOISE_SIMULATED) is NOISE_SIMULATED, stricterOf(null,
		 * GENERATED_BUT_FORCE_LOAD_FOR_PROBE) is that mode, and two nulls give GENERATED_REAL.
		 */
		public static TerrainMode stricterOf(TerrainMode first, TerrainMode second) {
			if (first == null) {
				return second == null ? GENERATED_REAL : second;
			}
			if (second == null) {
				return first;
			}
			if (first == NOISE_SIMULATED || second == NOISE_SIMULATED) {
				return NOISE_SIMULATED;
			}
			if (first == GENERATED_BUT_FORCE_LOAD_FOR_PROBE || second == GENERATED_BUT_FORCE_LOAD_FOR_PROBE) {
				return GENERATED_BUT_FORCE_LOAD_FOR_PROBE;
			}
			return GENERATED_REAL;
		}
	}

	/**
	 * Scoring result of one probe. burialRatio is the share of burial Ys that were not air, and
	 * supportFailureRatio the share of support bases that failed. connectionFailureRatio is the
	 * share of connection-needing bases whose connection ran out of depth. blockedReplacementId is
	 * the registry id of the first block that stopped replacement, or empty.
	 */
	public record TerrainSnapshot(
		Map<Long, TerrainMode> chunkModes,
		double burialRatio,
		double supportFailureRatio,
		boolean waterSurfaceValid,
		boolean replacementValid,
		double connectionFailureRatio,
		String blockedReplacementId
	) {
		/**
		 * Shorthand for probes without replacement or connection data: replacement counts as valid
		 * and the connection ratio as zero.
		 */
		public TerrainSnapshot(Map<Long, TerrainMode> chunkModes, double burialRatio, double supportFailureRatio, boolean waterSurfaceValid) {
			this(chunkModes, burialRatio, supportFailureRatio, waterSurfaceValid, true, 0.0D);
		}

		public TerrainSnapshot(Map<Long, TerrainMode> chunkModes, double burialRatio, double supportFailureRatio, boolean waterSurfaceValid,
							   boolean replacementValid, double connectionFailureRatio) {
			this(chunkModes, burialRatio, supportFailureRatio, waterSurfaceValid, replacementValid, connectionFailureRatio, "");
		}

		/**
		 * Normalizes every construction path, including load. A null id becomes empty, and the
		 * mode map is copied without null entries and made unmodifiable. Ratios are clamped, so
		 * 1.4 is stored as 1.0 and -0.2 as 0.0.
		 */
		public TerrainSnapshot {
			blockedReplacementId = blockedReplacementId == null ? "" : blockedReplacementId;
			chunkModes = freezeChunkModes(chunkModes);
			burialRatio = clamp01(burialRatio);
			supportFailureRatio = clamp01(supportFailureRatio);
			connectionFailureRatio = clamp01(connectionFailureRatio);
		}

		/**
		 * Chunks missing from the map count as NOISE_SIMULATED, the strictest mode.
		 */
		public TerrainMode chunkMode(long chunkKey) {
			return chunkModes.getOrDefault(chunkKey, TerrainMode.NOISE_SIMULATED);
		}

		/**
		 * Writes every field plus the mode map as a list of chunkKey/mode compounds. The mode is
		 * stored as the enum name so load can map it back with valueOf.
		 */
		public CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putDouble("burialRatio", burialRatio);
			tag.putDouble("supportFailureRatio", supportFailureRatio);
			tag.putBoolean("waterSurfaceValid", waterSurfaceValid);
			tag.putBoolean("replacementValid", replacementValid);
			tag.putString("blockedReplacementId", blockedReplacementId);
			tag.putDouble("connectionFailureRatio", connectionFailureRatio);
			net.minecraft.nbt.ListTag chunkModeList = new net.minecraft.nbt.ListTag();
			for (Map.Entry<Long, TerrainMode> entry : chunkModes.entrySet()) {
				CompoundTag chunkTag = new CompoundTag();
				chunkTag.putLong("chunkKey", entry.getKey());
				chunkTag.putString("mode", entry.getValue().name());
				chunkModeList.add(chunkTag);
			}
			tag.put("chunkModes", chunkModeList);
			return tag;
		}

		/**
		 * A null tag yields an empty snapshot with no burial or support failure and valid water.
		 * Keys absent from the tag read as the CompoundTag defaults (zero, false, empty), so a tag
		 * lacking replacementValid loads with replacement invalid.
		 */
		public static TerrainSnapshot load(CompoundTag tag) {
			if (tag == null) {
				return new TerrainSnapshot(Map.of(), 0.0D, 0.0D, true);
			}

			Map<Long, TerrainMode> chunkModes = new LinkedHashMap<>();
			net.minecraft.nbt.ListTag chunkModeList = tag.getList("chunkModes", CompoundTag.TAG_COMPOUND);
			for (int i = 0; i < chunkModeList.size(); i++) {
				CompoundTag chunkTag = chunkModeList.getCompound(i);
				String modeName = chunkTag.getString("mode");
				TerrainMode mode;
				// An unknown mode name falls back to NOISE_SIMULATED rather than failing the whole
				// load.
				try {
					mode = TerrainMode.valueOf(modeName);
				} catch (IllegalArgumentException ex) {
					mode = TerrainMode.NOISE_SIMULATED;
				}
				chunkModes.put(chunkTag.getLong("chunkKey"), mode);
			}

			return new TerrainSnapshot(
				chunkModes,
				tag.getDouble("burialRatio"),
				tag.getDouble("supportFailureRatio"),
				tag.getBoolean("waterSurfaceValid"),
				tag.getBoolean("replacementValid"),
				tag.getDouble("connectionFailureRatio"),
				tag.getString("blockedReplacementId")
			);
		}
	}

	/**
	 * Point queries used by the non-column sampling path. computeSupportFailureRatio counts each
	 * true result from supportColumnReachedMaxDepth as one support failure.
	 */
	public interface TerrainProbeView {
		boolean isOccupied(BlockPos pos);

		boolean isWaterSurface(BlockPos pos);

		boolean supportColumnReachedMaxDepth(BlockPos basePos, int maxDepth);
	}

	/**
	 * Holds a view built ahead of sampling together with the nanoseconds spent building it.
	 */
	public record PreparedLoadedProbeView(TerrainProbeView probeView, long captureNanos) {
	}

	/**
	 * Views that can also capture whole columns take the bitset path through buildColumnPlan.
	 * Other views are asked position by position, and that path leaves replacement valid and the
	 * connection ratio at zero.
	 */
	public TerrainSnapshot sample(ProbeContext context, TerrainProbeView probeView) {
		Objects.requireNonNull(context, "context");
		Objects.requireNonNull(probeView, "probeView");
		if (probeView instanceof ColumnProbeExecutor columnProbeExecutor) {
			return sample(context, buildColumnPlan(context), columnProbeExecutor);
		}
		double supportFailureRatio = computeSupportFailureRatio(
			context.terrainCheck(),
			context.supportColumnCheckPositions(),
			context.supportMaxDepth(),
			probeView
		);
		return new TerrainSnapshot(
			context.chunkModes(),
			computeBurialRatio(context.burialCheckPositions(), probeView),
			supportFailureRatio,
			computeWaterSurfaceValidity(context, probeView)
		);
	}

	/**
	 * Supplies natural terrain snapshots to worker threads. A transient session has no operation
	 * id and generates snapshots itself, with one NaturalTerrainGenerator per lane. A
	 * materialization session registers its chunk set with NaturalTerrainCaptureService and holds
	 * a chunk generation ticket; it hands out snapshots only after readyForProbe has seen all
	 * chunks loaded. close releases the generators and the ticket; finish also ends the registered
	 * operation.
	 */
	public static final class NaturalProbeSession implements AutoCloseable {
		private final ServerLevel level;
		private final NaturalTerrainGenerator[] generators;
		private final UUID operationId;
		private final UUID ticketId;
		private final HywChunkManager chunkManager;
		private final Set<Long> chunks;
		private final java.util.concurrent.CompletableFuture<Void> registered;
		/**
		 * Volatile so that worker threads in checkOpen and snapshot see a close made on another
		 * thread.
		 */
		private volatile boolean closed;
		private volatile boolean terrainReady;
		/**
		 * Number of lanes currently inside a chunk, guarded by the session monitor through
		 * enterColumn and leaveColumn.
		 */
		private int activeColumns;
		private final java.util.concurrent.atomic.LongAdder throttleNanos = new java.util.concurrent.atomic.LongAdder();

		/**
		 * Admits a worker only while fewer than terrainLanes(server) are active, so the live lane
		 * limit can be lower than the number of worker tasks. Each wait lasts at most 10 ms and is
		 * followed by checkOpen, so closing the session or stopping the server ends the wait with
		 * a CancellationException. All time spent here, including the admitted case, is added to
		 * throttleNanos.
		 */
		private synchronized void enterColumn() {
			long started = System.nanoTime();
			try {
				while (activeColumns >= StructurePreparationBudget.terrainLanes(level.getServer())) {
					checkOpen();
					try {
						wait(10L);
					} catch (InterruptedException interrupted) {
						// Restores the interrupt flag before turning the interrupt into a
						// cancellation, so callers further up can still see it.
						Thread.currentThread().interrupt();
						throw new CancellationException("Terrain worker interrupted");
					}
				}
				checkOpen();
				activeColumns++;
			} finally {
				throttleNanos.add(System.nanoTime() - started);
			}
		}

		/**
		 * Must pair with every successful enterColumn. notifyAll wakes any lanes polling for a
		 * free slot.
		 */
		private synchronized void leaveColumn() {
			--activeColumns;
			notifyAll();
		}

		/**
		 * One generator is built for every possible lane, so parallel workers, indexed by lane,
		 * never share a generator. The ticket id is a name-based UUID of the operation id, so the
		 * same operation always maps to the same chunk ticket. A transient session has no ticket
		 * or chunk manager and counts as already registered.
		 */
		private NaturalProbeSession(ServerLevel level, UUID operationId, Collection<Long> chunks) {
			this.level = Objects.requireNonNull(level);
			this.generators = new NaturalTerrainGenerator[StructurePreparationBudget.MAX_TERRAIN_LANES];
			for (int lane = 0; lane < generators.length; lane++) {
				generators[lane] = new NaturalTerrainGenerator(level);
			}
			this.operationId = operationId;
			this.ticketId = operationId == null ? null : UUID.nameUUIDFromBytes(
				("hyw-terrain-input:" + operationId).getBytes(java.nio.charset.StandardCharsets.UTF_8));
			this.chunkManager = operationId == null ? null : HywChunkManager.get(level);
			// Copies the chunk keys into an immutable set, so later changes by the caller cannot
			// alter what is requested or checked.
			this.chunks = Set.copyOf(chunks);
			this.registered = operationId == null
				? java.util.concurrent.CompletableFuture.completedFuture(null)
				: NaturalTerrainCaptureService.beginOperation(level, operationId, this.chunks);
		}

		/**
		 * Sums each generator's timings by key across lanes and adds the time spent throttled as
		 * terrain_throttle. It then adds per-lane counts and times under prefixed keys, such as
		 * count_lane_2_ followed by the generator's own key.
		 */
		public Map<String, Long> timingSnapshot() {
			var result = new java.util.LinkedHashMap<String, Long>();
				for (NaturalTerrainGenerator generator : generators) {
				generator.timingSnapshot().forEach((key, value) -> result.merge(key, value, Long::sum));
			}
			result.put("terrain_throttle", throttleNanos.sum());
			for (int lane = 0; lane < generators.length; lane++) {
				String prefix = "count_lane_" + lane + "_";
				generators[lane].countSnapshot().forEach((key, value) -> result.put(prefix + key, value));
				String timePrefix = "lane_time_" + lane + "_";
				generators[lane].laneTimingSnapshot().forEach((key, value) -> result.put(timePrefix + key, value));
			}
			return result;
		}

		/**
		 * Called by workers between chunks, so a closed session or a stopped server cancels them
		 * promptly.
		 */
		public void checkOpen() {
			if (closed || level.getServer().isStopped()) {
				throw new CancellationException("Terrain probe session closed");
			}
		}

		public int minBuildHeight() {
			return level.getMinBuildHeight();
		}

		public int maxBuildHeight() {
			return level.getMaxBuildHeight();
		}

		/**
		 * Polled until it returns true. It returns false while registration is pending and
		 * rethrows a failed registration through join. A materialization session re-requests full
		 * generation of all chunks on every call and returns false until each one is loaded. Only
		 * then is terrainReady set, which snapshot requires.
		 */
		public boolean readyForProbe() {
			if (closed) {
				throw new IllegalStateException("Terrain probe session closed");
			}
			if (!registered.isDone()) {
				return false;
			}
			registered.join();
			if (operationId == null) {
				return true;
			}
			chunkManager.requestGenerationRegionFull(ticketId, chunks.stream().map(ChunkPos::new).toList());
			for (long key : chunks) {
				ChunkPos pos = new ChunkPos(key);
				if (level.getChunkSource().getChunkNow(pos.x, pos.z) == null) {
					return false;
				}
			}
			terrainReady = true;
			return true;
		}

		/**
		 * Returns how many chunks, starting at the first key, the caller may treat as prepared. A
		 * materialization session prepares nothing and returns 1, so the caller simply advances
		 * one chunk at a time.
		 */
		private int prepareBatch(List<Long> keys, int lane) {
			checkOpen();
			return operationId == null ? generators[lane].prepareBatch(keys) : 1;
		}

		private NaturalTerrainSnapshot snapshot(long key) {
			return snapshot(key, 0);
		}

		/**
		 * Blocks until a snapshot exists, so it refuses the server thread. A transient session
		 * generates the chunk with the caller's lane generator. A materialization session asks
		 * NaturalTerrainCaptureService for the chunk, passes it a supplier that regenerates the
		 * chunk on the replay pool, and waits with join.
		 */
		private NaturalTerrainSnapshot snapshot(long key, int lane) {
			NaturalTerrainGenerator generator = generators[lane];
			if (level.getServer().isSameThread()) {
				throw new IllegalStateException("Terrain snapshots must be sampled on a probe worker");
			}
			if (closed) {
				throw new CancellationException("Terrain probe session closed");
			}
			if (operationId == null) {
				return generator.generate(key);
			}
			if (!terrainReady) {
				throw new IllegalStateException("Real terrain has not completed generation");
			}
			return NaturalTerrainCaptureService.snapshot(
				level,
				operationId,
				key,
				() -> java.util.concurrent.CompletableFuture.supplyAsync(
					() -> generator.generate(key),
					TERRAIN_REPLAY_EXECUTOR
				)
			).join();
		}

		/**
		 * Closes first so that no new snapshots start. It then waits for registration while
		 * ignoring its failure, so finishOperation runs even when beginOperation failed. A
		 * transient session completes at once.
		 */
		public java.util.concurrent.CompletableFuture<Void> finish() {
			close();
			return operationId == null
				? java.util.concurrent.CompletableFuture.completedFuture(null)
				: registered.handle((ignored, failure) -> null)
					.thenCompose(ignored -> NaturalTerrainCaptureService.finishOperation(level, operationId));
		}

		/**
		 * Idempotent. Ticket release always runs on the server thread: directly when already
		 * there, otherwise queued with execute.
		 */
		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			for (NaturalTerrainGenerator generator : generators) {
				generator.close();
			}
			if (ticketId != null) {
				Runnable release = () -> chunkManager.releaseGenerationRegionFull(ticketId);
				if (level.getServer().isSameThread()) {
					release.run();
				} else {
					level.getServer().execute(release);
				}
			}
		}
	}

	/**
	 * Pool for natural column lanes, sized to the largest lane count so every lane task can run at
	 * once.
	 */
	private static final ExecutorService TERRAIN_COLUMN_EXECUTOR = Executors.newFixedThreadPool(
		StructurePreparationBudget.MAX_TERRAIN_LANES,
		task -> {
			Thread thread = new Thread(task, "hyw-terrain-columns");
			thread.setDaemon(true);
			return thread;
		}
	);

	/**
	 * Separate pool for replayed terrain generation. Column lanes block in join while waiting for
	 * replay futures, so sharing one fixed pool could leave every thread waiting on work that has
	 * no thread to run it.
	 */
	private static final ExecutorService TERRAIN_REPLAY_EXECUTOR = Executors.newFixedThreadPool(
		StructurePreparationBudget.MAX_TERRAIN_LANES,
		task -> {
			Thread thread = new Thread(task, "hyw-terrain-replay");
			thread.setDaemon(true);
			return thread;
		}
	);

	/**
	 * Session with no operation, no chunk set and no ticket; snapshots are generated on demand.
	 */
	public static NaturalProbeSession openTransientSession(ServerLevel level) {
		return new NaturalProbeSession(level, null, Set.of());
	}

	public static NaturalProbeSession openMaterializationSession(ServerLevel level, UUID operationId, Collection<Long> chunks) {
		return new NaturalProbeSession(level, Objects.requireNonNull(operationId), chunks);
	}

	/**
	 * Returns the given chunks plus the anchor's chunk and the chunk of each surface search
	 * neighbour. With the anchor at x = 15, the +1 offset lands at x = 16, in the next chunk,
	 * which would otherwise be missing. The result is immutable and does not keep insertion order.
	 */
	public static Set<Long> naturalSamplingChunks(Collection<Long> chunks, BlockPos anchor) {
		Set<Long> result = new java.util.LinkedHashSet<Long>(chunks);
		result.add(new ChunkPos(anchor).toLong());
		for (BlockPos offset : SURFACE_SEARCH_OFFSETS) {
			result.add(new ChunkPos(anchor.offset(offset)).toLong());
		}
		return Set.copyOf(result);
	}

	/**
	 * Uses a session of its own and closes it when the future completes, whether it succeeded or
	 * failed.
	 */
	public static CompletableFuture<BlockPos> computeNaturalPlacementPositionAsync(
		ServerLevel level,
		BlockPos basePos,
		TemplateMetadata metadata,
		long generationSeed
	) {
		NaturalProbeSession session = openTransientSession(level);
		return computeNaturalPlacementPositionAsync(level, basePos, metadata, generationSeed, session)
			.whenComplete((position, failure) -> session.close());
	}

	/**
	 * Runs on the noise probe pool because NaturalProbeSession.snapshot refuses the server thread.
	 * The surface access caches one snapshot per chunk for this search only.
	 */
	public static CompletableFuture<BlockPos> computeNaturalPlacementPositionAsync(
		ServerLevel level,
		BlockPos basePos,
		TemplateMetadata metadata,
		long generationSeed,
		NaturalProbeSession session
	) {
		Objects.requireNonNull(level, "level");
		BlockPos fixedBase = Objects.requireNonNull(basePos, "basePos").immutable();
		return CompletableFuture.supplyAsync(
			() -> {
				BlockPos sampled = computePlacementPosition(fixedBase, metadata, generationSeed, new NaturalTerrainSurfaceAccess(session));
				// Keep the base X/Z; only Y comes from the sampled natural terrain.
				return sampled == null ? null : new BlockPos(fixedBase.getX(), sampled.getY(), fixedBase.getZ());
			},
			NOISE_PROBE_EXECUTOR
		);
	}

	/**
	 * The session opened here is owned by the view, so it is closed after the view's first
	 * captureColumns call.
	 */
	public PreparedLoadedProbeView prepareNaturalProbeView(ServerLevel level, ProbeContext context) {
		return prepareNaturalProbeView(level, context, openTransientSession(level), true);
	}

	public PreparedLoadedProbeView prepareNaturalProbeView(ServerLevel level, ProbeContext context, NaturalProbeSession session) {
		return prepareNaturalProbeView(level, context, session, false);
	}

	/**
	 * Nothing is captured here, so captureNanos covers only building the executor. The terrain
	 * work happens later, in captureColumns on a worker.
	 */
	private PreparedLoadedProbeView prepareNaturalProbeView(ServerLevel level, ProbeContext context,
		NaturalProbeSession session, boolean owned) {
		long startedAt = System.nanoTime();
		TerrainProbeView view = new NaturalColumnProbeExecutor(
			session,
			TemplatePlacementRules.fromAttributes(context.templateAttributes()),
			owned
		);
		return new PreparedLoadedProbeView(
			view,
			System.nanoTime() - startedAt
		);
	}

	/**
	 * Must be called from a worker. The session is opened on the server thread through submit
	 * while this thread waits for it. If this thread is interrupted or the server stops while
	 * waiting, the probe is cancelled and the session is closed once it does open. Columns are
	 * then captured one after another on this thread, and the session is closed afterwards.
	 */
	public TerrainSnapshot sampleNatural(ServerLevel level, ProbeContext context) {
		if (level.getServer().isSameThread()) {
			throw new IllegalStateException("Prepare a natural probe on the server thread, then complete it on a worker");
		}
		java.util.concurrent.CompletableFuture<NaturalProbeSession> opening = level.getServer().submit(() -> openTransientSession(level));
		NaturalProbeSession session = TransientTerrainInputs.await(opening, () -> {
			if (Thread.currentThread().isInterrupted() || level.getServer().isStopped()) {
				opening.thenAccept(NaturalProbeSession::close);
				throw new CancellationException("Natural probe stopped");
			}
		});
		try {
			return sample(
				context,
				new NaturalColumnProbeExecutor(session, TemplatePlacementRules.fromAttributes(context.templateAttributes()), false, false)
			);
		} finally {
			session.close();
		}
	}

	/**
	 * Seed-baseline contexts use natural terrain; all other contexts read blocks directly from the
	 * live level at call time.
	 */
	public TerrainSnapshot sample(ServerLevel level, ProbeContext context) {
		Objects.requireNonNull(level, "level");
		if (context.terrainBasis() == ProbeContext.TerrainBasis.SEED_BASELINE) {
			return sampleNatural(level, context);
		}
		return sample(
			context,
			buildColumnPlan(context),
			new ServerLevelColumnProbeExecutor(level, TemplatePlacementRules.fromAttributes(context.templateAttributes()))
		);
	}

	/**
	 * Like sample, but non-baseline contexts read from proto chunks generated from noise instead
	 * of from the live level.
	 */
	public TerrainSnapshot sampleNoise(ServerLevel level, ProbeContext context) {
		Objects.requireNonNull(level, "level");
		if (context.terrainBasis() == ProbeContext.TerrainBasis.SEED_BASELINE) {
			return sampleNatural(level, context);
		}
		return sample(
			context,
			buildColumnPlan(context),
			new NoiseColumnProbeExecutor(level, TemplatePlacementRules.fromAttributes(context.templateAttributes()))
		);
	}

	/**
	 * Each column's chunk mode decides between the live level and noise generation. A generated
	 * chunk that is not loaded fails the probe with an IllegalStateException.
	 */
	public TerrainSnapshot sampleHybrid(ServerLevel level, ProbeContext context) {
		Objects.requireNonNull(level, "level");
		Objects.requireNonNull(context, "context");
		if (context.terrainBasis() == ProbeContext.TerrainBasis.SEED_BASELINE) {
			return sampleNatural(level, context);
		}
		return sample(
			context,
			buildColumnPlan(context),
			new HybridColumnProbeExecutor(level, context.chunkModes(), TemplatePlacementRules.fromAttributes(context.templateAttributes()))
		);
	}

	/**
	 * Captures every planned column from the live level now and stores the bitsets, so the later
	 * sample call never touches the level. Columns not in the plan read as empty.
	 */
	public PreparedLoadedProbeView prepareLoadedProbeView(ServerLevel level, ProbeContext context) {
		Objects.requireNonNull(level, "level");
		Objects.requireNonNull(context, "context");
		if (context.terrainBasis() == ProbeContext.TerrainBasis.SEED_BASELINE) {
			return prepareNaturalProbeView(level, context);
		}
		long startedAt = System.nanoTime();
		SparseColumnProbePlan columnPlan = buildColumnPlan(context);
		ServerLevelColumnProbeExecutor executor = new ServerLevelColumnProbeExecutor(level, TemplatePlacementRules.fromAttributes(context.templateAttributes()));
		LinkedHashMap<Long, ColumnSample> samplesByColumn = new LinkedHashMap<>();
		for (Map.Entry<Long, ColumnPlan> entry : columnPlan.columns().entrySet()) {
			samplesByColumn.put(entry.getKey(), executor.captureColumn(entry.getValue()));
		}
		return new PreparedLoadedProbeView(
			new LoadedTerrainProbeView(level.getMinBuildHeight(), samplesByColumn),
			System.nanoTime() - startedAt
		);
	}

	public PreparedLoadedProbeView prepareHybridProbeView(ServerLevel level, ProbeContext context) {
		return prepareHybridProbeView(level, context, Map.of());
	}

	/**
	 * Only chunks whose mode counts as generated are captured now, from the supplied chunks or
	 * else from loaded ones. Noise columns are left for the view to generate when sampled. A
	 * generated chunk with neither source fails at once.
	 */
	public PreparedLoadedProbeView prepareHybridProbeView(ServerLevel level, ProbeContext context, Map<Long, ? extends net.minecraft.world.level.chunk.ChunkAccess> probeChunks) {
		Objects.requireNonNull(level, "level");
		Objects.requireNonNull(context, "context");
		if (context.terrainBasis() == ProbeContext.TerrainBasis.SEED_BASELINE) {
			return prepareNaturalProbeView(level, context);
		}
		long startedAt = System.nanoTime();
		SparseColumnProbePlan columnPlan = buildColumnPlan(context);
		ChunkAccessColumnProbeExecutor realExecutor = new ChunkAccessColumnProbeExecutor(level, probeChunks, TemplatePlacementRules.fromAttributes(context.templateAttributes()));
		LinkedHashMap<Long, ColumnSample> samplesByColumn = new LinkedHashMap<>();
		for (Map.Entry<Long, ColumnPlan> entry : columnPlan.columns().entrySet()) {
			ColumnPlan plan = entry.getValue();
			// Shifting right by 4 gives the chunk coordinate and rounds toward negative infinity,
			// so x = -1 belongs to chunk -1, not chunk 0.
			long chunkKey = ChunkPos.asLong(plan.x() >> 4, plan.z() >> 4);
			TerrainMode mode = context.chunkModes().getOrDefault(chunkKey, TerrainMode.NOISE_SIMULATED);
			if (mode.countsAsGenerated()) {
				if (!realExecutor.hasChunk(chunkKey)) {
					throw new IllegalStateException("Missing saved terrain snapshot for probe chunk " + new ChunkPos(chunkKey));
				}
				samplesByColumn.put(entry.getKey(), realExecutor.captureColumn(plan));
			}
		}
		return new PreparedLoadedProbeView(
			new HybridPreparedTerrainProbeView(
				level,
				samplesByColumn,
				TemplatePlacementRules.fromAttributes(context.templateAttributes())
			),
			System.nanoTime() - startedAt
		);
	}

	/**
	 * Folds the sampled columns into a snapshot. An empty plan gives a burial ratio of 0 and, when
	 * support checks are on, a support failure ratio of 1, because nothing could be checked.
	 */
	private TerrainSnapshot sample(ProbeContext context, SparseColumnProbePlan columnPlan, ColumnProbeExecutor executor) {
		if (columnPlan == null || columnPlan.columns().isEmpty()) {
			double supportFailureRatio = context.terrainCheck() && context.supportMaxDepth() > 0 ? 1.0D : 0.0D;
			return new TerrainSnapshot(context.chunkModes(), 0.0D, supportFailureRatio, true);
		}

		int occupied = 0;
		int supportFailures = 0;
		int connectionColumns = 0;
		int connectionFailures = 0;
		boolean replacementValid = true;
		String blockedReplacementId = "";
		TemplatePlacementRules rules = TemplatePlacementRules.fromAttributes(context.templateAttributes());
		boolean entranceIsWater = false;
		boolean entranceChecked = !context.validateWaterSurface();
		boolean waterChecksValid = true;

		// Executors that batch return every column at once. A null result means each column is
		// captured here one by one, and a column missing from a batch reads as EMPTY.
		Map<Long, ColumnSample> prefetchedSamples = executor.captureColumns(columnPlan.columns().values());
		for (ColumnPlan columnPlanEntry : columnPlan.columns().values()) {
			ColumnSample columnSample = prefetchedSamples == null
				? executor.captureColumn(columnPlanEntry)
				: prefetchedSamples.getOrDefault(columnPlanEntry.columnKey(), ColumnSample.EMPTY);
			for (int y : columnPlanEntry.burialYs()) {
				if (columnSample.isOccupied(y)) {
					occupied++;
				}
				// Replacement is checked only at burial Ys. The first unreplaceable column
				// supplies the blocked id, and later ones leave it unchanged.
				if (context.terrainCheck() && !columnSample.canReplace(y)) {
					replacementValid = false;
					if (blockedReplacementId.isEmpty()) {
						blockedReplacementId = columnSample.blockedReplacementId();
					}
				}
			}
			// Only the first column holding the entrance decides whether the entrance is water.
			// buildColumnPlan marks exactly one column, so with validation on the entrance is
			// always checked.
			if (!entranceChecked && columnPlanEntry.containsEntrance()) {
				entranceIsWater = columnSample.isWater(columnPlanEntry.entranceY());
				entranceChecked = true;
			}
			if (context.validateWaterSurface()) {
				for (int y : columnPlanEntry.waterYs()) {
					if (!columnSample.isWater(y)) {
						waterChecksValid = false;
						break;
					}
				}
			}
			// For each base Y, a failure is a base without solid support, and a connection failure
			// is a connection that ran out of depth. With 4 bases, of which 2 need a connection
			// and 1 of those runs out, the connection ratio below is 1 / 2 = 0.5.
			if (context.terrainCheck() && context.supportMaxDepth() > 0) {
				int minBuildHeight = executor.minBuildHeight();
				for (int baseY : columnPlanEntry.supportBaseYs()) {
					SupportResult support = inspectSupport(columnSample, minBuildHeight, baseY, context.supportMaxDepth(), rules.isConnectionLayerEnabled());
					if (!support.supported()) {
						supportFailures++;
					}
					if (support.needsConnection()) {
						connectionColumns++;
					}
					if (support.reachedMaxDepth()) {
						connectionFailures++;
					}
				}
			}
		}

		// Water checks matter only when the entrance itself is water. A dry entrance makes the
		// result valid whatever the other water Ys hold.
		boolean waterSurfaceValid = !context.validateWaterSurface()
			|| !entranceChecked
			|| !entranceIsWater
			|| waterChecksValid;
		// Each burial Y counts once per column: 10 burial Ys of which 3 are not air give 0.3.
		double burialRatio = columnPlan.burialCount() <= 0 ? 0.0D : (double) occupied / (double) columnPlan.burialCount();
		double supportFailureRatio;
		if (!context.terrainCheck() || context.supportMaxDepth() <= 0) {
			supportFailureRatio = 0.0D;
		} else if (columnPlan.supportColumnCount() <= 0) {
			supportFailureRatio = 1.0D;
		} else {
			supportFailureRatio = (double) supportFailures / (double) columnPlan.supportColumnCount();
		}
		return new TerrainSnapshot(
			context.chunkModes(),
			burialRatio,
			supportFailureRatio,
			waterSurfaceValid,
			replacementValid,
			connectionColumns == 0 ? 0.0D : (double) connectionFailures / (double) connectionColumns,
			blockedReplacementId
		);
	}

	/**
	 * needsConnection is true when the block right under the base could take a connection layer;
	 * reachedMaxDepth is only ever set in that case.
	 */
	record SupportResult(boolean needsConnection, boolean supported, boolean reachedMaxDepth) {
	}

	private static SupportResult inspectSupport(ColumnSample sample, int minBuildHeight, int baseY, int maxDepth, boolean connectionEnabled) {
		return inspectSupport(minBuildHeight, baseY, maxDepth, connectionEnabled, sample::canExtendConnection, sample::isSolidSupport);
	}

	/**
	 * Checks what holds up a structure at baseY. When connection layers are on and the block just
	 * below can take one, it walks down through such blocks for up to maxDepth. It then tests the
	 * first block past them for solid support. Example: baseY 70 and maxDepth 3, with a connection
	 * possible at 69 and 68 but not 67, tests support at 67 and records no max-depth failure.
	 * Otherwise only the block at baseY - 1 is tested. A base whose first block below would be
	 * under the world floor is never supported.
	 */
	static SupportResult inspectSupport(
		int minBuildHeight,
		int baseY,
		int maxDepth,
		boolean connectionEnabled,
		java.util.function.IntPredicate canExtendConnection,
		java.util.function.IntPredicate isSolidSupport
	) {
		int firstY = baseY - 1;
		if (firstY < minBuildHeight) {
			return new SupportResult(false, false, false);
		}

		if (connectionEnabled && canExtendConnection.test(firstY)) {
			int processedDepth = 0;
			while (processedDepth < maxDepth) {
				int nextY = baseY - processedDepth - 1;
				if (nextY < minBuildHeight || !canExtendConnection.test(nextY)) {
					break;
				}
				processedDepth++;
			}
			// After the walk, supportY is the first Y not absorbed by the connection; when the
			// full depth was used it is baseY - maxDepth - 1.
			int supportY = baseY - processedDepth - 1;
			boolean supported = supportY >= minBuildHeight && isSolidSupport.test(supportY);
			// The connection fails when it would pass the world floor, or when it used the full
			// depth and the block past it could still be extended through.
			boolean reachedMaxDepth = supportY < minBuildHeight || processedDepth >= maxDepth && canExtendConnection.test(supportY);
			return new SupportResult(true, supported, reachedMaxDepth);
		}

		return new SupportResult(false, isSolidSupport.test(firstY), false);
	}

	/**
	 * Groups every check position into one plan per x/z column, with each Y kept once. It also
	 * counts burial Ys and support bases over all columns. The entrance column is always added,
	 * even when no other check touches it.
	 */
	private static SparseColumnProbePlan buildColumnPlan(ProbeContext context) {
		LinkedHashMap<Long, ColumnPlanBuilder> builders = new LinkedHashMap<>();
		for (BlockPos pos : context.burialCheckPositions()) {
			columnBuilder(builders, pos.getX(), pos.getZ()).addBurialY(pos.getY());
		}
		for (BlockPos pos : context.waterSurfaceCheckPositions()) {
			columnBuilder(builders, pos.getX(), pos.getZ()).addWaterY(pos.getY());
		}
		for (BlockPos pos : context.supportColumnCheckPositions()) {
			columnBuilder(builders, pos.getX(), pos.getZ()).addSupportBaseY(pos.getY());
		}

		BlockPos entrancePos = context.placement().entrancePos();
		columnBuilder(builders, entrancePos.getX(), entrancePos.getZ()).markEntrance(entrancePos.getY());

		LinkedHashMap<Long, ColumnPlan> columns = new LinkedHashMap<>();
		int burialCount = 0;
		int supportColumnCount = 0;
		for (Map.Entry<Long, ColumnPlanBuilder> entry : builders.entrySet()) {
			// Each support base adds the Ys from baseY - 1 down to baseY - maxDepth - 1 to the
			// sample, which covers every Y inspectSupport can read.
			ColumnPlan columnPlan = entry.getValue().build(context.supportMaxDepth());
			columns.put(entry.getKey(), columnPlan);
			burialCount += columnPlan.burialYs().length;
			supportColumnCount += columnPlan.supportBaseYs().length;
		}
		List<Map.Entry<Long, ColumnPlan>> orderedColumns = new ArrayList<>(columns.entrySet());
		// Order columns by chunk so consecutive probes can reuse the column
		// executor's last generated chunk.
		orderedColumns.sort(Comparator
			.<Map.Entry<Long, ColumnPlan>>comparingInt(entry -> entry.getValue().x() >> 4)
			.thenComparingInt(entry -> entry.getValue().z() >> 4)
			.thenComparingLong(java.util.Map.Entry::getKey));
		LinkedHashMap<Long, ColumnPlan> chunkOrderedColumns = new LinkedHashMap<>();
		for (Map.Entry<Long, ColumnPlan> entry : orderedColumns) {
			chunkOrderedColumns.put(entry.getKey(), entry.getValue());
		}
		return new SparseColumnProbePlan(Collections.unmodifiableMap(chunkOrderedColumns), burialCount, supportColumnCount);
	}

	/**
	 * Column keys use BlockPos.asLong with Y fixed at 0, the same key the probe views look up by.
	 */
	private static ColumnPlanBuilder columnBuilder(Map<Long, ColumnPlanBuilder> builders, int x, int z) {
		long key = BlockPos.asLong(x, 0, z);
		return builders.computeIfAbsent(key, ignored -> new ColumnPlanBuilder(x, z));
	}

	/**
	 * Returns true when the column under baseY is passable all the way past maxDepth. That means
	 * every block from baseY - 1 down to baseY - maxDepth is passable, and so is the one below,
	 * unless the walk leaves the world floor first. Any non-passable block ends the walk with
	 * false. Example: baseY 70 with maxDepth 2 reads 69, 68 and then 67. Unsampled Ys read as not
	 * passable.
	 */
	private static boolean supportColumnReachedMaxDepth(ColumnSample columnSample, int minBuildHeight, int baseY, int maxDepth) {
		int firstBelowY = baseY - 1;
		if (firstBelowY < minBuildHeight) {
			return true;
		}
		if (!columnSample.isSupportPassable(firstBelowY)) {
			return false;
		}
		for (int depth = 1; depth <= maxDepth; depth++) {
			int currentY = baseY - depth;
			if (currentY < minBuildHeight) {
				return true;
			}
			if (!columnSample.isSupportPassable(currentY)) {
				return false;
			}
		}
		int belowMaxY = baseY - maxDepth - 1;
		if (belowMaxY < minBuildHeight) {
			return true;
		}
		return columnSample.isSupportPassable(belowMaxY);
	}

	/**
	 * Reads heights and blocks from the live level.
	 */
	public static BlockPos computePlacementPosition(ServerLevel level, BlockPos basePos, TemplateMetadata metadata, long generationSeed) {
		return computePlacementPosition(level, basePos, metadata, generationSeed, false);
	}

	public static BlockPos computePlacementPosition(ServerLevel level, BlockPos basePos, TemplateMetadata metadata, long generationSeed, Map<Long, TerrainMode> chunkModes) {
		return computePlacementPosition(level, basePos, metadata, generationSeed, chunkModes, Map.of());
	}

	/**
	 * Each x/z picks its source by chunk mode: noise for simulated or unknown chunks, the supplied
	 * chunk when one is given, else the loaded chunk. A generated chunk with neither source fails.
	 */
	public static BlockPos computePlacementPosition(ServerLevel level, BlockPos basePos, TemplateMetadata metadata,
		long generationSeed, Map<Long, TerrainMode> chunkModes, Map<Long, ? extends net.minecraft.world.level.chunk.ChunkAccess> probeChunks) {
		Objects.requireNonNull(level, "level");
		TerrainSurfaceAccess access = new HybridTerrainSurfaceAccess(level, chunkModes, probeChunks);
		return computePlacementPosition(basePos, metadata, generationSeed, access);
	}

	public static BlockPos computePlacementPosition(ServerLevel level, BlockPos basePos, TemplateMetadata metadata, long generationSeed, boolean useNoiseSimulation) {
		Objects.requireNonNull(level, "level");
		TerrainSurfaceAccess access = useNoiseSimulation
			? new NoiseTerrainSurfaceAccess(level)
			: new ServerLevelSurfaceAccess(level);
		return computePlacementPosition(basePos, metadata, generationSeed, access);
	}

	/**
	 * Chooses where on the base column a template goes. Without metadata the base is returned
	 * unchanged. Templates that want no surface get a Y drawn from the template range cut to the
	 * world range. Otherwise the top block of the WORLD_SURFACE heightmap decides: water allows
	 * the water surface or the ocean floor, and dry land allows a surface search that avoids logs.
	 * Null means there is no allowed spot; this includes surface-only templates over water and
	 * water-only templates on land.
	 */
	static BlockPos computePlacementPosition(BlockPos basePos, TemplateMetadata metadata, long generationSeed, TerrainSurfaceAccess access) {
		Objects.requireNonNull(basePos, "basePos");
		Objects.requireNonNull(access, "access");

		if (metadata == null) {
			return basePos;
		}

		int x = basePos.getX();
		int z = basePos.getZ();
		int minY = metadata.getMinGenerationHeight();
		int maxY = metadata.getMaxGenerationHeight();
		int worldMinY = access.minBuildHeight();
		int worldMaxY = access.maxBuildHeight();

		boolean wantsSurface = metadata.isGenerateOnSurface();
		boolean wantsWaterSurface = metadata.isGenerateOnWaterSurface();
		boolean wantsUnderwater = metadata.isGenerateUnderwater();

		// The Random is seeded from generationSeed, so one seed always gives the same Y. A range
		// of 10 to 20 draws nextInt(11) + 10, so both ends can come up.
		if (!wantsSurface && !wantsWaterSurface && !wantsUnderwater) {
			Random random = new Random(generationSeed);
			int restrictedMinY = Math.max(minY, worldMinY);
			int restrictedMaxY = Math.min(maxY, worldMaxY);
			// An empty or inverted range, such as 50 to 40, falls back to its lower end rather
			// than calling nextInt with a bound below one.
			if (restrictedMaxY <= restrictedMinY) {
				return new BlockPos(x, restrictedMinY, z);
			}
			int y = random.nextInt(restrictedMaxY - restrictedMinY + 1) + restrictedMinY;
			return new BlockPos(x, y, z);
		}

		BlockPos worldSurfacePos = access.getHeightmapPosition(Heightmap.Types.WORLD_SURFACE, x, z);
		BlockState worldSurfaceState = access.getBlockState(worldSurfacePos);
		boolean worldSurfaceIsWater = worldSurfaceState.getFluidState().is(FluidTags.WATER);

		// A water-surface template takes the top water block itself. An underwater template takes
		// the OCEAN_FLOOR top block, which is tried only when the water surface was not accepted.
		if (worldSurfaceIsWater) {
			if (wantsWaterSurface && isWithinAllowedRange(worldSurfacePos.getY(), minY, maxY, worldMinY, worldMaxY)) {
				return worldSurfacePos;
			}

			if (wantsUnderwater) {
				BlockPos oceanFloorPos = access.getHeightmapPosition(Heightmap.Types.OCEAN_FLOOR, x, z);
				if (isWithinAllowedRange(oceanFloorPos.getY(), minY, maxY, worldMinY, worldMaxY)) {
					return oceanFloorPos;
				}
			}

			return null;
		}

		if (wantsSurface) {
			BlockPos solidSurfacePos = findSurfacePositionAvoidingWood(access, x, z, minY, maxY, worldMinY, worldMaxY);
			if (solidSurfacePos != null) {
				return solidSurfacePos;
			}
		}

		return null;
	}

	/**
	 * Share of burial positions that are occupied. An empty or null set scores 0 rather than
	 * dividing by zero.
	 */
	private static double computeBurialRatio(Set<BlockPos> burialCheckPositions, TerrainProbeView probeView) {
		if (burialCheckPositions == null || burialCheckPositions.isEmpty()) {
			return 0.0D;
		}

		int occupied = 0;
		for (BlockPos checkPos : burialCheckPositions) {
			if (probeView.isOccupied(checkPos)) {
				occupied++;
			}
		}

		return (double) occupied / (double) burialCheckPositions.size();
	}

	/**
	 * With no support check, or a depth of zero, the ratio is 0. With support checks enabled but
	 * no positions it is 1, matching the column path's result for an empty plan.
	 */
	private static double computeSupportFailureRatio(boolean terrainCheck, Set<BlockPos> supportColumnCheckPositions,
		int supportMaxDepth, TerrainProbeView probeView) {
		if (!terrainCheck || supportMaxDepth <= 0) {
			return 0.0D;
		}
		if (supportColumnCheckPositions == null || supportColumnCheckPositions.isEmpty()) {
			return 1.0D;
		}

		int failures = 0;
		for (BlockPos basePos : supportColumnCheckPositions) {
			if (probeView.supportColumnReachedMaxDepth(basePos, supportMaxDepth)) {
				failures++;
			}
		}
		return (double) failures / (double) supportColumnCheckPositions.size();
	}

	/**
	 * Invalid only when the entrance is water and some check position is not, the same rule the
	 * column path uses.
	 */
	private static boolean computeWaterSurfaceValidity(ProbeContext context, TerrainProbeView probeView) {
		if (!context.validateWaterSurface()) {
			return true;
		}
		if (context.waterSurfaceCheckPositions().isEmpty()) {
			return true;
		}
		if (!probeView.isWaterSurface(context.placement().entrancePos())) {
			return true;
		}
		for (BlockPos checkPos : context.waterSurfaceCheckPositions()) {
			if (!probeView.isWaterSurface(checkPos)) {
				return false;
			}
		}
		return true;
	}

	private static final class ServerLevelProbeView implements TerrainProbeView {
		private final ServerLevel level;

		private ServerLevelProbeView(ServerLevel level) {
			this.level = level;
		}

		@Override
		public boolean isOccupied(BlockPos pos) {
			return !level.getBlockState(pos).isAir();
		}

		@Override
		public boolean isWaterSurface(BlockPos pos) {
			return level.getFluidState(pos).is(FluidTags.WATER);
		}

		@Override
		public boolean supportColumnReachedMaxDepth(BlockPos basePos, int maxDepth) {
			BlockPos firstBelow = basePos.below();
			if (firstBelow.getY() < level.getMinBuildHeight()) {
				return true;
			}
			if (!canReplaceForSupport(level.getBlockState(firstBelow))) {
				return false;
			}
			for (int depth = 1; depth <= maxDepth; depth++) {
				BlockPos currentPos = basePos.below(depth);
				if (currentPos.getY() < level.getMinBuildHeight()) {
					return true;
				}
				if (!canReplaceForSupport(level.getBlockState(currentPos))) {
					return false;
				}
			}
			BlockPos belowMax = basePos.below(maxDepth + 1);
			if (belowMax.getY() < level.getMinBuildHeight()) {
				return true;
			}
			return canReplaceForSupport(level.getBlockState(belowMax));
		}
	}

	/**
	 * Captures whole columns as bitsets for the column sampling path.
	 */
	private interface ColumnProbeExecutor {
		int minBuildHeight();

		ColumnSample captureColumn(ColumnPlan columnPlan);

		/**
		 * The default null tells the caller that no batch capture exists and that it should call
		 * captureColumn for each plan.
		 */
		default Map<Long, ColumnSample> captureColumns(Collection<ColumnPlan> columnPlans) {
			return null;
		}
	}

	/**
	 * Reads columns straight from the live level with level.getBlockState, at the moment of
	 * capture.
	 */
	private static final class ServerLevelColumnProbeExecutor implements ColumnProbeExecutor {
		private final ServerLevel level;
		private final TemplatePlacementRules rules;

		private ServerLevelColumnProbeExecutor(ServerLevel level, TemplatePlacementRules rules) {
			this.level = level;
			this.rules = rules;
		}

		@Override
		public int minBuildHeight() {
			return level.getMinBuildHeight();
		}

		/**
		 * Builds five bitsets indexed by y - minSampleY, one bit per sampled Y: non-air, water,
		 * support-passable, replaceable by the template rules, and solid support. Ys outside the
		 * build height are skipped and read as false. Example: with minSampleY 60, Y 63 sets bit
		 * 3.
		 */
		@Override
		public ColumnSample captureColumn(ColumnPlan columnPlan) {
			BitSet occupied = new BitSet(columnPlan.rangeLength());
			BitSet water = new BitSet(columnPlan.rangeLength());
			BitSet supportPassable = new BitSet(columnPlan.rangeLength());
			BitSet replaceable = new BitSet(columnPlan.rangeLength());
			BitSet solidSupport = new BitSet(columnPlan.rangeLength());
			String blockedReplacementId = "";
			for (int y : columnPlan.sampledYs()) {
				if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) {
					continue;
				}

				BlockState state = level.getBlockState(new BlockPos(columnPlan.x(), y, columnPlan.z()));
				int bitIndex = y - columnPlan.minSampleY();
				if (!state.isAir()) {
					occupied.set(bitIndex);
				}
				if (state.getFluidState().is(FluidTags.WATER)) {
					water.set(bitIndex);
				}
				if (canReplaceForSupport(state)) {
					supportPassable.set(bitIndex);
				}
				if (rules.canReplace(state)) {
					replaceable.set(bitIndex);
				} else if (blockedReplacementId.isEmpty() && java.util.Arrays.binarySearch(columnPlan.burialYs(), y) >= 0) {
					blockedReplacementId = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
				}
				// Solid support means the block blocks motion and is not itself passable for
				// support.
				if (state.blocksMotion() && !canReplaceForSupport(state)) {
					solidSupport.set(bitIndex);
				}
			}
			return new ColumnSample(columnPlan.minSampleY(), occupied, water, supportPassable, replaceable, solidSupport, blockedReplacementId);
		}
	}

	/**
	 * Captures columns from chunks given by the caller, falling back to chunks already loaded in
	 * the level. The bit layout matches the live-level executor.
	 */
	private static final class ChunkAccessColumnProbeExecutor implements ColumnProbeExecutor {
		private final ServerLevel level;
		private final Map<Long, ? extends net.minecraft.world.level.chunk.ChunkAccess> probeChunks;
		private final TemplatePlacementRules rules;

		private ChunkAccessColumnProbeExecutor(ServerLevel level, Map<Long, ? extends net.minecraft.world.level.chunk.ChunkAccess> probeChunks, TemplatePlacementRules rules) {
			this.level = level;
			this.rules = rules;
			this.probeChunks = probeChunks == null ? Map.of() : probeChunks;
		}

		/**
		 * getChunkNow never loads a chunk, so the result is null when the key is neither supplied
		 * nor loaded.
		 */
		private net.minecraft.world.level.chunk.ChunkAccess chunk(long chunkKey) {
			net.minecraft.world.level.chunk.ChunkAccess probeChunk = probeChunks.get(chunkKey);
			if (probeChunk != null) {
				return probeChunk;
			}
			return level.getChunkSource().getChunkNow(net.minecraft.world.level.ChunkPos.getX(chunkKey), net.minecraft.world.level.ChunkPos.getZ(chunkKey));
		}

		private boolean hasChunk(long chunkKey) {
			return chunk(chunkKey) != null;
		}

		@Override
		public int minBuildHeight() {
			return level.getMinBuildHeight();
		}

		@Override
		public ColumnSample captureColumn(ColumnPlan columnPlan) {
			BitSet occupied = new BitSet(columnPlan.rangeLength());
			BitSet water = new BitSet(columnPlan.rangeLength());
			BitSet supportPassable = new BitSet(columnPlan.rangeLength());
			BitSet replaceable = new BitSet(columnPlan.rangeLength());
			BitSet solidSupport = new BitSet(columnPlan.rangeLength());
			String blockedReplacementId = "";
			long chunkKey = net.minecraft.world.level.ChunkPos.asLong(columnPlan.x() >> 4, columnPlan.z() >> 4);
			net.minecraft.world.level.chunk.ChunkAccess chunk = chunk(chunkKey);
			// A missing chunk fails the probe instead of reading empty terrain.
			if (chunk == null) {
				throw new IllegalStateException("Missing real terrain for probe column " + columnPlan.x() + ", " + columnPlan.z());
			}
			BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
			for (int y : columnPlan.sampledYs()) {
				if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) {
					continue;
				}
				BlockState state = chunk.getBlockState(mutablePos.set(columnPlan.x(), y, columnPlan.z()));
				int bitIndex = y - columnPlan.minSampleY();
				if (!state.isAir()) {
					occupied.set(bitIndex);
				}
				if (state.getFluidState().is(FluidTags.WATER)) {
					water.set(bitIndex);
				}
				if (canReplaceForSupport(state)) {
					supportPassable.set(bitIndex);
				}
				if (rules.canReplace(state)) {
					replaceable.set(bitIndex);
				} else if (blockedReplacementId.isEmpty() && java.util.Arrays.binarySearch(columnPlan.burialYs(), y) >= 0) {
					blockedReplacementId = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
				}
				if (state.blocksMotion() && !canReplaceForSupport(state)) {
					solidSupport.set(bitIndex);
				}
			}
			return new ColumnSample(columnPlan.minSampleY(), occupied, water, supportPassable, replaceable, solidSupport, blockedReplacementId);
		}
	}

	/**
	 * Height and block reads used by computePlacementPosition. maxBuildHeight here is the highest
	 * valid block Y, one below the level's exclusive limit.
	 */
	interface TerrainSurfaceAccess {
		int minBuildHeight();

		int maxBuildHeight();

		BlockPos getHeightmapPosition(Heightmap.Types type, int x, int z);

		BlockState getBlockState(BlockPos pos);
	}

	static final class ServerLevelSurfaceAccess implements TerrainSurfaceAccess {
		private final ServerLevel level;

		ServerLevelSurfaceAccess(ServerLevel level) {
			this.level = level;
		}

		@Override
		public int minBuildHeight() {
			return level.getMinBuildHeight();
		}

		@Override
		public int maxBuildHeight() {
			return level.getMaxBuildHeight() - 1;
		}

		@Override
		public BlockPos getHeightmapPosition(Heightmap.Types type, int x, int z) {
			return TerrainSamplingService.getHeightmapPosition(level, type, x, z, minBuildHeight(), maxBuildHeight());
		}

		@Override
		public BlockState getBlockState(BlockPos pos) {
			return level.getBlockState(pos);
		}
	}

	/**
	 * Serves heights and blocks from the session's natural terrain snapshots, fetching or
	 * generating each chunk's snapshot once per access object.
	 */
	private static final class NaturalTerrainSurfaceAccess implements TerrainSurfaceAccess {
		private final NaturalProbeSession provider;
		private final java.util.Map<Long, NaturalTerrainSnapshot> snapshots = new java.util.LinkedHashMap<>();

		private NaturalTerrainSurfaceAccess(NaturalProbeSession provider) {
			this.provider = provider;
		}

		@Override
		public int minBuildHeight() {
			return provider.minBuildHeight();
		}

		@Override
		public int maxBuildHeight() {
			return provider.maxBuildHeight() - 1;
		}

		/**
		 * Keyed by chunk, so every column in a chunk shares one snapshot. The cache is a plain map
		 * filled on the thread that runs the search.
		 */
		private NaturalTerrainSnapshot snapshot(int x, int z) {
			return snapshots.computeIfAbsent(
				net.minecraft.world.level.ChunkPos.asLong(x >> 4, z >> 4),
				provider::snapshot
			);
		}

		@Override
		public BlockPos getHeightmapPosition(Heightmap.Types type, int x, int z) {
			return new BlockPos(x, snapshot(x, z).surfaceY(type, x, z), z);
		}

		@Override
		public BlockState getBlockState(BlockPos pos) {
			return snapshot(pos.getX(), pos.getZ()).blockState(pos.getX(), pos.getY(), pos.getZ());
		}
	}

	/**
	 * Answers height and block queries from the chunk generator's noise without building chunks.
	 * Blocks come from a base column cached per x/z.
	 */
	static final class NoiseTerrainSurfaceAccess implements TerrainSurfaceAccess {
		private final net.minecraft.world.level.chunk.ChunkGenerator generator;
		private final RandomState randomState;
		private final ServerLevel level;
		private final Map<Long, net.minecraft.world.level.NoiseColumn> columns = new LinkedHashMap<>();

		NoiseTerrainSurfaceAccess(ServerLevel level) {
			this.level = level;
			this.generator = level.getChunkSource().getGenerator();
			this.randomState = level.getChunkSource().randomState();
		}

		@Override
		public int minBuildHeight() {
			return level.getMinBuildHeight();
		}

		@Override
		public int maxBuildHeight() {
			return level.getMaxBuildHeight() - 1;
		}

		@Override
		public BlockPos getHeightmapPosition(Heightmap.Types type, int x, int z) {
			// getBaseHeight gives the first Y above the column, so subtracting 1 points at the top
			// block, as the live-level heightmap path does. The result is then clamped into the
			// build range.
			int height = generator.getBaseHeight(x, z, type, level, randomState) - 1;
			int clamped = Mth.clamp(height, minBuildHeight(), maxBuildHeight());
			return new BlockPos(x, clamped, z);
		}

		@Override
		public BlockState getBlockState(BlockPos pos) {
			long key = BlockPos.asLong(pos.getX(), 0, pos.getZ());
			net.minecraft.world.level.NoiseColumn column = columns.computeIfAbsent(
				key,
				ignored -> generator.getBaseColumn(pos.getX(), pos.getZ(), level, randomState)
			);
			return column.getBlock(pos.getY());
		}
	}

	/**
	 * Routes each x/z to noise, to a supplied chunk or to the live level, by its chunk's mode.
	 */
	static final class HybridTerrainSurfaceAccess implements TerrainSurfaceAccess {
		private final ServerLevel level;
		private final ServerLevelSurfaceAccess realAccess;
		private final NoiseTerrainSurfaceAccess noiseAccess;
		private final Map<Long, TerrainMode> chunkModes;
		private final Map<Long, ? extends net.minecraft.world.level.chunk.ChunkAccess> probeChunks;

		HybridTerrainSurfaceAccess(ServerLevel level, Map<Long, TerrainMode> chunkModes) {
			this(level, chunkModes, Map.of());
		}

		HybridTerrainSurfaceAccess(ServerLevel level, Map<Long, TerrainMode> chunkModes, Map<Long, ? extends net.minecraft.world.level.chunk.ChunkAccess> probeChunks) {
			this.level = level;
			this.realAccess = new ServerLevelSurfaceAccess(level);
			this.noiseAccess = new NoiseTerrainSurfaceAccess(level);
			this.chunkModes = chunkModes == null ? Map.of() : chunkModes;
			this.probeChunks = probeChunks == null ? Map.of() : probeChunks;
		}

		/**
		 * Unknown chunks count as NOISE_SIMULATED. A supplied chunk takes precedence over a loaded
		 * one. A generated chunk with neither source throws instead of reading empty terrain.
		 */
		private TerrainSurfaceAccess accessFor(int x, int z) {
			long chunkKey = ChunkPos.asLong(x >> 4, z >> 4);
			TerrainMode mode = chunkModes.getOrDefault(chunkKey, TerrainMode.NOISE_SIMULATED);
			if (!mode.countsAsGenerated()) {
				return noiseAccess;
			}
			net.minecraft.world.level.chunk.ChunkAccess probeChunk = probeChunks.get(chunkKey);
			if (probeChunk != null) {
				return new ChunkAccessTerrainSurfaceAccess(level, probeChunk);
			}
			if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) != null) {
				return realAccess;
			}
			throw new IllegalStateException("Missing saved terrain for placement chunk "
				+ new ChunkPos(x >> 4, z >> 4));
		}

		@Override
		public int minBuildHeight() {
			return level.getMinBuildHeight();
		}

		@Override
		public int maxBuildHeight() {
			return level.getMaxBuildHeight() - 1;
		}

		@Override
		public BlockPos getHeightmapPosition(Heightmap.Types type, int x, int z) {
			return accessFor(x, z).getHeightmapPosition(type, x, z);
		}

		@Override
		public BlockState getBlockState(BlockPos pos) {
			return accessFor(pos.getX(), pos.getZ()).getBlockState(pos);
		}
	}

	/**
	 * Reads heights and blocks from one supplied chunk. Heights use the column's local coordinates
	 * x & 15 and z & 15.
	 */
	private static final class ChunkAccessTerrainSurfaceAccess implements TerrainSurfaceAccess {
		private final ServerLevel level;
		private final net.minecraft.world.level.chunk.ChunkAccess chunk;

		private ChunkAccessTerrainSurfaceAccess(ServerLevel level, net.minecraft.world.level.chunk.ChunkAccess chunk) {
			this.level = level;
			this.chunk = chunk;
		}

		@Override
		public int minBuildHeight() {
			return level.getMinBuildHeight();
		}

		@Override
		public int maxBuildHeight() {
			return level.getMaxBuildHeight() - 1;
		}

		@Override
		public BlockPos getHeightmapPosition(Heightmap.Types type, int x, int z) {
			int height = chunk.getHeight(type, x & 15, z & 15);
			return new BlockPos(x, Mth.clamp(height, minBuildHeight(), maxBuildHeight()), z);
		}

		@Override
		public BlockState getBlockState(BlockPos pos) {
			return chunk.getBlockState(pos);
		}
	}

	private static final class NoiseTerrainProbeView implements TerrainProbeView {
		private final NoiseTerrainSurfaceAccess access;

		private NoiseTerrainProbeView(ServerLevel level) {
			this.access = new NoiseTerrainSurfaceAccess(level);
		}

		@Override
		public boolean isOccupied(BlockPos pos) {
			return !access.getBlockState(pos).isAir();
		}

		@Override
		public boolean isWaterSurface(BlockPos pos) {
			return access.getBlockState(pos).getFluidState().is(FluidTags.WATER);
		}

		@Override
		public boolean supportColumnReachedMaxDepth(BlockPos basePos, int maxDepth) {
			BlockPos firstBelow = basePos.below();
			if (firstBelow.getY() < access.minBuildHeight()) {
				return true;
			}
			if (!canReplaceForSupport(access.getBlockState(firstBelow))) {
				return false;
			}
			for (int depth = 1; depth <= maxDepth; depth++) {
				BlockPos currentPos = basePos.below(depth);
				if (currentPos.getY() < access.minBuildHeight()) {
					return true;
				}
				if (!canReplaceForSupport(access.getBlockState(currentPos))) {
					return false;
				}
			}
			BlockPos belowMax = basePos.below(maxDepth + 1);
			if (belowMax.getY() < access.minBuildHeight()) {
				return true;
			}
			return canReplaceForSupport(access.getBlockState(belowMax));
		}
	}

	/**
	 * Captures natural terrain columns from a NaturalProbeSession and also answers point queries
	 * against the same snapshots.
	 */
	private static final class NaturalColumnProbeExecutor implements TerrainProbeView, ColumnProbeExecutor {
		private final NaturalProbeSession provider;
		private final TemplatePlacementRules rules;
		/**
		 * When true, the session is closed after captureColumns returns or fails, so a view made
		 * with its own session serves one batch capture.
		 */
		private final boolean ownsSession;
		/**
		 * Chooses between worker lanes on the column pool and a single sequential pass on the
		 * calling thread.
		 */
		private final boolean parallelColumns;

		private NaturalColumnProbeExecutor(NaturalProbeSession provider, TemplatePlacementRules rules, boolean ownsSession) {
			this(provider, rules, ownsSession, true);
		}

		private NaturalColumnProbeExecutor(NaturalProbeSession provider, TemplatePlacementRules rules,
			boolean ownsSession, boolean parallelColumns) {
			this.provider = provider;
			this.rules = rules;
			this.ownsSession = ownsSession;
			this.parallelColumns = parallelColumns;
		}

		@Override
		public int minBuildHeight() {
			return provider.minBuildHeight();
		}

		private NaturalTerrainSnapshot snapshot(int x, int z) {
			return provider.snapshot(net.minecraft.world.level.ChunkPos.asLong(x >> 4, z >> 4));
		}

		@Override
		public ColumnSample captureColumn(ColumnPlan plan) {
			return captureColumn(plan, snapshot(plan.x(), plan.z()));
		}

		private ColumnSample captureColumn(ColumnPlan plan, NaturalTerrainSnapshot snapshot) {
			BitSet occupied = new BitSet(plan.rangeLength());
			BitSet water = new BitSet(plan.rangeLength());
			BitSet supportPassable = new BitSet(plan.rangeLength());
			BitSet replaceable = new BitSet(plan.rangeLength());
			BitSet solidSupport = new BitSet(plan.rangeLength());
			String blockedReplacementId = "";
			for (int y : plan.sampledYs()) {
				if (y < provider.minBuildHeight() || y >= provider.maxBuildHeight()) {
					continue;
				}
				BlockState state = snapshot.blockState(plan.x(), y, plan.z());
				int index = y - plan.minSampleY();
				if (!state.isAir()) {
					occupied.set(index);
				}
				if (state.getFluidState().is(FluidTags.WATER)) {
					water.set(index);
				}
				if (canReplaceForSupport(state)) {
					supportPassable.set(index);
				}
				if (rules.canReplace(state)) {
					replaceable.set(index);
				} else if (blockedReplacementId.isEmpty() && java.util.Arrays.binarySearch(plan.burialYs(), y) >= 0) {
					blockedReplacementId = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
				}
				if (state.blocksMotion() && !canReplaceForSupport(state)) {
					solidSupport.set(index);
				}
			}
			return new ColumnSample(plan.minSampleY(), occupied, water, supportPassable, replaceable, solidSupport, blockedReplacementId);
		}

		/**
		 * Checked here as well as in the session because the batch blocks while snapshots are
		 * generated.
		 */
		@Override
		public Map<Long, ColumnSample> captureColumns(Collection<ColumnPlan> plans) {
			try {
				if (provider.level.getServer().isSameThread()) {
					throw new IllegalStateException("Complete natural terrain probes on a worker, never the server thread");
				}
				return captureNaturalColumns(plans);
			} finally {
				if (ownsSession) {
					provider.close();
				}
			}
		}

		/**
		 * Groups plans by chunk so that each chunk's snapshot is fetched once for all its columns.
		 */
		private Map<Long, ColumnSample> captureNaturalColumns(Collection<ColumnPlan> plans) {
			LinkedHashMap<Long, List<ColumnPlan>> byChunk = new LinkedHashMap<>();
			for (ColumnPlan plan : plans) {
				byChunk.computeIfAbsent(
					net.minecraft.world.level.ChunkPos.asLong(plan.x() >> 4, plan.z() >> 4),
					ignored -> new ArrayList<>()
				).add(plan);
			}
			List<Map.Entry<Long, List<ColumnPlan>>> chunks = new ArrayList<>(byChunk.entrySet());
			LinkedHashMap<Long, ColumnSample> result = new LinkedHashMap<>();
			// Sequential path: before reaching a chunk not yet covered, it asks the session to
			// prepare up to 16 chunks starting from this one, using lane 0's generator.
			if (!parallelColumns) {
				int preparedUntil = 0;
				for (int index = 0; index < chunks.size(); index++) {
					if (index >= preparedUntil) {
						List<Long> keys = chunks.subList(index, Math.min(chunks.size(), index + 16)).stream()
							.map(Map.Entry::getKey)
							.toList();
						preparedUntil = index + provider.prepareBatch(keys, 0);
					}
					Map.Entry<Long, List<ColumnPlan>> entry = chunks.get(index);
					NaturalTerrainSnapshot snapshot = provider.snapshot(entry.getKey());
					for (ColumnPlan plan : entry.getValue()) {
						result.put(plan.columnKey(), captureColumn(plan, snapshot));
					}
				}
				return result;
			}
			// Sort chunks by position and give each terrain lane one contiguous range.
			chunks.sort(java.util.Comparator
				.<Map.Entry<Long, List<ColumnPlan>>>comparingInt(entry -> net.minecraft.world.level.ChunkPos.getX(entry.getKey()))
				.thenComparingInt(entry -> net.minecraft.world.level.ChunkPos.getZ(entry.getKey())));
			// Lanes never outnumber chunks, so every lane gets at least one chunk, and no tasks
			// start when there are no chunks.
			int lanes = Math.min(chunks.size(), StructurePreparationBudget.terrainLanes(provider.level.getServer()));
			List<CompletableFuture<Map<Long, ColumnSample>>> tasks = new ArrayList<>();
			for (int lane = 0; lane < lanes; lane++) {
				int worker = lane;
				// Splits the sorted chunks into contiguous ranges: 10 chunks over 3 lanes give
				// [0,3), [3,6) and [6,10). Each lane uses its own generator index, and its batches
				// of 16 stop at the end of its range.
				int from = chunks.size() * lane / lanes;
				int to = chunks.size() * (lane + 1) / lanes;
				tasks.add(CompletableFuture.supplyAsync(() -> {
					Map<Long, ColumnSample> sampled = new LinkedHashMap<>();
					int preparedUntil = from;
					for (int index = from; index < to; index++) {
						provider.checkOpen();
						Map.Entry<Long, List<ColumnPlan>> entry = chunks.get(index);
						// The shared throttle limits how many lanes are inside a chunk at once.
						// leaveColumn in finally frees the slot even when sampling throws.
						provider.enterColumn();
						try {
							if (index >= preparedUntil) {
								List<Long> keys = chunks.subList(index, Math.min(to, index + 16)).stream()
									.map(Map.Entry::getKey).toList();
								preparedUntil = index + provider.prepareBatch(keys, worker);
							}
							NaturalTerrainSnapshot snapshot = provider.snapshot(entry.getKey(), worker);
							for (ColumnPlan plan : entry.getValue()) {
								sampled.put(plan.columnKey(), captureColumn(plan, snapshot));
							}
						} finally {
							provider.leaveColumn();
						}
					}
					return sampled;
				}, TERRAIN_COLUMN_EXECUTOR));
			}
			// Waits for every lane before merging. One failed lane makes this join throw, and no
			// partial result is returned.
			CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new)).join();
			for (CompletableFuture<Map<Long, ColumnSample>> task : tasks) {
				result.putAll(task.join());
			}
			return result;
		}

		@Override
		public boolean isOccupied(BlockPos pos) {
			return !snapshot(pos.getX(), pos.getZ()).blockState(pos.getX(), pos.getY(), pos.getZ()).isAir();
		}

		@Override
		public boolean isWaterSurface(BlockPos pos) {
			return snapshot(pos.getX(), pos.getZ()).blockState(pos.getX(), pos.getY(), pos.getZ()).getFluidState().is(FluidTags.WATER);
		}

		/**
		 * Reports only whether a connection ran out of depth. Bases that need no connection return
		 * false whatever lies below them.
		 */
		@Override
		public boolean supportColumnReachedMaxDepth(BlockPos basePos, int maxDepth) {
			NaturalTerrainSnapshot snapshot = snapshot(basePos.getX(), basePos.getZ());
			return inspectSupport(
				provider.minBuildHeight(),
				basePos.getY(),
				maxDepth,
				rules.isConnectionLayerEnabled(),
				y -> rules.canExtendConnectionThrough(snapshot.blockState(basePos.getX(), y, basePos.getZ())),
				y -> {
					BlockState state = snapshot.blockState(basePos.getX(), y, basePos.getZ());
					return state.blocksMotion() && !canReplaceForSupport(state);
				}
			).reachedMaxDepth();
		}
	}

	/**
	 * Generates terrain from noise into private proto chunks instead of reading the level.
	 * Sequential capture reuses the last generated chunk while consecutive columns share it, which
	 * is why buildColumnPlan orders columns by chunk.
	 */
	private static final class NoiseColumnProbeExecutor implements ColumnProbeExecutor {
		private final ServerLevel level;
		private final ChunkGenerator generator;
		private final RandomState randomState;
		/**
		 * Long.MIN_VALUE marks that no chunk is held yet. activeChunk is checked as well, so the
		 * first call always generates.
		 */
		private long activeChunkKey = Long.MIN_VALUE;
		private ProtoChunk activeChunk;
		private final TemplatePlacementRules rules;

		private NoiseColumnProbeExecutor(ServerLevel level, TemplatePlacementRules rules) {
			this.level = level;
			this.rules = rules;
			this.generator = level.getChunkSource().getGenerator();
			this.randomState = level.getChunkSource().randomState();
		}

		@Override
		public int minBuildHeight() {
			return level.getMinBuildHeight();
		}

		@Override
		public ColumnSample captureColumn(ColumnPlan columnPlan) {
			long chunkKey = ChunkPos.asLong(columnPlan.x() >> 4, columnPlan.z() >> 4);
			ensureChunk(chunkKey);
			return captureColumnFromChunk(columnPlan, activeChunk);
		}

		/**
		 * Generates the chunks in batches of NOISE_PROBE_PARALLELISM on the noise pool and waits
		 * for each batch before starting the next. At most that many proto chunks are alive at
		 * once: 10 chunks with parallelism 4 run as batches of 4, 4 and 2. Batch tasks build their
		 * own chunks and never touch activeChunk.
		 */
		@Override
		public Map<Long, ColumnSample> captureColumns(Collection<ColumnPlan> columnPlans) {
			if (columnPlans == null || columnPlans.isEmpty()) {
				return Map.of();
			}

			LinkedHashMap<Long, List<ColumnPlan>> plansByChunk = new LinkedHashMap<>();
			for (ColumnPlan plan : columnPlans) {
				long chunkKey = ChunkPos.asLong(plan.x() >> 4, plan.z() >> 4);
				plansByChunk.computeIfAbsent(chunkKey, ignored -> new ArrayList<>()).add(plan);
			}

			LinkedHashMap<Long, ColumnSample> result = new LinkedHashMap<>();
			List<Map.Entry<Long, List<ColumnPlan>>> chunkEntries = new ArrayList<>(plansByChunk.entrySet());
			for (int batchStart = 0; batchStart < chunkEntries.size(); batchStart += NOISE_PROBE_PARALLELISM) {
				int batchEnd = Math.min(chunkEntries.size(), batchStart + NOISE_PROBE_PARALLELISM);
				List<CompletableFuture<Map<Long, ColumnSample>>> futures = new ArrayList<>(batchEnd - batchStart);
				for (int index = batchStart; index < batchEnd; index++) {
					Map.Entry<Long, List<ColumnPlan>> entry = chunkEntries.get(index);
					long chunkKey = entry.getKey();
					// Each task gets an immutable copy of its plans.
					List<ColumnPlan> chunkPlans = List.copyOf(entry.getValue());
					futures.add(CompletableFuture.supplyAsync(
						() -> captureChunkColumns(chunkKey, chunkPlans),
						NOISE_PROBE_EXECUTOR
					));
				}
				for (CompletableFuture<Map<Long, ColumnSample>> future : futures) {
					result.putAll(future.join());
				}
			}
			return result;
		}

		private Map<Long, ColumnSample> captureChunkColumns(long chunkKey, List<ColumnPlan> columnPlans) {
			ProtoChunk chunk = createNoiseChunk(chunkKey);
			LinkedHashMap<Long, ColumnSample> result = new LinkedHashMap<>(columnPlans.size());
			for (ColumnPlan plan : columnPlans) {
				result.put(plan.columnKey(), captureColumnFromChunk(plan, chunk));
			}
			return result;
		}

		/**
		 * Same five-bitset layout as the live-level capture, read from the proto chunk.
		 */
		private ColumnSample captureColumnFromChunk(ColumnPlan columnPlan, ProtoChunk chunk) {
			BitSet occupied = new BitSet(columnPlan.rangeLength());
			BitSet water = new BitSet(columnPlan.rangeLength());
			BitSet supportPassable = new BitSet(columnPlan.rangeLength());
			BitSet replaceable = new BitSet(columnPlan.rangeLength());
			BitSet solidSupport = new BitSet(columnPlan.rangeLength());
			String blockedReplacementId = "";
			BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
			for (int y : columnPlan.sampledYs()) {
				if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) {
					continue;
				}

				BlockState state = chunk.getBlockState(mutablePos.set(columnPlan.x(), y, columnPlan.z()));
				int bitIndex = y - columnPlan.minSampleY();
				if (!state.isAir()) {
					occupied.set(bitIndex);
				}
				if (state.getFluidState().is(FluidTags.WATER)) {
					water.set(bitIndex);
				}
				if (canReplaceForSupport(state)) {
					supportPassable.set(bitIndex);
				}
				if (rules.canReplace(state)) {
					replaceable.set(bitIndex);
				} else if (blockedReplacementId.isEmpty() && java.util.Arrays.binarySearch(columnPlan.burialYs(), y) >= 0) {
					blockedReplacementId = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
				}
				if (state.blocksMotion() && !canReplaceForSupport(state)) {
					solidSupport.set(bitIndex);
				}
			}
			return new ColumnSample(columnPlan.minSampleY(), occupied, water, supportPassable, replaceable, solidSupport, blockedReplacementId);
		}

		private void ensureChunk(long chunkKey) {
			if (activeChunk != null && activeChunkKey == chunkKey) {
				return;
			}

			// Drop the previous probe chunk before generating the next one so two noise chunks are not held at once.
			activeChunk = null;
			activeChunkKey = chunkKey;
			activeChunk = createNoiseChunk(chunkKey);
		}

		/**
		 * Builds an empty proto chunk with a fresh section for every level section, fills it from
		 * noise with no blending, and waits for that to finish. For noise-based generators it then
		 * applies surface rules, using biomes from the generator's biome source rather than the
		 * level's stored biomes. No other generation steps run on this chunk.
		 */
		private ProtoChunk createNoiseChunk(long chunkKey) {
			ChunkPos chunkPos = new ChunkPos(chunkKey);
			Registry<Biome> biomeRegistry = level.registryAccess().registryOrThrow(Registries.BIOME);
			LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
			for (int i = 0; i < sections.length; i++) {
				sections[i] = new LevelChunkSection(biomeRegistry);
			}
			ProtoChunk probeChunk = new ProtoChunk(
				chunkPos,
				UpgradeData.EMPTY,
				sections,
				new ProtoChunkTicks(),
				new ProtoChunkTicks(),
				level,
				biomeRegistry,
				null
			);

			generator.fillFromNoise(Blender.empty(), randomState, level.structureManager(), probeChunk).join();
			if (generator instanceof NoiseBasedChunkGenerator noiseGenerator) {
				BiomeManager biomeManager = level.getBiomeManager().withDifferentSource((x, y, z) -> generator.getBiomeSource().getNoiseBiome(x, y, z, randomState.sampler()));
				noiseGenerator.buildSurface(probeChunk, new WorldGenerationContext(generator, probeChunk), randomState, level.structureManager(), biomeManager, biomeRegistry, Blender.empty());
			}
			return probeChunk;
		}
	}

	/**
	 * Picks live-level or noise capture for each column by its chunk's mode; unknown chunks are
	 * generated from noise. Noise columns are captured one at a time, reusing the active chunk.
	 */
	private static final class HybridColumnProbeExecutor implements ColumnProbeExecutor {
		private final ServerLevel level;
		private final ServerLevelColumnProbeExecutor realExecutor;
		private final NoiseColumnProbeExecutor noiseExecutor;
		private final Map<Long, TerrainMode> chunkModes;

		private HybridColumnProbeExecutor(ServerLevel level, Map<Long, TerrainMode> chunkModes, TemplatePlacementRules rules) {
			this.level = level;
			this.realExecutor = new ServerLevelColumnProbeExecutor(level, rules);
			this.noiseExecutor = new NoiseColumnProbeExecutor(level, rules);
			this.chunkModes = chunkModes == null ? Map.of() : chunkModes;
		}

		@Override
		public int minBuildHeight() {
			return level.getMinBuildHeight();
		}

		@Override
		public ColumnSample captureColumn(ColumnPlan columnPlan) {
			long chunkKey = ChunkPos.asLong(columnPlan.x() >> 4, columnPlan.z() >> 4);
			TerrainMode mode = chunkModes.getOrDefault(chunkKey, TerrainMode.NOISE_SIMULATED);
			if (mode.countsAsGenerated()) {
				if (level.getChunkSource().getChunkNow(columnPlan.x() >> 4, columnPlan.z() >> 4) == null) {
					throw new IllegalStateException("Missing real terrain for probe chunk " + new ChunkPos(chunkKey));
				}
				return realExecutor.captureColumn(columnPlan);
			}
			return noiseExecutor.captureColumn(columnPlan);
		}
	}

	/**
	 * Serves columns captured from real chunks at preparation and generates noise for every other
	 * column when asked, so noise generation happens at sampling time rather than during
	 * preparation.
	 */
	private static final class HybridPreparedTerrainProbeView implements TerrainProbeView, ColumnProbeExecutor {
		private final int minBuildHeight;
		private final Map<Long, ColumnSample> realSamplesByColumn;
		private final NoiseColumnProbeExecutor noiseExecutor;

		private HybridPreparedTerrainProbeView(
			ServerLevel level,
			Map<Long, ColumnSample> realSamplesByColumn,
			TemplatePlacementRules rules
		) {
			this.minBuildHeight = level.getMinBuildHeight();
			// Copied so that later changes to the caller's map do not change what the view serves.
			this.realSamplesByColumn = Map.copyOf(realSamplesByColumn);
			this.noiseExecutor = new NoiseColumnProbeExecutor(level, rules);
		}

		@Override
		public int minBuildHeight() {
			return minBuildHeight;
		}

		@Override
		public ColumnSample captureColumn(ColumnPlan columnPlan) {
			ColumnSample real = realSamplesByColumn.get(columnPlan.columnKey());
			return real != null ? real : noiseExecutor.captureColumn(columnPlan);
		}

		/**
		 * Real columns come from the stored samples; the rest go together through the noise
		 * executor's batched capture.
		 */
		@Override
		public Map<Long, ColumnSample> captureColumns(Collection<ColumnPlan> columnPlans) {
			if (columnPlans == null || columnPlans.isEmpty()) {
				return Map.of();
			}

			LinkedHashMap<Long, ColumnSample> result = new LinkedHashMap<>();
			List<ColumnPlan> noisePlans = new ArrayList<>();
			for (ColumnPlan plan : columnPlans) {
				ColumnSample real = realSamplesByColumn.get(plan.columnKey());
				if (real == null) {
					noisePlans.add(plan);
				} else {
					result.put(plan.columnKey(), real);
				}
			}
			result.putAll(noiseExecutor.captureColumns(noisePlans));
			return result;
		}

		@Override
		public boolean isOccupied(BlockPos pos) {
			return capturePoint(pos).isOccupied(pos.getY());
		}

		@Override
		public boolean isWaterSurface(BlockPos pos) {
			return capturePoint(pos).isWater(pos.getY());
		}

		@Override
		public boolean supportColumnReachedMaxDepth(BlockPos basePos, int maxDepth) {
			int lowerY = Math.max(minBuildHeight, basePos.getY() - Math.max(0, maxDepth) - 1);
			int length = Math.max(1, basePos.getY() - lowerY + 1);
			int[] sampledYs = new int[length];
			for (int i = 0; i < length; i++) {
				sampledYs[i] = lowerY + i;
			}
			ColumnPlan plan = new ColumnPlan(
				BlockPos.asLong(basePos.getX(), 0, basePos.getZ()),
				basePos.getX(),
				basePos.getZ(),
				lowerY,
				basePos.getY(),
				sampledYs,
				new int[0],
				new int[0],
				new int[]{basePos.getY()},
				false,
				0
			);
			return TerrainSamplingService.supportColumnReachedMaxDepth(captureColumn(plan), minBuildHeight, basePos.getY(), maxDepth);
		}

		/**
		 * Builds a one-Y plan in which the Y is both a burial and a water Y, so the occupancy and
		 * water bits are captured for it.
		 */
		private ColumnSample capturePoint(BlockPos pos) {
			int y = pos.getY();
			ColumnPlan plan = new ColumnPlan(
				BlockPos.asLong(pos.getX(), 0, pos.getZ()),
				pos.getX(),
				pos.getZ(),
				y,
				y,
				new int[]{y},
				new int[]{y},
				new int[]{y},
				new int[0],
				false,
				0
			);
			return captureColumn(plan);
		}
	}

	/**
	 * Answers every query from columns captured up front, so it never reads the level after
	 * construction.
	 */
	public static final class LoadedTerrainProbeView implements TerrainProbeView, ColumnProbeExecutor {
		private final int minBuildHeight;
		private final Map<Long, ColumnSample> samplesByColumn;

		private LoadedTerrainProbeView(int minBuildHeight, Map<Long, ColumnSample> samplesByColumn) {
			this.minBuildHeight = minBuildHeight;
			this.samplesByColumn = Map.copyOf(samplesByColumn);
		}

		@Override
		public boolean isOccupied(BlockPos pos) {
			ColumnSample sample = sampleFor(pos);
			return sample != null && sample.isOccupied(pos.getY());
		}

		@Override
		public boolean isWaterSurface(BlockPos pos) {
			ColumnSample sample = sampleFor(pos);
			return sample != null && sample.isWater(pos.getY());
		}

		/**
		 * A column that was never captured counts as failing support.
		 */
		@Override
		public boolean supportColumnReachedMaxDepth(BlockPos basePos, int maxDepth) {
			ColumnSample sample = sampleFor(basePos);
			return sample == null || TerrainSamplingService.supportColumnReachedMaxDepth(sample, minBuildHeight, basePos.getY(), maxDepth);
		}

		@Override
		public int minBuildHeight() {
			return minBuildHeight;
		}

		/**
		 * Uncaptured columns read as EMPTY, so they score as air that is not water, not
		 * replaceable and not supported.
		 */
		@Override
		public ColumnSample captureColumn(ColumnPlan columnPlan) {
			return samplesByColumn.getOrDefault(columnPlan.columnKey(), ColumnSample.EMPTY);
		}

		private ColumnSample sampleFor(BlockPos pos) {
			if (pos == null) {
				return null;
			}
			return samplesByColumn.get(BlockPos.asLong(pos.getX(), 0, pos.getZ()));
		}
	}

	/**
	 * burialCount and supportColumnCount are totals over all columns; they are the denominators of
	 * the burial and support ratios.
	 */
	private record SparseColumnProbePlan(Map<Long, ColumnPlan> columns, int burialCount, int supportColumnCount) {
	}

	/**
	 * One x/z column of a probe. sampledYs is the sorted union of every Y any check reads;
	 * minSampleY and maxSampleY bound it and set the bit offset. entranceY has meaning only when
	 * containsEntrance is true.
	 */
	private record ColumnPlan(
		long columnKey,
		int x,
		int z,
		int minSampleY,
		int maxSampleY,
		int[] sampledYs,
		int[] burialYs,
		int[] waterYs,
		int[] supportBaseYs,
		boolean containsEntrance,
		int entranceY
	) {
		/**
		 * Inclusive length of the sampled range, used to size the bitsets. An empty plan has both
		 * bounds at 0 and gives 1.
		 */
		private int rangeLength() {
			return Math.max(0, maxSampleY - minSampleY + 1);
		}
	}

	/**
	 * Collects Ys per column in sorted sets, so a Y added twice is kept once.
	 */
	private static final class ColumnPlanBuilder {
		private final int x;
		private final int z;
		private final TreeSet<Integer> burialYs = new TreeSet<>();
		private final TreeSet<Integer> waterYs = new TreeSet<>();
		private final TreeSet<Integer> supportBaseYs = new TreeSet<>();
		private boolean containsEntrance;
		private int entranceY;

		private ColumnPlanBuilder(int x, int z) {
			this.x = x;
			this.z = z;
		}

		private void addBurialY(int y) {
			burialYs.add(y);
		}

		private void addWaterY(int y) {
			waterYs.add(y);
		}

		private void addSupportBaseY(int y) {
			supportBaseYs.add(y);
		}

		private void markEntrance(int y) {
			this.containsEntrance = true;
			this.entranceY = y;
		}

		/**
		 * Support bases add every Y from baseY - 1 to baseY - supportMaxDepth - 1: base 70 with
		 * depth 3 adds 69, 68, 67 and 66.
		 */
		private ColumnPlan build(int supportMaxDepth) {
			TreeSet<Integer> sampledYs = new TreeSet<>();
			sampledYs.addAll(burialYs);
			sampledYs.addAll(waterYs);
			if (containsEntrance) {
				sampledYs.add(entranceY);
			}
			for (int baseY : supportBaseYs) {
				for (int depth = 1; depth <= supportMaxDepth + 1; depth++) {
					sampledYs.add(baseY - depth);
				}
			}

			int minSampleY = sampledYs.isEmpty() ? 0 : sampledYs.first();
			int maxSampleY = sampledYs.isEmpty() ? 0 : sampledYs.last();
			return new ColumnPlan(
				BlockPos.asLong(x, 0, z),
				x,
				z,
				minSampleY,
				maxSampleY,
				toIntArray(sampledYs),
				toIntArray(burialYs),
				toIntArray(waterYs),
				toIntArray(supportBaseYs),
				containsEntrance,
				entranceY
			);
		}
	}

	/**
	 * Bit sets of one captured column; bit i stands for Y = minY + i. Ys below minY or beyond the
	 * captured bits read false.
	 */
	private record ColumnSample(
		int minY,
		BitSet occupiedBits,
		BitSet waterBits,
		BitSet supportPassableBits,
		BitSet replaceableBits,
		BitSet solidSupportBits,
		String blockedReplacementId
	) {
		/**
		 * Used for columns that were never captured; every query returns false.
		 */
		private static final ColumnSample EMPTY = new ColumnSample(0, new BitSet(), new BitSet(), new BitSet(), new BitSet(), new BitSet(), "");

		private boolean isOccupied(int y) {
			int index = y - minY;
			return index >= 0 && occupiedBits.get(index);
		}

		private boolean isWater(int y) {
			int index = y - minY;
			return index >= 0 && waterBits.get(index);
		}

		private boolean canReplace(int y) {
			int index = y - minY;
			return index >= 0 && replaceableBits.get(index);
		}

		private boolean isSolidSupport(int y) {
			int index = y - minY;
			return index >= 0 && solidSupportBits.get(index);
		}

		/**
		 * A connection layer can pass through a Y only when the block there is both passable for
		 * support and replaceable by the template.
		 */
		private boolean canExtendConnection(int y) {
			return isSupportPassable(y) && canReplace(y);
		}

		private boolean isSupportPassable(int y) {
			int index = y - minY;
			return index >= 0 && supportPassableBits.get(index);
		}
	}

	private static boolean canReplaceForSupport(BlockState state) {
		return minelio.hundred_years_war.main.template.TemplatePlacementRules.isSupportPassable(state);
	}

	/**
	 * level.getHeight gives the first Y above the top block, so 1 is subtracted: a height of 64
	 * gives Y 63. An empty column's result is clamped up to the world floor.
	 */
	private static BlockPos getHeightmapPosition(ServerLevel level, Heightmap.Types type, int x, int z,
												 int worldMinY, int worldMaxY) {
		int height = level.getHeight(type, x, z) - 1;
		int clamped = Mth.clamp(height, worldMinY, worldMaxY);
		return new BlockPos(x, clamped, z);
	}

	/**
	 * Y must lie in both the template range and the world range, inclusive: a template range of 60
	 * to 200 inside a world of -64 to 319 allows 60 through 200.
	 */
	private static boolean isWithinAllowedRange(int y, int minY, int maxY, int worldMinY, int worldMaxY) {
		int lowerBound = Math.max(minY, worldMinY);
		int upperBound = Math.min(maxY, worldMaxY);
		return y >= lowerBound && y <= upperBound;
	}

	/**
	 * Returns the top non-leaf, motion-blocking block of the base column unless it is out of range
	 * or a log. For a log it tries the neighbour offsets in order and takes the first that is not
	 * under water, is in range and is not a log, so the returned X/Z can differ from the base.
	 * Null means no candidate passed.
	 */
	private static BlockPos findSurfacePositionAvoidingWood(TerrainSurfaceAccess access, int baseX, int baseZ,
		int minY, int maxY, int worldMinY, int worldMaxY) {
		BlockPos initial = access.getHeightmapPosition(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, baseX, baseZ);
		if (!isWithinAllowedRange(initial.getY(), minY, maxY, worldMinY, worldMaxY)) {
			return null;
		}
		// An out-of-range base column fails at once without trying any neighbours.
		if (!isWoodSurface(access.getBlockState(initial))) {
			return initial;
		}

		int attempts = 0;
		for (BlockPos offset : SURFACE_SEARCH_OFFSETS) {
			if (attempts >= 5) {
				break;
			}
			attempts++;
			int offsetX = baseX + offset.getX();
			int offsetZ = baseZ + offset.getZ();

			BlockPos worldSurfacePos = access.getHeightmapPosition(Heightmap.Types.WORLD_SURFACE, offsetX, offsetZ);
			if (access.getBlockState(worldSurfacePos).getFluidState().is(FluidTags.WATER)) {
				continue;
			}

			BlockPos solidPos = access.getHeightmapPosition(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, offsetX, offsetZ);
			if (!isWithinAllowedRange(solidPos.getY(), minY, maxY, worldMinY, worldMaxY)) {
				continue;
			}
			if (isWoodSurface(access.getBlockState(solidPos))) {
				continue;
			}

			return solidPos;
		}

		return null;
	}

	/**
	 * Any block in the logs tag counts as wood. Leaves never reach this check because the search
	 * reads the no-leaves heightmap.
	 */
	private static boolean isWoodSurface(BlockState state) {
		return state.is(BlockTags.LOGS);
	}

	/**
	 * Unboxes to a sorted array, which the binarySearch on burialYs depends on. A null element
	 * becomes 0.
	 */
	private static int[] toIntArray(Collection<Integer> values) {
		int[] result = new int[values.size()];
		int index = 0;
		for (Integer value : values) {
			result[index++] = value == null ? 0 : value;
		}
		Arrays.sort(result);
		return result;
	}

	/**
	 * Copies the map in insertion order, drops entries with a null key or value, and returns an
	 * unmodifiable view of the copy.
	 */
	private static Map<Long, TerrainMode> freezeChunkModes(Map<Long, TerrainMode> chunkModes) {
		if (chunkModes == null || chunkModes.isEmpty()) {
			return Map.of();
		}
		LinkedHashMap<Long, TerrainMode> frozen = new LinkedHashMap<>();
		for (Map.Entry<Long, TerrainMode> entry : chunkModes.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			frozen.put(entry.getKey(), entry.getValue());
		}
		return Collections.unmodifiableMap(frozen);
	}

	/**
	 * Clamps into [0, 1]: 1.4 gives 1.0 and -0.2 gives 0.0.
	 */
	private static double clamp01(double value) {
		return Math.max(0.0D, Math.min(1.0D, value));
	}
}
