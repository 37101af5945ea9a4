/*
 * Saves every simulated building record of a level together with the history of world buildings
 * that were removed. Records are indexed by id, by each chunk their placement needs or covers, and
 * by the world building bound to them, so chunk, box and reverse lookups stay cheap. Removal
 * history is never dropped: an identity or world id once removed stays removed, which is what lets
 * BuildingLifecycle refuse to bind it again. checkpoint writes the data straight to the level's
 * data folder, the same file the world save uses; only after that write succeeds do removals and
 * world bindings count as durable. A failed checkpoint throws UncheckedIOException and allows the
 * next retry 100 ticks later. World ids queued for reconciliation are kept in arrival order and
 * handed out one at a time.
 */
package minelio.hundred_years_war.main.simulation.building;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import minelio.hundred_years_war.main.generation.group.StructureGroupJournal;
import minelio.hundred_years_war.main.simulation.SimulationClock;
import minelio.hundred_years_war.main.utils.HywLogger;

/** Per-level saved registry of simulated buildings and their world bindings. */
public class SimulatedBuildingRegistry extends SavedData {
    private static final String DATA_NAME = "hundred_years_war_simulated_buildings";
    /** Ticks to wait after a failed checkpoint before BuildingLifecycle tries again. */
    private static final long CHECKPOINT_RETRY_TICKS = 100L;
    /** Placements whose box spans more chunk columns than this are indexed by required chunks only. */
    private static final int MAX_INDEXED_BOUND_CHUNKS = 4096;

    /** One removed world building; durable once a checkpoint has written it. */
    private static final class Removal {
        final UUID simulationId;
        final UUID worldId;
        final long removedAt;
        boolean durable;

        Removal(UUID simulationId, UUID worldId, long removedAt, boolean durable) {
            this.simulationId = simulationId;
            this.worldId = worldId;
            this.removedAt = removedAt;
            this.durable = durable;
        }
    }

    private final Map<UUID, SimulatedBuildingRecord> records = new LinkedHashMap<>();
    private final Map<Long, Set<UUID>> chunkIndex = new HashMap<>();
    private final Map<UUID, Set<Long>> indexedChunks = new HashMap<>();
    /** Records whose placement box was too wide to index by every chunk it covers. */
    private final Set<UUID> oversizedBounds = new LinkedHashSet<>();
    /** World building id to the simulation id bound to it, removed buildings included. */
    private final Map<UUID, UUID> worldToSimulation = new HashMap<>();
    private final Map<UUID, Removal> removalsBySimulation = new HashMap<>();
    private final Map<UUID, Removal> removalsByWorld = new HashMap<>();
    /** Bindings as they stood at the last successful checkpoint (or load). */
    private final Map<UUID, UUID> durableBindings = new HashMap<>();
    private final Set<UUID> pendingWorldReconciliation = new LinkedHashSet<>();
    private long checkpointRetryAfter = Long.MIN_VALUE;

    public SimulatedBuildingRegistry() {
    }

