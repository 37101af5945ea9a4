/*
 * Keeps the client's copy of placed building regions, keyed by building id, along with their
 * completion and status. It draws their outlines when the player holds a building tool or uses
 * build mode in freecam. Buildings arrive through addBuilding and leave through removeBuilding or
 * clear, and these also keep a chunk-to-id index in step with each building's block bounds.
 * Queries find the building at a block, along a ray, or near an area, all using inclusive block
 * bounds. All state lives in the one instance returned by getInstance.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.network.packets.BuildingStatusSyncPacket;
import minelio.hundred_years_war.main.network.packets.PlacedBuildingSyncPacket;

public class PlacedBuildingRenderer {
    private static final PlacedBuildingRenderer INSTANCE = new PlacedBuildingRenderer();
    
    private static final int MAX_BUILDING_RENDER_DISTANCE = 256;
    
    /**
     * Concurrent maps let entries be added or removed while a render or query loop iterates them,
     * without a ConcurrentModificationException.
     */
    private final Map<UUID, PlacedBuildingSyncPacket.BuildingData> buildings = new ConcurrentHashMap<>();
    
    /**
     * Each chunk column covered by a building's x-z bounds maps to the ids of the buildings inside
     * it. Empty sets are removed, so the map only holds chunks that have buildings.
     */
    private final Map<ChunkPos, Set<UUID>> chunkToBuildingsMap = new ConcurrentHashMap<>();
    
    private final Map<UUID, Float> buildingCompletion = new ConcurrentHashMap<>();
    
    private final Map<UUID, BuildingStatusSyncPacket.Status> buildingStatus = new ConcurrentHashMap<>();

    private boolean lastRenderState = false;
    private long lastUpdateTime = 0L;
    private static final long UPDATE_INTERVAL = 500;
    
    /**
     * Reset by removeBuilding and clear when the selected building goes away.
     */
    private UUID selectedBuildingId = null;
    
    private PlacedBuildingRenderer() {
    }
    
    public static PlacedBuildingRenderer getInstance() {
        return INSTANCE;
    }
    
    /**
     * Replacing an existing id first removes the old bounds from the chunk index. Without this
     * step, chunks covered only by the old bounds would keep listing the id.
     */
    public void addBuilding(PlacedBuildingSyncPacket.BuildingData building) {
        PlacedBuildingSyncPacket.BuildingData oldBuilding = buildings.get(building.buildingId);
        if (oldBuilding != null) {
            removeFromChunkMappings(oldBuilding);
        }
        
        buildings.put(building.buildingId, building);
        
        updateChunkMappings(building);
    }
    
    public void removeBuilding(UUID buildingId) {
        PlacedBuildingSyncPacket.BuildingData building = buildings.remove(buildingId);
        if (building != null) {
            removeFromChunkMappings(building);
        }
        // Completion and status are dropped even when no building was stored under the id, so
        // values that arrive late do not linger.
        buildingCompletion.remove(buildingId);
        buildingStatus.remove(buildingId);
        if (buildingId != null && buildingId.equals(selectedBuildingId)) {
            selectedBuildingId = null;
        }
    }
    
    public void clear() {
        buildings.clear();
        chunkToBuildingsMap.clear();
        buildingCompletion.clear();
        buildingStatus.clear();
        lastRenderState = false;
        lastUpdateTime = 0L;
        selectedBuildingId = null;
    }
    
    public void forceRefresh() {
        lastUpdateTime = 0;
    }
    
    private void updateChunkMappings(PlacedBuildingSyncPacket.BuildingData building) {
        // An arithmetic shift by 4 floors to chunk coordinates, negative values included: block -1
        // gives chunk -1 and block 17 gives chunk 1. Only x and z matter because a chunk spans the
        // full height.
        int minChunkX = building.minPos.getX() >> 4;
        int maxChunkX = building.maxPos.getX() >> 4;
        int minChunkZ = building.minPos.getZ() >> 4;
        int maxChunkZ = building.maxPos.getZ() >> 4;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
                chunkToBuildingsMap.computeIfAbsent(chunkPos, k -> ConcurrentHashMap.newKeySet())
                        .add(building.buildingId);
            }
        }
    }
    
    private void removeFromChunkMappings(PlacedBuildingSyncPacket.BuildingData building) {
        int minChunkX = building.minPos.getX() >> 4;
        int maxChunkX = building.maxPos.getX() >> 4;
        int minChunkZ = building.minPos.getZ() >> 4;
        int maxChunkZ = building.maxPos.getZ() >> 4;
        
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
                Set<UUID> chunkBuildings = chunkToBuildingsMap.get(chunkPos);
                if (chunkBuildings != null) {
                    chunkBuildings.remove(building.buildingId);
                    if (chunkBuildings.isEmpty()) {
                        chunkToBuildingsMap.remove(chunkPos);
                    }
                }
            }
        }
    }
    
    public void renderBuildings(PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPos) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }

        boolean shouldRender = false;
        
        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand = player.getOffhandItem();

        // Outlines show when either hand holds a BuildingToolItem, or when freecam is on with
        // build mode enabled. Otherwise nothing is drawn this frame.
        if (mainHand.getItem() instanceof BuildingToolItem || offHand.getItem() instanceof BuildingToolItem) {
            shouldRender = true;
        }

        if (Freecam.isEnabled() && HotKeyManager.isBuildModeEnabled()) {
            shouldRender = true;
        }

        if (!shouldRender) {
            lastRenderState = false;
            return;
        }

        lastRenderState = true;
        
        // Distance is measured from the box centre to the camera. 256 squared is 65536, so any
        // building whose centre is more than 256 blocks away is skipped.
        double maxDistanceSqr = MAX_BUILDING_RENDER_DISTANCE * MAX_BUILDING_RENDER_DISTANCE;
        
        // All outlines share a single lines buffer for this pass.
        VertexConsumer vertexConsumer = bufferSource.getBuffer(RenderType.lines());
        
        for (var entry : buildings.entrySet()) {
            PlacedBuildingSyncPacket.BuildingData building = entry.getValue();

            double buildingCenterX = (building.minPos.getX() + building.maxPos.getX()) * 0.5;
            double buildingCenterY = (building.minPos.getY() + building.maxPos.getY()) * 0.5;
            double buildingCenterZ = (building.minPos.getZ() + building.maxPos.getZ()) * 0.5;
            double distanceSqr = (buildingCenterX - cameraPos.x) * (buildingCenterX - cameraPos.x) +
                                 (buildingCenterY - cameraPos.y) * (buildingCenterY - cameraPos.y) +
                                 (buildingCenterZ - cameraPos.z) * (buildingCenterZ - cameraPos.z);
            
            if (distanceSqr > maxDistanceSqr) {
                continue;
            }

            // The loaded check looks only at the chunk holding the centre. A building whose centre
            // chunk is not loaded is skipped even if its other chunks are loaded.
            int centerChunkX = (int) buildingCenterX >> 4;
            int centerChunkZ = (int) buildingCenterZ >> 4;
            if (!mc.level.getChunkSource().hasChunk(centerChunkX, centerChunkZ)) {
                continue;
            }

            renderBuildingOutline(poseStack, vertexConsumer, building, cameraPos);
        }
    }
    
    private void renderBuildingOutline(PoseStack poseStack, VertexConsumer vertexConsumer, 
                                      PlacedBuildingSyncPacket.BuildingData building, Vec3 cameraPos) {
        // The selected building is drawn opaque in (1, 1, 0.2); every other building is green at
        // 0.8 alpha.
        boolean isSelected = building.buildingId.equals(selectedBuildingId);

        float r = isSelected ? 1.0f : 0.0f;
        float g = 1.0f;
        float b = isSelected ? 0.2f : 0.0f;
        float alpha = isSelected ? 1.0f : 0.8f;

        poseStack.pushPose();
        // Translating by the negative camera position lets the box use world coordinates while the
        // pose stays camera-relative. Push and pop keep that shift out of later rendering.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);

        // Block positions are inclusive, so 1 is added to each max coordinate to cover the far
        // blocks. For example, a building from x 0 to x 4 spans 0.0 to 5.0.
        AABB box = new AABB(
                building.minPos.getX(),
                building.minPos.getY(),
                building.minPos.getZ(),
                building.maxPos.getX() + 1,
                building.maxPos.getY() + 1,
                building.maxPos.getZ() + 1
        );

        // Inflating by 0.002 puts the lines just outside the block faces, so the faces do not hide
        // them.
        AABB slightlyBiggerBox = box.inflate(0.002);

        LevelRenderer.renderLineBox(
                poseStack,
                vertexConsumer,
                slightlyBiggerBox.minX, slightlyBiggerBox.minY, slightlyBiggerBox.minZ,
                slightlyBiggerBox.maxX, slightlyBiggerBox.maxY, slightlyBiggerBox.maxZ,
                r, g, b, alpha
        );

        poseStack.popPose();
    }
    
    /**
     * Both bounds are inclusive. If buildings overlap, whichever one the map yields first is
     * returned; null means no building contains the block.
     */
    public PlacedBuildingSyncPacket.BuildingData getBuildingAt(BlockPos pos) {
        for (var building : buildings.values()) {
            if (pos.getX() >= building.minPos.getX() && pos.getX() <= building.maxPos.getX() &&
                pos.getY() >= building.minPos.getY() && pos.getY() <= building.maxPos.getY() &&
                pos.getZ() >= building.minPos.getZ() && pos.getZ() <= building.maxPos.getZ()) {
                return building;
            }
        }
        return null;
    }
    
    public PlacedBuildingSyncPacket.BuildingData getBuildingAlongRay(Vec3 origin, Vec3 direction, double maxDistance) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }

        if (origin == null || direction == null) {
            return null;
        }
        // A near-zero direction cannot be normalized into a ray, and a non-positive length gives
        // no segment to test, so both cases return null.
        if (direction.lengthSqr() < 1.0e-7) {
            return null;
        }
        if (maxDistance <= 0.0) {
            return null;
        }

        Vec3 normalizedDirection = direction.normalize();
        Vec3 end = origin.add(normalizedDirection.scale(maxDistance));

        PlacedBuildingSyncPacket.BuildingData closestBuilding = null;
        double closestDistanceSqr = maxDistance * maxDistance;

        for (var building : buildings.values()) {
            AABB boundingBox = new AABB(
                    building.minPos.getX(),
                    building.minPos.getY(),
                    building.minPos.getZ(),
                    building.maxPos.getX() + 1,
                    building.maxPos.getY() + 1,
                    building.maxPos.getZ() + 1
            );

            // Each box is clipped against the segment from origin to end, and the hit nearest to
            // origin by squared distance wins. Null means no box meets the segment.
            Optional<Vec3> hitResult = boundingBox.clip(origin, end);

            if (hitResult.isPresent()) {
                Vec3 hitPos = hitResult.get();
                double distanceSqr = origin.distanceToSqr(hitPos);

                if (distanceSqr < closestDistanceSqr) {
                    closestDistanceSqr = distanceSqr;
                    closestBuilding = building;
                }
            }
        }

        return closestBuilding;
    }
    
    public void setSelectedBuildingId(UUID buildingId) {
        this.selectedBuildingId = buildingId;
    }
    
    public UUID getSelectedBuildingId() {
        return selectedBuildingId;
    }
    
    public PlacedBuildingSyncPacket.BuildingData getBuilding(UUID buildingId) {
        if (buildingId == null) {
            return null;
        }
        return buildings.get(buildingId);
    }
    
    public Float getBuildingCompletion(UUID buildingId) {
        if (buildingId == null) {
            return null;
        }
        return buildingCompletion.get(buildingId);
    }
    
    public BuildingStatusSyncPacket.Status getBuildingStatus(UUID buildingId) {
        if (buildingId == null) {
            return null;
        }
        return buildingStatus.get(buildingId);
    }
    
    public void updateBuildingCompletion(UUID buildingId, float completion) {
        if (buildingId == null) {
            return;
        }
        // Clamped to 0..1, so 1.3 is stored as 1.0 and -0.2 as 0.0.
        float clamped = Math.max(0.0f, Math.min(1.0f, completion));
        buildingCompletion.put(buildingId, clamped);
    }
    
    public void updateBuildingStatus(UUID buildingId, BuildingStatusSyncPacket.Status status) {
        if (buildingId == null) {
            return;
        }
        // A null status clears the stored entry, so getBuildingStatus then returns null.
        if (status == null) {
            buildingStatus.remove(buildingId);
            return;
        }
        buildingStatus.put(buildingId, status);
    }
    
    public List<PlacedBuildingSyncPacket.BuildingData> getBuildingsInArea(BlockPos center, int radius) {
        List<PlacedBuildingSyncPacket.BuildingData> result = new ArrayList<>();
        // The search area is a cube 2 × radius + 1 blocks wide: radius 2 around x 10 covers blocks
        // 8 through 12. Both boxes cover whole blocks. AABB.intersects compares strictly, so
        // regions that only touch at a face do not count.
        BlockPos minPos = center.offset(-radius, -radius, -radius);
        BlockPos maxPos = center.offset(radius, radius, radius);
        
        for (var building : buildings.values()) {
            AABB buildingBox = AABB.encapsulatingFullBlocks(building.minPos, building.maxPos);
            AABB searchBox = AABB.encapsulatingFullBlocks(minPos, maxPos);
            
            if (buildingBox.intersects(searchBox)) {
                result.add(building);
            }
        }
        
        return result;
    }
}
