/*
 * Keeps a saved record of every placed building and indexes each one by owner name and by every
 * chunk column its footprint covers. All insertions go through registerBuildingInternal and all
 * removals go through removeProjectionRecord, so the primary map and both indexes stay consistent.
 * Collision, area, chunk and point queries first narrow the candidates through the chunk index and
 * then test exact bounds. Ids whose lifecycle changed are queued here and handed to the simulation
 * registry in small batches, and every mutation marks the data dirty so the world save writes it.
 */
package minelio.hundred_years_war.main.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.template.capture.StructureCaptureManager;

public class PlacedBuildingRegistry extends SavedData {
    private static final String DATA_NAME = "hundred_years_war_placed_buildings";
    private final StructureCaptureManager captureManager = new StructureCaptureManager();
    
    /**
     * 处理结构捕获队列
     */
    public void tickCapture(ServerLevel level) {
        captureManager.tick(level, this);
    }
    
    /**
     * Primary store and the only data written to disk; the chunk and player maps are indexes
     * rebuilt from it.
     */
    private final Map<UUID, PlacedBuilding> buildings = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered queue of ids that were registered, loaded, removed or rebound. A set keeps
     * an id queued at most once however often it changes.
     */
    private final Set<UUID> pendingLifecycleReconciliation = new LinkedHashSet<>();
    /**
     * Vertical extent is ignored here, so a building appears under every chunk its X/Z range
     * touches, whatever its height.
     */
    private final Map<ChunkPos, Set<UUID>> chunkToBuildingsMap = new ConcurrentHashMap<>();
    private final Map<String, Set<UUID>> playerBuildingsMap = new ConcurrentHashMap<>();
    
    public PlacedBuildingRegistry() {
        super();
    }
    