    /** Load path: everything read from disk is already durable. */
    public SimulatedBuildingRegistry(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = tag.getList("Records", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            try {
                putRecord(SimulatedBuildingRecord.load(list.getCompound(i)));
            } catch (RuntimeException failure) {
                HywLogger.LOGGER.warn("Skipping unreadable simulated building record", failure);
            }
        }
        ListTag removals = tag.getList("Removals", Tag.TAG_COMPOUND);
        for (int i = 0; i < removals.size(); i++) {
            CompoundTag entry = removals.getCompound(i);
            addRemoval(new Removal(
                    entry.hasUUID("Simulation") ? entry.getUUID("Simulation") : null,
                    entry.hasUUID("World") ? entry.getUUID("World") : null,
                    entry.getLong("At"),
                    true));
        }
        for (SimulatedBuildingRecord record : records.values()) {
            if (record.realBuildingId() != null) {
                durableBindings.put(record.simulationBuildingId(), record.realBuildingId());
            }
        }
    }

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (SimulatedBuildingRecord record : records.values()) {
            list.add(record.save());
        }
        tag.put("Records", list);
        ListTag removals = new ListTag();
        Set<Removal> written = new LinkedHashSet<>(removalsBySimulation.values());
        written.addAll(removalsByWorld.values());
        for (Removal removal : written) {
            CompoundTag entry = new CompoundTag();
            if (removal.simulationId != null) entry.putUUID("Simulation", removal.simulationId);
            if (removal.worldId != null) entry.putUUID("World", removal.worldId);
            entry.putLong("At", removal.removedAt);
            removals.add(entry);
        }
        tag.put("Removals", removals);
        return tag;
    }

    public static SimulatedBuildingRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(SimulatedBuildingRegistry::new, SimulatedBuildingRegistry::new, null),
                DATA_NAME);
    }

    /** The server-wide view is the overworld's registry. */
    public static SimulatedBuildingRegistry get(MinecraftServer server) {
        return get(server.overworld());
    }

    // ---------------------------------------------------------------- records

    public synchronized SimulatedBuildingRecord get(UUID simulationId) {
        return simulationId == null ? null : records.get(simulationId);
    }

    public synchronized List<SimulatedBuildingRecord> getAllRecords() {
        return new ArrayList<>(records.values());
    }

    public synchronized List<SimulatedBuildingRecord> getByChunk(long chunkKey) {
        Set<UUID> ids = chunkIndex.get(chunkKey);
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        List<SimulatedBuildingRecord> result = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            SimulatedBuildingRecord record = records.get(id);
            if (record != null) result.add(record);
        }
        return result;
    }

    /** Records whose inclusive placement box overlaps the given box, height included. */
    public synchronized List<SimulatedBuildingRecord> findIntersecting(BlockPos min, BlockPos max) {
        if (min == null || max == null) {
            return List.of();
        }
        Set<UUID> candidates = new LinkedHashSet<>();
        int minChunkX = Math.min(min.getX(), max.getX()) >> 4;
        int maxChunkX = Math.max(min.getX(), max.getX()) >> 4;
        int minChunkZ = Math.min(min.getZ(), max.getZ()) >> 4;
        int maxChunkZ = Math.max(min.getZ(), max.getZ()) >> 4;
        long span = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        if (span > MAX_INDEXED_BOUND_CHUNKS) {
            candidates.addAll(records.keySet());
        } else {
            candidates.addAll(oversizedBounds);
            for (int x = minChunkX; x <= maxChunkX; x++) {
                for (int z = minChunkZ; z <= maxChunkZ; z++) {
                    Set<UUID> ids = chunkIndex.get(net.minecraft.world.level.ChunkPos.asLong(x, z));
                    if (ids != null) candidates.addAll(ids);
                }
            }
        }
        List<SimulatedBuildingRecord> result = new ArrayList<>();
        for (UUID id : candidates) {
            SimulatedBuildingRecord record = records.get(id);
            if (record != null && record.placement().intersects(min, max)) {
                result.add(record);
            }
        }
        return result;
    }

    public synchronized void upsert(SimulatedBuildingRecord record) {
        if (record == null || record.simulationBuildingId() == null) {
            return;
        }
        SimulatedBuildingRecord previous = records.get(record.simulationBuildingId());
        if (previous != null && previous.realBuildingId() != null
                && !previous.realBuildingId().equals(record.realBuildingId())
                && !removalsByWorld.containsKey(previous.realBuildingId())) {
            worldToSimulation.remove(previous.realBuildingId(), previous.simulationBuildingId());
        }
        putRecord(record);
        setDirty();
    }

    /** Drops the record and its indexes; removal history stays. */
    public synchronized void remove(UUID simulationId) {
        if (simulationId == null) {
            return;
        }
        SimulatedBuildingRecord removed = records.remove(simulationId);
        unindex(simulationId);
        if (removed != null) {
            if (removed.realBuildingId() != null && !removalsByWorld.containsKey(removed.realBuildingId())) {
                worldToSimulation.remove(removed.realBuildingId(), simulationId);
            }
            durableBindings.remove(simulationId);
            setDirty();
        }
    }

    private void putRecord(SimulatedBuildingRecord record) {
        UUID id = record.simulationBuildingId();
        records.put(id, record);
        unindex(id);
        Set<Long> keys = new LinkedHashSet<>(record.placement().requiredChunks());
        BlockPos min = record.placement().minPos();
        BlockPos max = record.placement().maxPos();
        if (min != null && max != null) {
            int minChunkX = Math.min(min.getX(), max.getX()) >> 4;
            int maxChunkX = Math.max(min.getX(), max.getX()) >> 4;
            int minChunkZ = Math.min(min.getZ(), max.getZ()) >> 4;
            int maxChunkZ = Math.max(min.getZ(), max.getZ()) >> 4;
            if ((long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1) <= MAX_INDEXED_BOUND_CHUNKS) {
                for (int x = minChunkX; x <= maxChunkX; x++) {
                    for (int z = minChunkZ; z <= maxChunkZ; z++) {
                        keys.add(net.minecraft.world.level.ChunkPos.asLong(x, z));
                    }
                }
            } else {
                oversizedBounds.add(id);
            }
        }
        for (long key : keys) {
            chunkIndex.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).add(id);
        }
        indexedChunks.put(id, keys);
        if (record.realBuildingId() != null) {
            worldToSimulation.put(record.realBuildingId(), id);
        }
    }

    private void unindex(UUID id) {
        oversizedBounds.remove(id);
        Set<Long> keys = indexedChunks.remove(id);
        if (keys == null) {
            return;
        }
        for (long key : keys) {
            Set<UUID> ids = chunkIndex.get(key);
            if (ids != null) {
                ids.remove(id);
                if (ids.isEmpty()) chunkIndex.remove(key);
            }
        }
    }

    // ---------------------------------------------------------------- world bindings

    public synchronized UUID simulationForWorld(UUID worldId) {
        return worldId == null ? null : worldToSimulation.get(worldId);
    }

    /** Binds the world building to the record; states and progress are left as they are. */
    public synchronized void bindWorld(UUID simulationId, UUID worldId, long now) {
        SimulatedBuildingRecord record = get(simulationId);
        if (record == null || worldId == null) {
            return;
        }
        if (!worldId.equals(record.realBuildingId())) {
            upsert(record.withWorldBinding(worldId, now));
        }
        worldToSimulation.put(worldId, simulationId);
        setDirty();
    }

    /** True once a checkpoint has written this exact binding. */
    public synchronized boolean hasDurableWorldBinding(UUID simulationId, UUID worldId) {
        if (simulationId == null || worldId == null) {
            return false;
        }
        SimulatedBuildingRecord record = records.get(simulationId);
        return record != null && worldId.equals(record.realBuildingId())
                && worldId.equals(durableBindings.get(simulationId));
    }

    /**
     * Returns the record to waiting-for-trigger without world ids, for a world building whose task
     * never finished. A record bound to a different world building is left alone.
     */
    public synchronized void detachUnfinishedWorld(UUID simulationId, UUID worldId, long now) {
        SimulatedBuildingRecord record = get(simulationId);
        if (record == null) {
            return;
        }
        if (worldId != null && record.realBuildingId() != null && !worldId.equals(record.realBuildingId())) {
            return;
        }
        upsert(record.withoutUnfinishedWorld(now));
        if (worldId != null) {
            worldToSimulation.remove(worldId, simulationId);
        }
        durableBindings.remove(simulationId);
        setDirty();
    }

    // ---------------------------------------------------------------- removal history

    /**
     * Records that the world building was removed. Either id may be null; the record, if any, is
     * turned into its removed form. The removal is pending until the next checkpoint.
     */
    public synchronized void markWorldRemoved(UUID simulationId, UUID worldId, long now) {
        if (simulationId == null && worldId == null) {
            return;
        }
        SimulatedBuildingRecord record = get(simulationId);
        UUID resolvedWorld = worldId != null ? worldId : record == null ? null : record.realBuildingId();
        if (record != null) {
            putRecord(record.worldRemoved(now));
        }
        addRemoval(new Removal(simulationId, resolvedWorld, now, false));
        setDirty();
    }

    private void addRemoval(Removal removal) {
        if (removal.simulationId != null) {
            removalsBySimulation.put(removal.simulationId, removal);
        }
        if (removal.worldId != null) {
            removalsByWorld.put(removal.worldId, removal);
            if (removal.simulationId != null) {
                worldToSimulation.put(removal.worldId, removal.simulationId);
            }
        }
    }

    private Removal removal(UUID simulationId, UUID worldId) {
        Removal removal = simulationId == null ? null : removalsBySimulation.get(simulationId);
        if (removal == null && worldId != null) {
            removal = removalsByWorld.get(worldId);
        }
        return removal;
    }

    /** True when either id belongs to a removed world building. */
    public synchronized boolean worldRemoved(UUID simulationId, UUID worldId) {
        return removal(simulationId, worldId) != null;
    }

    /** True when the removal has also been written by a checkpoint. */
    public synchronized boolean durablyRemoved(UUID simulationId, UUID worldId) {
        Removal removal = removal(simulationId, worldId);
        return removal != null && removal.durable;
    }

    public synchronized boolean hasPendingRemovalCheckpoint() {
        for (Removal removal : removalsBySimulation.values()) {
            if (!removal.durable) return true;
        }
        for (Removal removal : removalsByWorld.values()) {
            if (!removal.durable) return true;
        }
        return false;
    }

    public synchronized boolean shouldRetryRemovalCheckpoint(long now) {
        return now >= checkpointRetryAfter;
    }

    // ---------------------------------------------------------------- reconciliation queue

    public synchronized void enqueueWorldReconciliation(UUID worldId) {
        if (worldId != null) {
            pendingWorldReconciliation.add(worldId);
        }
    }

    public synchronized UUID pollWorldReconciliation() {
        Iterator<UUID> iterator = pendingWorldReconciliation.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        UUID next = iterator.next();
        iterator.remove();
        return next;
    }

    // ---------------------------------------------------------------- persistence

    /** Same layout as the world save; the dirty flag is cleared only when the write succeeds. */
    @Override
    public synchronized void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        NbtUtils.addCurrentDataVersion(root);
        StructureGroupJournal.writeAtomic(file.toPath(), root);
        setDirty(false);
    }

    /**
     * Writes the registry at once to the level's data/<name>.dat. On success every removal and
     * binding becomes durable; on failure the retry time moves 100 ticks on and the
     * UncheckedIOException reaches the caller.
     */
    public synchronized void checkpoint(ServerLevel level) {
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        Path file = DimensionType.getStorageFolder(level.dimension(), root).resolve("data/" + DATA_NAME + ".dat");
        setDirty();
        try {
            save(file.toFile(), level.registryAccess());
        } catch (UncheckedIOException failure) {
            checkpointRetryAfter = SimulationClock.now(level) + CHECKPOINT_RETRY_TICKS;
            throw failure;
        }
        checkpointRetryAfter = Long.MIN_VALUE;
        for (Removal removal : removalsBySimulation.values()) removal.durable = true;
        for (Removal removal : removalsByWorld.values()) removal.durable = true;
        durableBindings.clear();
        for (SimulatedBuildingRecord record : records.values()) {
            if (record.realBuildingId() != null) {
                durableBindings.put(record.simulationBuildingId(), record.realBuildingId());
            }
        }
    }
}
