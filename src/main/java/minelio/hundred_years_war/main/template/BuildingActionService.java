/*
 * Rebuilds, demolishes and measures placed buildings by replaying their saved structure templates
 * in the world. Every action first resolves the building's template, then expands it with
 * collectTemplatePlacements into world-space placements rotated to the building's entrance and yaw
 * and sorted by height. Repair places them bottom-up and then restores the building's
 * connection-layer blocks. Demolish clears them top-down but leaves the connection layer and the
 * foundation layer alone. Completion counts how many non-air template blocks are currently air in
 * the world.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.blocks.PlaceholderBlock;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.template.attribute.TemplateAttributes;
import minelio.hundred_years_war.main.utils.BlockCleanupUtil;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
public final class BuildingActionService {
    // Notify clients and skip neighbour shape updates.
    private static final int PLACE_FLAGS = 18;

    private BuildingActionService() {
    }

    /**
     * Returns null for a null building, for a missing stored name, or when the name matches no
     * template or more than one.
     */
    static HywStructureTemplate resolvePlacedBuildingTemplate(ServerLevel level, PlacedBuilding building) {
        if (building == null) {
            return null;
        }

        TemplateManager manager = TemplateManager.getInstance();
        // The stored template id is tried first; the name lookup below runs only when that id no
        // longer loads.
        HywStructureTemplate template = manager.loadTemplate(building.getTemplateId());
        if (template != null) {
            return template;
        }

        // Fall back to a unique template with the stored name and remember its id.
        String storedName = building.getTemplateName();
        if (storedName == null || storedName.isBlank()) {
            return null;
        }

        TemplateMetadata match = null;
        for (TemplateMetadata metadata : manager.getAllMetadata()) {
            if (metadata == null || !storedName.equals(metadata.getName())) {
                continue;
            }
            // A second template with the same name makes the match ambiguous, so the method gives
            // up rather than guess.
            if (match != null) {
                return null;
            }
            match = metadata;
        }
        if (match == null) {
            return null;
        }

        template = manager.loadTemplate(match.getTemplateId());
        // The registry is repointed to the matched id only when the load succeeded and a level is
        // given, so later lookups hit the fast path.
        if (template != null && level != null) {
            PlacedBuildingRegistry.get(level).updateTemplateReference(
                building.getBuildingId(),
                match.getTemplateId(),
                match.getName()
            );
        }
        return template;
    }

    /**
     * ASCENDING builds bottom-up so lower blocks exist before the ones resting on them; DESCENDING
     * tears down top-first.
     */
    enum PlacementOrder {
        ASCENDING,
        DESCENDING
    }

    /**
     * Returns false only when no template resolves; otherwise true, even if some positions could
     * not be cleared.
     */
    public static boolean demolish(ServerLevel level, PlacedBuilding building) {
        HywStructureTemplate template = resolvePlacedBuildingTemplate(level, building);
        if (template == null) {
            return false;
        }

        List<BlockPlacement> placements = collectTemplatePlacements(
            template,
            building.getEntrancePos(),
            building.getRotation(),
            building.getCurrentPlayerYaw(),
            false,
            PlacementOrder.DESCENDING
        );
        int foundationY = resolveFoundationY(template, building.getEntrancePos());
        LongOpenHashSet connectionPositions = new LongOpenHashSet();
        for (PlacedBuilding.ConnectionBlock block : building.getConnectionLayerBlocks()) {
            connectionPositions.add(block.getPos().asLong());
        }
        for (BlockPlacement placement : placements) {
            // Air entries include placeholder cells, which collectTemplatePlacements turns into
            // air when placeholders are not preserved, so placeholder spots are never cleared
            // here.
            if (placement.state != null && placement.state.isAir()) {
                continue;
            }
            BlockPos pos = placement.worldPos;
            // Connection-layer blocks and the whole foundation row are kept so the building's
            // footprint in the terrain survives demolition.
            if (!connectionPositions.contains(pos.asLong()) && pos.getY() != foundationY) {
                BlockCleanupUtil.clearTargetPosition(level, pos, level.getBlockState(pos));
            }
        }
        return true;
    }

    /**
     * Every template position is forced back to its template state, including placeholder cells,
     * which become air; the per-block result of placeBlock is ignored.
     */
    public static boolean repair(ServerLevel level, PlacedBuilding building) {
        HywStructureTemplate template = resolvePlacedBuildingTemplate(level, building);
        if (template == null) {
            return false;
        }

        List<BlockPlacement> placements = collectTemplatePlacements(
            template,
            building.getEntrancePos(),
            building.getRotation(),
            building.getCurrentPlayerYaw(),
            false,
            PlacementOrder.ASCENDING
        );
        for (BlockPlacement placement : placements) {
            placeBlock(level, template, placement);
        }

        // Runs after the template pass so connection blocks only fill positions the template left
        // empty.
        placeConnectionLayer(level, building);
        return true;
    }

    private static void clearConnectionLayer(ServerLevel level, PlacedBuilding building) {
        for (PlacedBuilding.ConnectionBlock block : building.getConnectionLayerBlocks()) {
            BlockPos pos = block.getPos();
            BlockCleanupUtil.clearTargetPosition(level, pos, level.getBlockState(pos));
        }
    }

    /**
     * Each connection block's state is read back from its stored NBT using the level's block
     * registry.
     */
    private static void placeConnectionLayer(ServerLevel level, PlacedBuilding building) {
        if (building.getConnectionLayerBlocks().isEmpty()) {
            return;
        }

        HolderGetter<Block> holderGetter = level.holderLookup(Registries.BLOCK);
        for (PlacedBuilding.ConnectionBlock block : building.getConnectionLayerBlocks()) {
            BlockPos pos = block.getPos();
            BlockState state = NbtUtils.readBlockState(holderGetter, block.getStateTag());
            BlockState currentState = level.getBlockState(pos);
            // Only air positions are filled, so anything already standing there, including player
            // blocks, is left in place.
            if (!currentState.isAir() || currentState.equals(state)) {
                continue;
            }
            level.setBlock(pos, state, PLACE_FLAGS);
        }
    }

    /**
     * Yields 1.0 when no template resolves or the template has no solid blocks, so such buildings
     * never read as damaged.
     */
    public static float calculateCompletion(ServerLevel level, PlacedBuilding building) {
        HywStructureTemplate template = resolvePlacedBuildingTemplate(level, building);
        if (template == null) {
            return 1.0f;
        }

        List<BlockPlacement> placements = collectTemplatePlacements(
            template,
            building.getEntrancePos(),
            building.getRotation(),
            building.getCurrentPlayerYaw(),
            false,
            PlacementOrder.ASCENDING
        );

        int total = 0;
        int missing = 0;
        for (BlockPlacement placement : placements) {
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            total++;
            // Only air counts as missing; a wrong block standing where the template expects one
            // still counts as present.
            if (level.getBlockState(placement.worldPos).isAir()) {
                missing++;
            }
        }

        if (total == 0) {
            return 1.0f;
        }

        // Example: 40 counted blocks with 10 of them air gives 1 - 10/40 = 0.75.
        float completion = 1.0f - ((float) missing / total);
        return Math.max(0.0f, Math.min(1.0f, completion));
    }

    /**
     * Looks up metadata by the stored id only, without the name fallback; absent metadata or
     * attributes mean a threshold of 0.
     */
    public static float resolveDamageThreshold(PlacedBuilding building) {
        if (building == null) {
            return 0.0f;
        }

        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(building.getTemplateId());
        if (metadata == null || metadata.getCustomAttributes() == null) {
            return 0.0f;
        }

        // A configured value outside 0..1 is clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        return (float) Mth.clamp(
            TemplateAttributes.getDoubleOrDefault(metadata.getCustomAttributes(), "damage_threshold", 0.0D),
            0.0D,
            1.0D
        );
    }

    // The entrance layer is the foundation if it holds any real block; otherwise the layer above is.
    static int resolveFoundationY(HywStructureTemplate template, BlockPos entrancePos) {
        // With no template, the entrance Y itself is used; with no entrance there is nothing to
        // anchor, so 0 is returned.
        if (template == null || entrancePos == null) {
            return entrancePos == null ? 0 : entrancePos.getY();
        }

        BlockPos templateEntrance = template.getEntrance() == null ? BlockPos.ZERO : template.getEntrance();
        int sourceY = templateEntrance.getY();
        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : template.getChunks().entrySet()) {
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            if (chunk == null || chunk.isEmpty()) {
                continue;
            }

            // Converts the template entrance Y into the chunk's 0..15 local row; e.g. entrance Y
            // 20 in chunk y 1 gives row 4, while other chunks fall outside and are skipped.
            int localY = sourceY - entry.getKey().y * 16;
            if (localY < 0 || localY >= 16) {
                continue;
            }

            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    BlockState state = chunk.getBlock(x, localY, z);
                    // Placeholder blocks do not count as solid, so a layer of only placeholders
                    // pushes the foundation one block up.
                    if (state != null && !state.isAir() && !(state.getBlock() instanceof PlaceholderBlock)) {
                        return entrancePos.getY();
                    }
                }
            }
        }

        return entrancePos.getY() + 1;
    }

    /**
     * Placements are built in template space, rotated, then shifted so the template entrance lands
     * exactly on position.
     */
    static List<BlockPlacement> collectTemplatePlacements(HywStructureTemplate template,
                                                          BlockPos position,
                                                          int rotation,
                                                          float currentPlayerYaw,
                                                          boolean preserveAllPlaceholders,
                                                          PlacementOrder order) {
        List<BlockPlacement> placements = new ArrayList<>();

        float savedYaw = template.getPlayerYaw();
        // Example: saved yaw 10 and current yaw 200 give -190, normalized to 170, which rounds to
        // 2 quarter turns, so 180 degrees.
        float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
        int relativeRotation = Math.round(relativeYaw / 90.0f) * 90;
        relativeRotation = normalizeRotation(relativeRotation);
        // The building's stored rotation and the yaw-derived turn add up, kept in 0..359 so
        // transformPosition gets whole 90 degree steps.
        int totalRotation = normalizeRotation(rotation + relativeRotation);

        BlockPos entrance = template.getEntrance();
        if (entrance == null) {
            entrance = BlockPos.ZERO;
        }
        // Rotating the entrance the same way as every block and subtracting it from position makes
        // the offset that pins the entrance in place.
        BlockPos transformedEntrance = transformPosition(entrance, template.getSize(), totalRotation);
        BlockPos offset = position.subtract(transformedEntrance);

        // Many cells share a block state, so each distinct state is rotated only once per call.
        Map<BlockState, BlockState> rotationCache = new HashMap<>();

        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : template.getChunks().entrySet()) {
            HywStructureTemplate.ChunkPos chunkPos = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();

            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = chunk.getBlock(x, y, z);
                        // Air cells in the template produce no placement at all; only placeholders
                        // become explicit air entries.
                        if (state == null || state.isAir()) {
                            continue;
                        }

                        BlockPos relativePos = new BlockPos(
                            chunkPos.x * 16 + x,
                            chunkPos.y * 16 + y,
                            chunkPos.z * 16 + z
                        );
                        BlockPos transformedPos = transformPosition(relativePos, template.getSize(), totalRotation);
                        BlockPos worldPos = offset.offset(transformedPos);
                        boolean isPlaceholder = state.is(ModBlocks.PLACEHOLDER_BLOCK.get());
                        BlockState transformedState;
                        CompoundTag tileData = null;

                        // Placeholders keep their block only when the caller asks for it;
                        // otherwise they become air and carry no tile data.
                        if (isPlaceholder && !preserveAllPlaceholders) {
                            transformedState = Blocks.AIR.defaultBlockState();
                        } else {
                            transformedState = rotationCache.computeIfAbsent(state, s -> transformBlockState(s, totalRotation));
                            tileData = chunk.getTileData(x, y, z);
                        }

                        placements.add(new BlockPlacement(worldPos, transformedState, tileData));
                    }
                }
            }
        }

        sortPlacements(placements, order);
        return placements;
    }

    // Stable bucket sort by world Y.
    static void sortPlacements(List<BlockPlacement> placements, PlacementOrder order) {
        if (placements.isEmpty()) {
            return;
        }

        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (BlockPlacement placement : placements) {
            int y = placement.worldPos.getY();
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }

        @SuppressWarnings("unchecked")
        List<BlockPlacement>[] buckets = new List[maxY - minY + 1];
        for (BlockPlacement placement : placements) {
            int index = placement.worldPos.getY() - minY;
            List<BlockPlacement> bucket = buckets[index];
            if (bucket == null) {
                bucket = new ArrayList<>();
                buckets[index] = bucket;
            }
            bucket.add(placement);
        }

        List<BlockPlacement> merged = new ArrayList<>(placements.size());
        if (order == PlacementOrder.DESCENDING) {
            for (int i = buckets.length - 1; i >= 0; i--) {
                List<BlockPlacement> bucket = buckets[i];
                if (bucket != null) {
                    merged.addAll(bucket);
                }
            }
        } else {
            for (List<BlockPlacement> bucket : buckets) {
                if (bucket != null) {
                    merged.addAll(bucket);
                }
            }
        }

        // The list is rewritten in place so callers keep their own reference to the sorted result.
        placements.clear();
        placements.addAll(merged);
    }

    /**
     * Returns false when the old block cannot be cleared or the new one cannot be set; tile data
     * is applied only on success.
     */
    private static boolean placeBlock(ServerLevel level,
                                      HywStructureTemplate template,
                                      BlockPlacement placement) {
        BlockPos pos = placement.worldPos;
        BlockState desiredState = placement.state;
        BlockState currentState = level.getBlockState(pos);

        // An already matching block is not replaced, but its tile data is still reapplied, so
        // repair restores container or spawn point contents.
        if (currentState.equals(desiredState)) {
            applyTileData(level, pos, placement, template);
            return true;
        }

        if (!BlockCleanupUtil.clearTargetPosition(level, pos, currentState)) {
            return false;
        }

        if (!level.setBlock(pos, desiredState, PLACE_FLAGS)) {
            return false;
        }

        applyTileData(level, pos, placement, template);
        return true;
    }

    private static void applyTileData(ServerLevel level,
                                      BlockPos pos,
                                      BlockPlacement placement,
                                      HywStructureTemplate template) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null && placement.tileData != null) {
            // Tile data loads only for templates saved with block data, except spawn points, which
            // always receive their stored data.
            boolean allowTileLoad = (template != null && template.includesBlockData())
                || blockEntity instanceof SpawnPointBlockEntity;
            if (allowTileLoad) {
                // The prepared tag is loaded and then handed to the loot-table helper, keeping
                // both steps on the same copy.
                CompoundTag tagCopy = TemplateLootTableHelper.prepareTileDataForPlacement(placement.tileData);
                blockEntity.loadWithComponents(tagCopy, level.registryAccess());
                TemplateLootTableHelper.finishLootTableContainerPlacement(level, pos, blockEntity, tagCopy);
            }
        }

        // Spawn points are marked changed and synced even when no tile data was loaded, so clients
        // see their current state.
        if (blockEntity instanceof SpawnPointBlockEntity spawnPoint) {
            spawnPoint.setChanged();
            spawnPoint.sync();
        }
    }

    /**
     * One resolved placement: final world position, rotated state (air for dropped placeholders)
     * and tile data, which is null for placeholders and cells without data.
     */
    static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;

        private BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
        }
    }

    private static boolean canReplaceForConnectionLayer(BlockState state) {
        if (state.isAir()) {
            return true;
        }
        FluidState fluidState = state.getFluidState();
        if (!fluidState.isEmpty()) {
            return true;
        }
        if (state.canBeReplaced()) {
            return true;
        }
        return !state.blocksMotion();
    }

    // Rotates a template-local position in 90 degree steps, swapping the size's X and Z each step.
    private static BlockPos transformPosition(BlockPos pos, BlockPos size, int rotation) {
        BlockPos result = pos;
        BlockPos currentSize = size;
        for (int i = 0; i < rotation / 90; i++) {
            // Each step maps (x, z) to (z, sizeX - 1 - x), which keeps coordinates inside the
            // rotated bounds starting at zero.
            int newX = result.getZ();
            int newZ = currentSize.getX() - 1 - result.getX();
            result = new BlockPos(newX, result.getY(), newZ);
            int temp = currentSize.getX();
            currentSize = new BlockPos(currentSize.getZ(), currentSize.getY(), temp);
        }
        return result;
    }

    private static BlockState transformBlockState(BlockState state, int rotation) {
        // Each position step turns counterclockwise, so 90 maps to COUNTERCLOCKWISE_90 and 270 to
        // CLOCKWISE_90 to keep facings matching positions.
        Rotation blockRotation = switch (rotation) {
            case 90 -> Rotation.COUNTERCLOCKWISE_90;
            case 180 -> Rotation.CLOCKWISE_180;
            case 270 -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return state.rotate(blockRotation);
    }

    /**
     * Brings an angle into -180..180 so the nearest quarter turn is chosen, e.g. 350 becomes -10
     * and rounds to 0.
     */
    private static float normalizeAngle(float angle) {
        while (angle > 180) {
            angle -= 360;
        }
        while (angle < -180) {
            angle += 360;
        }
        return angle;
    }

    /**
     * Java's remainder keeps the sign, so -90 % 360 is -90, and adding 360 yields 270.
     */
    private static int normalizeRotation(int rotation) {
        rotation %= 360;
        if (rotation < 0) {
            rotation += 360;
        }
        return rotation;
    }
}
