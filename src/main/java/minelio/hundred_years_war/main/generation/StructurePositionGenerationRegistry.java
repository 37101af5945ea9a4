/*
 * The per-level source of truth for natural generation grid slots. Any record blocks its slot, so
 * a cell is generated, failed or skipped at most once; IN_PROGRESS records additionally point at
 * the simulated building, hidden region and world task that are still working on it. Every change
 * bumps a revision counter that debug viewers poll. checkpoint writes the registry at once to the
 * level's data folder (the file the world save also writes), so a slot's state is on disk before
 * the world changes that follow it.
 */
package minelio.hundred_years_war.main.generation;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import minelio.hundred_years_war.main.generation.group.StructureGroupJournal;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.utils.HywLogger;

/** Saved grid slot registry of one level. */
public class StructurePositionGenerationRegistry extends SavedData {
    private static final String DATA_NAME = "hundred_years_war_structure_positions";

    private final Map<Long, StructurePositionGenerationRecord> records = new LinkedHashMap<>();
    private long revision;

    public StructurePositionGenerationRegistry() {
    }

    public StructurePositionGenerationRegistry(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = tag.getList("Slots", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            try {
                StructurePositionGenerationRecord record = StructurePositionGenerationRecord.load(list.getCompound(i));
                records.put(record.gridKey(), record);
            } catch (RuntimeException failure) {
                HywLogger.LOGGER.warn("Skipping unreadable structure position slot", failure);
            }
        }
    }

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (StructurePositionGenerationRecord record : records.values()) {
            list.add(record.save());
        }
        tag.put("Slots", list);
        return tag;
    }

    public static StructurePositionGenerationRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(StructurePositionGenerationRegistry::new, StructurePositionGenerationRegistry::new, null),
                DATA_NAME);
    }

    public synchronized StructurePositionGenerationRecord get(long gridKey) {
        return records.get(gridKey);
    }

    public synchronized List<StructurePositionGenerationRecord> getAllRecords() {
        return new ArrayList<>(records.values());
    }

    public synchronized long getRevision() {
        return revision;
    }

    /** Any record, whatever its state, blocks the slot. */
    public synchronized boolean isBlocked(long gridKey) {
        return records.containsKey(gridKey);
    }

    /** Claims the slot for a generation; an existing record keeps its creation time. */
    public synchronized void markInProgress(long gridKey, StructurePosition position, Set<Long> chunkKeys,
                                            UUID simulationBuildingId, UUID regionId, long now) {
        StructurePositionGenerationRecord previous = records.get(gridKey);
        put(new StructurePositionGenerationRecord(gridKey, position, StructurePositionGenerationState.IN_PROGRESS,
                "", chunkKeys, simulationBuildingId, regionId,
                previous == null ? null : previous.realBuildingId(),
                previous == null ? null : previous.activeWorldTaskId(),
                previous == null ? null : previous.attemptedPlacement(),
                previous == null ? now : previous.createdAt(), now));
    }

    public synchronized void markCompleted(long gridKey, long now) {
        StructurePositionGenerationRecord previous = records.get(gridKey);
        if (previous != null) {
            put(previous.withState(StructurePositionGenerationState.COMPLETED, "", now));
        }
    }

    /** Fails an existing slot; a grid without a record is left alone. */
    public synchronized void markFailedPermanent(long gridKey, String reason, long now) {
        StructurePositionGenerationRecord previous = records.get(gridKey);
        if (previous != null) {
            put(previous.withState(StructurePositionGenerationState.FAILED_PERMANENT, reason, now));
        }
    }

    /** Fails the slot, creating its record from the given position when none exists yet. */
    public synchronized void markFailedPermanent(long gridKey, StructurePosition position, Set<Long> chunkKeys,
                                                 String reason, long now) {
        markTerminal(gridKey, position, chunkKeys, StructurePositionGenerationState.FAILED_PERMANENT, reason, now);
    }

    public synchronized void markIgnoredExistingTerrain(long gridKey, StructurePosition position, Set<Long> chunkKeys,
                                                        String reason, long now) {
        markTerminal(gridKey, position, chunkKeys, StructurePositionGenerationState.IGNORED_EXISTING_TERRAIN, reason, now);
    }

    private void markTerminal(long gridKey, StructurePosition position, Set<Long> chunkKeys,
                              StructurePositionGenerationState state, String reason, long now) {
        StructurePositionGenerationRecord previous = records.get(gridKey);
        if (previous != null) {
            put(previous.withState(state, reason, now));
            return;
        }
        put(new StructurePositionGenerationRecord(gridKey, position, state, reason, chunkKeys,
                null, null, null, null, null, now, now));
    }

    public synchronized void recordAttemptedPlacement(long gridKey, SimulatedBuildingPlacement placement, long now) {
        StructurePositionGenerationRecord previous = records.get(gridKey);
        if (previous != null) {
            put(previous.withAttemptedPlacement(placement, now));
        }
    }

    /** Stores the world building and the task that drives it in the world. */
    public synchronized void bindWorldDriver(long gridKey, UUID realBuildingId, UUID taskId, long now) {
        StructurePositionGenerationRecord previous = records.get(gridKey);
        if (previous != null) {
            put(previous.withWorldDriver(realBuildingId, taskId, now));
        }
    }

    private void put(StructurePositionGenerationRecord record) {
        records.put(record.gridKey(), record);
        revision++;
        setDirty();
    }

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

    /** Immediate write to the level's data/<name>.dat; a failed write throws UncheckedIOException. */
    public synchronized void checkpoint(ServerLevel level) {
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        Path file = DimensionType.getStorageFolder(level.dimension(), root).resolve("data/" + DATA_NAME + ".dat");
        setDirty();
        save(file.toFile(), level.registryAccess());
    }
}
