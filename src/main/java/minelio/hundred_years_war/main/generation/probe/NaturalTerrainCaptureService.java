/*
 * Keeps the real natural terrain of chunks that a structure operation is about to build on. An
 * operation registers its chunks with beginOperation; when the world later generates one of those
 * chunks, the SURFACE step (ChunkSurfaceCaptureMixin) calls captureSurface, which copies the chunk's
 * blocks into a NaturalTerrainSnapshot before features and structures are added. Probes then read
 * the snapshot instead of replaying world generation; a chunk without a capture (it existed before
 * the operation began) falls back to the replay the caller supplies. Operations and captures are
 * also written under <dimension>/data/hyw_natural_terrain/<operation>/ on a background thread, so
 * they survive a restart until finishOperation deletes them. Chunks built by the replay itself are
 * marked transient and never captured.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import minelio.hundred_years_war.main.generation.group.StructureGroupJournal;
import minelio.hundred_years_war.main.utils.HywLogger;

/** Captures real SURFACE-stage terrain for registered operations. */
public final class NaturalTerrainCaptureService {
    private static final String OPERATION_FILE = "operation.dat";

    /** Per-dimension registered operations and their captures. */
    private static final class LevelState {
        final Path root;
        final int minY;
        final int height;
        final Map<UUID, Set<Long>> operations = new ConcurrentHashMap<>();
        final Map<UUID, Map<Long, NaturalTerrainSnapshot>> captures = new ConcurrentHashMap<>();

        LevelState(Path root, int minY, int height) {
            this.root = root;
            this.minY = minY;
            this.height = height;
        }
    }

