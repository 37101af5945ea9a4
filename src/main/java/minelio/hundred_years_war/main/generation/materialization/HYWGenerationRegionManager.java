/*
 * Saves the hidden generation regions of one level by region id. A region exists from the moment
 * a natural building claims its chunks until it is finished or given up, so getActiveRegions is
 * simply every stored record. checkpoint writes the regions at once to the level's data folder,
 * the same file the world save writes, so a restart finds them before any later world change.
 */
package minelio.hundred_years_war.main.generation.materialization;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import minelio.hundred_years_war.main.utils.HywLogger;

/** Saved generation regions of one level. */
public class HYWGenerationRegionManager extends SavedData {
    private static final String DATA_NAME = "hundred_years_war_generation_regions";

    private final Map<UUID, HYWGenerationRegionRecord> regions = new LinkedHashMap<>();

    public HYWGenerationRegionManager() {
    }

    public HYWGenerationRegionManager(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = tag.getList("Regions", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            try {
                HYWGenerationRegionRecord record = HYWGenerationRegionRecord.load(list.getCompound(i));
                regions.put(record.regionId(), record);
            } catch (RuntimeException failure) {
                HywLogger.LOGGER.warn("Skipping unreadable generation region", failure);
            }
        }
    }

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (HYWGenerationRegionRecord record : regions.values()) list.add(record.save());
        tag.put("Regions", list);
        return tag;
    }

    public static HYWGenerationRegionManager get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(HYWGenerationRegionManager::new, HYWGenerationRegionManager::new, null),
                DATA_NAME);
    }

    public synchronized HYWGenerationRegionRecord get(UUID regionId) {
        return regionId == null ? null : regions.get(regionId);
    }

    public synchronized List<HYWGenerationRegionRecord> getActiveRegions() {
        return new ArrayList<>(regions.values());
    }

    public synchronized void upsert(HYWGenerationRegionRecord record) {
        if (record == null || record.regionId() == null) return;
        regions.put(record.regionId(), record);
        setDirty();
    }

    public synchronized void remove(UUID regionId) {
        if (regionId != null && regions.remove(regionId) != null) {
            setDirty();
        }
    }

    /** Drops every region; returns how many there were. */
    synchronized int clear() {
        int count = regions.size();
        regions.clear();
        if (count > 0) setDirty();
        return count;
    }

    @Override
    public synchronized void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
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