    /**
     * Load path: each stored building is re-registered, which rebuilds both indexes and queues
     * every loaded id for reconciliation. The data is not marked dirty, because nothing changed
     * relative to disk.
     */
    public PlacedBuildingRegistry(CompoundTag nbt, HolderLookup.Provider registryLookup) {
        ListTag buildingsList = nbt.getList("buildings", Tag.TAG_COMPOUND);
        for (int i = 0; i < buildingsList.size(); i++) {
            PlacedBuilding building = new PlacedBuilding(buildingsList.getCompound(i));
            registerBuildingInternal(building);
        }
    }
    
    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registryLookup) {
        ListTag buildingsList = new ListTag();
        for (PlacedBuilding building : buildings.values()) {
            buildingsList.add(building.save());
        }
        nbt.put("buildings", buildingsList);
        return nbt;
    }
    
    public UUID registerBuilding(String templateId, String templateName,
                                  BlockPos minPos, BlockPos maxPos, BlockPos entrancePos,
                                  String placedBy, long placedTime, int rotation, float playerYaw) {
        
        UUID buildingId = UUID.randomUUID();
        PlacedBuilding building = new PlacedBuilding(
            buildingId, templateId, templateName,
            minPos, maxPos, entrancePos, placedBy, placedTime, rotation, playerYaw
        );
        
        // On any overlap this returns null and leaves the registry untouched and not dirty, so
        // callers must treat null as a rejected placement.
        List<PlacedBuilding> conflicts = checkCollisions(minPos, maxPos);
        if (!conflicts.isEmpty()) {
            return null;
        }
        
        registerBuildingInternal(building);
        setDirty();
        
        return buildingId;
    }

    public void updateConnectionLayer(UUID buildingId, List<PlacedBuilding.ConnectionBlock> connectionBlocks) {
        PlacedBuilding building = buildings.get(buildingId);
        if (building == null) return;
        building.setConnectionLayerBlocks(connectionBlocks);
        setDirty();
    }

    void takeConnectionLayer(UUID buildingId, List<PlacedBuilding.ConnectionBlock> connectionBlocks) {
        PlacedBuilding building = buildings.get(buildingId);
        if (building == null) return;
        building.takeConnectionLayerBlocks(connectionBlocks);
        setDirty();
    }

    public void updateCoveredBlocks(UUID buildingId, List<PlacedBuilding.CoveredBlock> coveredBlocks) {
        PlacedBuilding building = buildings.get(buildingId);
        if (building == null) return;
        building.setCoveredBlocks(coveredBlocks);
        setDirty();
    }

    void takeCoveredBlocks(UUID buildingId, List<PlacedBuilding.CoveredBlock> coveredBlocks) {
        PlacedBuilding building = buildings.get(buildingId);
        if (building == null) return;
        building.takeCoveredBlocks(coveredBlocks);
        setDirty();
    }

    void takeCoveredBlockStorage(UUID buildingId, PlacedBuilding.CoveredBlockStorage coveredBlocks) {
        PlacedBuilding building = buildings.get(buildingId);
        if (building == null) return;
        building.takeCoveredBlockStorage(coveredBlocks);
        setDirty();
    }

    void takeDemolitionPositions(UUID buildingId, long[] demolitionPositions) {
        PlacedBuilding building = buildings.get(buildingId);
        if (building == null) return;
        building.takeDemolitionPositions(demolitionPositions);
        setDirty();
    }

    /** 批量更新 templateId，返回被更新的建筑列表 */
    public List<PlacedBuilding> updateTemplateReferences(String oldTemplateId, String newTemplateId, String newTemplateName) {
        if (oldTemplateId == null || newTemplateId == null) {
            return Collections.emptyList();
        }

        List<PlacedBuilding> updated = new ArrayList<>();
        for (PlacedBuilding building : buildings.values()) {
            if (!oldTemplateId.equals(building.getTemplateId())) {
                continue;
            }
            building.updateTemplateReference(newTemplateId, newTemplateName);
            updated.add(building);
        }

        if (!updated.isEmpty()) {
            setDirty();
        }
        return updated;
    }

    void updateTemplateReference(UUID buildingId, String newTemplateId, String newTemplateName) {
        PlacedBuilding building = buildings.get(buildingId);
        if (building == null) return;
        building.updateTemplateReference(newTemplateId, newTemplateName);
        setDirty();
    }

    public void updateDamagedStatus(UUID buildingId, boolean damaged) {
        PlacedBuilding building = buildings.get(buildingId);
        if (building == null) return;
        building.setDamaged(damaged);
        setDirty();
    }

    /**
     * Single entry point for adding a building; skipping any of these steps would leave the index
     * lookups blind to it.
     */
    private void registerBuildingInternal(PlacedBuilding building) {
        buildings.put(building.getBuildingId(), building);
        pendingLifecycleReconciliation.add(building.getBuildingId());

        playerBuildingsMap.computeIfAbsent(building.getPlacedBy(), k -> new HashSet<>())
            .add(building.getBuildingId());

        updateChunkMappings(building);
    }
    
    private void updateChunkMappings(PlacedBuilding building) {
        BlockPos min = building.getMinPos();
        BlockPos max = building.getMaxPos();

        // An arithmetic shift floors toward negative infinity, so negative coordinates land in the
        // right chunk: for x from -1 to 17, -1 >> 4 = -1 and 17 >> 4 = 1, which covers chunks -1,
        // 0 and 1.
        int minChunkX = min.getX() >> 4;
        int maxChunkX = max.getX() >> 4;
        int minChunkZ = min.getZ() >> 4;
        int maxChunkZ = max.getZ() >> 4;

        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                ChunkPos chunkPos = new ChunkPos(x, z);
                chunkToBuildingsMap.computeIfAbsent(chunkPos, k -> new HashSet<>())
                    .add(building.getBuildingId());
            }
        }
    }

    public boolean removeProjectionRecord(UUID buildingId) {
        PlacedBuilding building = buildings.remove(buildingId);
        if (building != null) {
            // A removed id is still queued, so the next reconciliation batch forwards it in the
            // same way as new or rebound ids.
            pendingLifecycleReconciliation.add(buildingId);
            
            Set<UUID> playerBuildings = playerBuildingsMap.get(building.getPlacedBy());
            if (playerBuildings != null) {
                playerBuildings.remove(buildingId);
                // Empty sets are dropped so the maps do not keep keys for owners or chunks that no
                // longer have any buildings.
                if (playerBuildings.isEmpty()) {
                    playerBuildingsMap.remove(building.getPlacedBy());
                }
            }
            
            BlockPos min = building.getMinPos();
            BlockPos max = building.getMaxPos();
            int minChunkX = min.getX() >> 4;
            int maxChunkX = max.getX() >> 4;
            int minChunkZ = min.getZ() >> 4;
            int maxChunkZ = max.getZ() >> 4;
            
            // Walks the same chunk range that updateChunkMappings filled, which holds only while
            // the building's bounds stay the same as when it was registered.
            for (int x = minChunkX; x <= maxChunkX; x++) {
                for (int z = minChunkZ; z <= maxChunkZ; z++) {
                    ChunkPos chunkPos = new ChunkPos(x, z);
                    Set<UUID> chunkBuildings = chunkToBuildingsMap.get(chunkPos);
                    if (chunkBuildings != null) {
                        chunkBuildings.remove(buildingId);
                        if (chunkBuildings.isEmpty()) {
                            chunkToBuildingsMap.remove(chunkPos);
                        }
                    }
                }
            }
            
            setDirty();
            return true;
        }
        return false;
    }
    
    /**
     * Expects min to be no greater than max on each axis; otherwise the chunk loops run zero times
     * and no conflicts are reported.
     */
    public List<PlacedBuilding> checkCollisions(BlockPos min, BlockPos max) {
        List<PlacedBuilding> conflicts = new ArrayList<>();
        Set<UUID> potentialConflicts = new HashSet<>();
        
        int minChunkX = min.getX() >> 4;
        int maxChunkX = max.getX() >> 4;
        int minChunkZ = min.getZ() >> 4;
        int maxChunkZ = max.getZ() >> 4;
        
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                ChunkPos chunkPos = new ChunkPos(x, z);
                Set<UUID> chunkBuildings = chunkToBuildingsMap.get(chunkPos);
                if (chunkBuildings != null) {
                    potentialConflicts.addAll(chunkBuildings);
                }
            }
        }
        
        // Chunk overlap is only coarse, and a set removes duplicates from buildings that span
        // several chunks. intersects performs the exact bounds test, including Y.
        for (UUID buildingId : potentialConflicts) {
            PlacedBuilding building = buildings.get(buildingId);
            if (building != null && building.intersects(min, max)) {
                conflicts.add(building);
            }
        }
        
        return conflicts;
    }
    
    public List<PlacedBuilding> getBuildingsInChunk(ChunkPos chunkPos) {
        Set<UUID> buildingIds = chunkToBuildingsMap.get(chunkPos);
        if (buildingIds == null || buildingIds.isEmpty()) {
            return Collections.emptyList();
        }
        return buildingIds.stream()
            .map(buildings::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }
    
    public List<PlacedBuilding> getBuildingsInArea(BlockPos center, int radius) {
        List<PlacedBuilding> result = new ArrayList<>();
        // The search box is a cube of side 2 * radius + 1. For example, center (0,64,0) with
        // radius 20 spans x and z from -20 to 20, which is chunks -2 to 1 on each axis.
        BlockPos min = center.offset(-radius, -radius, -radius);
        BlockPos max = center.offset(radius, radius, radius);
        
        int minChunkX = min.getX() >> 4;
        int maxChunkX = max.getX() >> 4;
        int minChunkZ = min.getZ() >> 4;
        int maxChunkZ = max.getZ() >> 4;
        
        // A building indexed under several chunks is tested and added only once.
        Set<UUID> checked = new HashSet<>();
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                ChunkPos chunkPos = new ChunkPos(x, z);
                Set<UUID> chunkBuildings = chunkToBuildingsMap.get(chunkPos);
                if (chunkBuildings != null) {
                    for (UUID buildingId : chunkBuildings) {
                        if (!checked.contains(buildingId)) {
                            checked.add(buildingId);
                            PlacedBuilding building = buildings.get(buildingId);
                            if (building != null && building.intersects(min, max)) {
                                result.add(building);
                            }
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    public List<PlacedBuilding> getPlayerBuildings(String playerName) {
        Set<UUID> buildingIds = playerBuildingsMap.get(playerName);
        if (buildingIds == null || buildingIds.isEmpty()) {
            return Collections.emptyList();
        }
        return buildingIds.stream()
            .map(buildings::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }
    
    public PlacedBuilding getBuilding(UUID buildingId) {
        return buildings.get(buildingId);
    }

    /**
     * Rebinding to the same simulation id is a no-op, so it neither requeues the building nor
     * dirties the data.
     */
    public void bindSimulationBuilding(UUID projectionBuildingId, UUID simulationBuildingId) {
        PlacedBuilding building = buildings.get(projectionBuildingId);
        if (building == null || simulationBuildingId.equals(building.getSimulationBuildingId())) {
            return;
        }
        building.bindSimulationBuilding(simulationBuildingId);
        pendingLifecycleReconciliation.add(projectionBuildingId);
        setDirty();
    }

    public void enqueueLifecycleReconciliation(SimulatedBuildingRegistry simulationRegistry) {
        // Drains at most 32 ids per call in insertion order. Ids not reached stay queued for later
        // calls, so a large load spreads over several calls.
        int budget = 32;
        Iterator<UUID> iterator = pendingLifecycleReconciliation.iterator();
        while (budget-- > 0 && iterator.hasNext()) {
            simulationRegistry.enqueueWorldReconciliation(iterator.next());
            iterator.remove();
        }
    }
    
    public boolean isPositionInsideBuilding(BlockPos pos) {
        if (pos == null) return false;
        // Only the chunk containing pos needs checking, because every building is indexed under
        // every chunk its footprint overlaps.
        ChunkPos chunkPos = new ChunkPos(pos);
        Set<UUID> buildingIds = chunkToBuildingsMap.get(chunkPos);
        if (buildingIds == null || buildingIds.isEmpty()) {
            return false;
        }
        for (UUID buildingId : buildingIds) {
            PlacedBuilding building = buildings.get(buildingId);
            if (building != null && building.contains(pos)) {
                return true;
            }
        }
        return false;
    }
    
    public int getBuildingCount() {
        return buildings.size();
    }
    
    public List<UUID> getAllBuildingIds() {
        return new ArrayList<>(buildings.keySet());
    }
    
    /**
     * Finds or creates the instance in this level's data storage: the no-arg constructor runs when
     * nothing is saved yet, and the NBT constructor runs on load.
     */
    public static PlacedBuildingRegistry get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        return storage.computeIfAbsent(
            new Factory<>(PlacedBuildingRegistry::new, PlacedBuildingRegistry::new, null),
            DATA_NAME
        );
    }
    
    public static PlacedBuildingRegistry get(MinecraftServer server) {
        // Always resolves to the overworld instance, whichever dimension the caller is working in.
        return get(server.overworld());
    }
}