    private static final Map<ResourceKey<Level>, LevelState> STATES = new ConcurrentHashMap<>();
    /** Replay chunks, compared by identity; weak so finished replays are collected. */
    private static final Set<ChunkAccess> TRANSIENT = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));
    private static volatile ExecutorService io;

    private NaturalTerrainCaptureService() {
    }

    public static synchronized void initialize(MinecraftServer server) {
        STATES.clear();
        if (io == null) {
            io = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "hyw-natural-terrain-io");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    /** Lets queued writes finish (briefly), then forgets every level. Files stay for the next start. */
    public static synchronized void stop(MinecraftServer server) {
        ExecutorService executor = io;
        io = null;
        if (executor != null) {
            executor.shutdown();
            try {
                executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        STATES.clear();
        TRANSIENT.clear();
    }

    /** Replay chunks are skipped by captureSurface. */
    public static void markTransient(ProtoChunk chunk) {
        if (chunk != null) {
            TRANSIENT.add(chunk);
        }
    }

    /** Registers the operation's chunks and completes once the registration is on disk. */
    public static CompletableFuture<Void> beginOperation(ServerLevel level, UUID operationId, Set<Long> chunks) {
        LevelState state = state(level);
        Set<Long> registered = state.operations.computeIfAbsent(operationId, ignored -> ConcurrentHashMap.newKeySet());
        registered.addAll(chunks);
        state.captures.computeIfAbsent(operationId, ignored -> new ConcurrentHashMap<>());
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Operation", operationId);
        tag.putLongArray("Chunks", registered.stream().mapToLong(Long::longValue).toArray());
        Path file = state.root.resolve(operationId.toString()).resolve(OPERATION_FILE);
        return runIo(() -> StructureGroupJournal.writeAtomic(file, tag));
    }

    /**
     * Copies the chunk when a registered operation wants it; completes with true once the capture
     * is stored, false when the chunk is a replay or nobody asked for it.
     */
    public static CompletableFuture<Boolean> captureSurface(ServerLevel level, ChunkAccess chunk) {
        if (level == null || chunk == null || TRANSIENT.contains(chunk) || io == null) {
            return CompletableFuture.completedFuture(false);
        }
        LevelState state = state(level);
        long key = chunk.getPos().toLong();
        List<UUID> owners = new ArrayList<>();
        for (Map.Entry<UUID, Set<Long>> operation : state.operations.entrySet()) {
            if (operation.getValue().contains(key)) owners.add(operation.getKey());
        }
        if (owners.isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }
        NaturalTerrainSnapshot snapshot = NaturalTerrainSnapshot.capture(chunk);
        List<CompletableFuture<Void>> writes = new ArrayList<>();
        for (UUID owner : owners) {
            state.captures.computeIfAbsent(owner, ignored -> new ConcurrentHashMap<>()).put(key, snapshot);
            Path file = state.root.resolve(owner.toString()).resolve(key + ".dat");
            writes.add(runIo(() -> StructureGroupJournal.writeAtomic(file, snapshot.save())));
        }
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new))
                .handle((ignored, failure) -> {
                    if (failure != null) {
                        HywLogger.LOGGER.warn("Natural terrain capture of {} kept in memory only", chunk.getPos(), failure);
                    }
                    return true;
                });
    }

    /**
     * The captured terrain of the chunk for this operation: from memory, else from disk, else the
     * caller's replay.
     */
    public static CompletableFuture<NaturalTerrainSnapshot> snapshot(ServerLevel level, UUID operationId, long chunkKey,
                                                                     Supplier<CompletableFuture<NaturalTerrainSnapshot>> replay) {
        LevelState state = state(level);
        Map<Long, NaturalTerrainSnapshot> captures = state.captures.get(operationId);
        NaturalTerrainSnapshot cached = captures == null ? null : captures.get(chunkKey);
        if (cached != null && cached.matches(chunkKey, state.minY, state.height)) {
            return CompletableFuture.completedFuture(cached);
        }
        Path file = state.root.resolve(operationId.toString()).resolve(chunkKey + ".dat");
        ExecutorService executor = io;
        if (executor == null || !Files.isRegularFile(file)) {
            return replay.get();
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                return NaturalTerrainSnapshot.load(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()),
                        chunkKey, state.minY, state.height);
            } catch (IOException | RuntimeException failure) {
                HywLogger.LOGGER.warn("Natural terrain capture {} unreadable, replaying", file, failure);
                return null;
            }
        }, executor).thenCompose(loaded -> loaded != null
                ? CompletableFuture.completedFuture(loaded)
                : replay.get());
    }

    /** Forgets the operation and deletes its files. */
    public static CompletableFuture<Void> finishOperation(ServerLevel level, UUID operationId) {
        LevelState state = state(level);
        state.operations.remove(operationId);
        state.captures.remove(operationId);
        Path directory = state.root.resolve(operationId.toString());
        return runIo(() -> deleteRecursively(directory));
    }

    /** Operations registered and not yet finished, including those saved before a restart. */
    public static CompletableFuture<Set<UUID>> pendingOperations(ServerLevel level) {
        return CompletableFuture.completedFuture(new HashSet<>(state(level).operations.keySet()));
    }

    /** Creates the dimension's state, reading operations that are still on disk. */
    private static LevelState state(ServerLevel level) {
        return STATES.computeIfAbsent(level.dimension(), dimension -> {
            Path worldRoot = level.getServer().getWorldPath(LevelResource.ROOT);
            Path root = DimensionType.getStorageFolder(dimension, worldRoot).resolve("data/hyw_natural_terrain");
            LevelState state = new LevelState(root, level.getMinBuildHeight(), level.getHeight());
            if (Files.isDirectory(root)) {
                try (Stream<Path> entries = Files.list(root)) {
                    for (Path directory : entries.toList()) {
                        Path file = directory.resolve(OPERATION_FILE);
                        if (!Files.isRegularFile(file)) continue;
                        try {
                            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                            Set<Long> chunks = ConcurrentHashMap.newKeySet();
                            for (long key : tag.getLongArray("Chunks")) chunks.add(key);
                            state.operations.put(tag.getUUID("Operation"), chunks);
                        } catch (IOException | RuntimeException failure) {
                            HywLogger.LOGGER.warn("Skipping unreadable natural terrain operation {}", file, failure);
                        }
                    }
                } catch (IOException failure) {
                    HywLogger.LOGGER.warn("Could not list natural terrain operations in {}", root, failure);
                }
            }
            return state;
        });
    }

    private static CompletableFuture<Void> runIo(Runnable task) {
        ExecutorService executor = io;
        if (executor == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Natural terrain capture is not running"));
        }
        return CompletableFuture.runAsync(task, executor);
    }

    private static void deleteRecursively(Path directory) {
        if (!Files.exists(directory)) return;
        try (Stream<Path> walk = Files.walk(directory)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
