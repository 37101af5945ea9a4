/*
 * Turns a saved structure template into world-space block placements, anchored so that the
 * template's rotated entrance lands exactly on the requested position. There are two preparation
 * routes. preparePlacementsAsync counts blocks in a first pass, then fills packed per-section
 * arrays in a second. preparePlacements builds a flat list of BlockPlacement objects and then runs
 * the follow-up preparation steps. Both routes pick the foundation layer, record the inclusive
 * world bounds, and turn placeholder blocks into air unless preserveAllPlaceholders is set; when a
 * terrain transition radius is configured, they also build a 2D footprint of foundation columns
 * and fill its enclosed holes. Each route resets the per-run state it owns at the start, so
 * calling it again replaces the earlier results, and each ends by rebuilding the pending entity
 * list.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlocks;

public class BuildingTask {

    /**
     * World position where the template's entrance, after rotation, is placed; every block offset
     * is derived from it.
     */
    private final BlockPos position;
    /**
     * Base rotation in degrees; preparePlacements adds the yaw-derived rotation to it and
     * normalizes the sum.
     */
    private final int rotation;
    private final float currentPlayerYaw;

    /**
     * When true, placeholder blocks are placed as their rotated states; when false, they become
     * air and are flagged as placeholder clears.
     */
    private final boolean preserveAllPlaceholders;
    private final TemplatePlacementRules placementRules;
    private HywStructureTemplate template;

    /**
     * Filled by preparePlacements; preparePlacementsAsync leaves it as an empty list and stores
     * its result in preparedPlacementData instead.
     */
    private List<BlockPlacement> pendingPlacements;
    private PreparedPlacementData preparedPlacementData;
    /**
     * Starts at -1; preparePlacementsAsync overwrites it with the number of non-air template
     * blocks it prepared.
     */
    private int retainedPlacementCount = -1;

    private List<HywStructureTemplate.EntityData> pendingEntities = Collections.emptyList();

    /**
     * Progress index into pendingEntities; preparePendingEntities keeps it within 0..size when the
     * list is rebuilt.
     */
    private int currentEntityIndex = 0;

    /**
     * Columns packed as BlockPos longs with Y forced to 0, so one entry stands for a whole X/Z
     * column; filled only when the transition radius is positive.
     */
    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();

    /**
     * Packed world positions of placeholders being replaced with air; only preparePlacements adds
     * to it, while the async route records clears in each section's BitSet.
     */
    private LongOpenHashSet placeholderClearPositions = new LongOpenHashSet();

    /**
     * World Y of the foundation layer: the entrance Y when that template layer holds
     * non-placeholder blocks, otherwise one block higher.
     */
    private int connectionLayerBaseY;

    /**
     * Inclusive bounds of all prepared positions, placeholders included; both stay null when the
     * template has no non-air blocks.
     */
    private BlockPos minPos = null;
    private BlockPos maxPos = null;

    /**
     * One block write: target position, the state to place (air for cleared placeholders),
     * optional tile data and two flags.
     */
    private static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;
        final boolean isConnectionLayer;
        final boolean isPlaceholderClear;

        /**
         * The shorter constructors default the missing flags to false.
         */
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
     * Packed placements for one destination 16x16x16 section; the arrays are parallel, so the same
     * index in each describes one block.
     */
    private static final class PreparedPlacementSection {
        final long sectionKey;
        /**
         * Each entry packs the in-section coordinates as x<<8 | z<<4 | y, four bits each, so the
         * largest value, 4095, fits in a short.
         */
        final short[] relativePositions;
        final BlockState[] states;
        /**
         * Null when no block bound for this section carries tile data, which saves an array per
         * section.
         */
        final CompoundTag[] tileData;
        final BitSet placeholderClears;
        /**
         * Next free slot while preparePlacementsAsync fills the arrays; when filling ends it
         * equals size() because the first pass sized the arrays exactly.
         */
        int writeIndex;

        PreparedPlacementSection(long sectionKey, int size, boolean hasTileData) {
            this.sectionKey = sectionKey;
            this.relativePositions = new short[size];
            this.states = new BlockState[size];
            this.tileData = hasTileData ? new CompoundTag[size] : null;
            this.placeholderClears = new BitSet(size);
        }

        int size() {
            return relativePositions.length;
        }
    }

    private static final class PreparedPlacementData {
        final List<PreparedPlacementSection> sections;
        /**
         * Sum of all section sizes, so isEmpty() means no block at all will be placed.
         */
        final int totalPlacements;

        PreparedPlacementData(List<PreparedPlacementSection> sections, int totalPlacements) {
            this.sections = sections;
            this.totalPlacements = totalPlacements;
        }

        boolean isEmpty() {
            return totalPlacements == 0;
        }
    }

    /**
     * Two passes are needed so that each section's arrays can be allocated at their exact size
     * before any block is written, and so that the foundation Y is known before footprint columns
     * are chosen.
     */
    private void preparePlacementsAsync() {
        // With no template, all earlier state is left untouched.
        if (template == null) return;

        pendingPlacements = Collections.emptyList();
        terrainTransitionFootprintColumns = new LongOpenHashSet();
        placeholderClearPositions = new LongOpenHashSet();
        minPos = null;
        maxPos = null;

        int totalRotation = resolveTotalRotation();
        BlockPos entrance = template.getEntrance() == null ? BlockPos.ZERO : template.getEntrance();
        long transformedEntrance = transformCoordinatesPacked(entrance.getX(), entrance.getY(), entrance.getZ(), template.getSize(), totalRotation);
        // The offset moves the transformed entrance onto position: a transformed entrance of
        // (2,1,0) and a position of (100,64,200) give an offset of (98,63,200).
        int offsetX = position.getX() - BlockPos.getX(transformedEntrance);
        int offsetY = position.getY() - BlockPos.getY(transformedEntrance);
        int offsetZ = position.getZ() - BlockPos.getZ(transformedEntrance);
        // The footprint is only collected when rules exist and ask for a positive transition
        // radius.
        boolean buildTransitionFootprint = placementRules != null && placementRules.getTerrainTransitionRadius() > 0;

        // First pass: count placements per destination section and measure bounds
        Long2IntOpenHashMap sectionSizes = new Long2IntOpenHashMap();
        Long2IntOpenHashMap tileCounts = new Long2IntOpenHashMap();
        int totalPlacements = 0;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        boolean hasBlocksAtEntranceLayer = false;

        for (var entry : template.getChunks().entrySet()) {
            HywStructureTemplate.ChunkPos sourceSection = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            // Local indices are laid out as y<<8 | z<<4 | x; for example, index 291 (0x123) gives
            // x=3, z=2, y=1, and in source section (1,0,2) that is source X 19.
            for (int localIndex = 0; localIndex < 4096; localIndex++) {
                BlockState state = chunk.getBlock(localIndex);
                if (state == null || state.isAir()) continue;
                int sourceX = (sourceSection.x << 4) + (localIndex & 0xF);
                int sourceY = (sourceSection.y << 4) + ((localIndex >>> 8) & 0xF);
                int sourceZ = (sourceSection.z << 4) + ((localIndex >>> 4) & 0xF);
                // Only real blocks count here; a layer made only of placeholders does not make the
                // entrance layer the foundation.
                if (sourceY == entrance.getY() && !state.is(ModBlocks.PLACEHOLDER_BLOCK.get())) {
                    hasBlocksAtEntranceLayer = true;
                }
                long transformed = transformCoordinatesPacked(sourceX, sourceY, sourceZ, template.getSize(), totalRotation);
                int worldX = offsetX + BlockPos.getX(transformed);
                int worldY = offsetY + BlockPos.getY(transformed);
                int worldZ = offsetZ + BlockPos.getZ(transformed);
                // The arithmetic shift floors negative coordinates, so world X -1 falls in section
                // -1 and the later &0xF gives local 15, as the two steps require.
                long destinationSection = SectionPos.asLong(worldX >> 4, worldY >> 4, worldZ >> 4);
                sectionSizes.addTo(destinationSection, 1);
                if (chunk.getTileData(localIndex) != null) {
                    tileCounts.addTo(destinationSection, 1);
                }
                totalPlacements++;
                minX = Math.min(minX, worldX);
                minY = Math.min(minY, worldY);
                minZ = Math.min(minZ, worldZ);
                maxX = Math.max(maxX, worldX);
                maxY = Math.max(maxY, worldY);
                maxZ = Math.max(maxZ, worldZ);
            }
        }

        // With an entrance at Y 2 and only placeholders on that layer, the foundation source Y is
        // 3 and connectionLayerBaseY becomes position Y + 1.
        int foundationSourceY = hasBlocksAtEntranceLayer ? entrance.getY() : entrance.getY() + 1;
        connectionLayerBaseY = position.getY() + foundationSourceY - entrance.getY();

        List<Long> sectionKeys = new ArrayList<>(sectionSizes.size());
        for (long sectionKey : sectionSizes.keySet()) {
            sectionKeys.add(sectionKey);
        }
        // Sections are listed by ascending section Y, then X, then Z, so the lowest sections come
        // first in the prepared data.
        sectionKeys.sort(
                Comparator.comparingInt((Long key) -> SectionPos.y(key))
                        .thenComparingInt(SectionPos::x)
                        .thenComparingInt(SectionPos::z));
        Long2ObjectOpenHashMap<PreparedPlacementSection> sectionsByKey = new Long2ObjectOpenHashMap<>(sectionKeys.size());
        List<PreparedPlacementSection> sections = new ArrayList<>(sectionKeys.size());
        for (long sectionKey : sectionKeys) {
            // Long2IntOpenHashMap returns 0 for absent keys, so sections without tile data get no
            // tile array.
            PreparedPlacementSection section = new PreparedPlacementSection(sectionKey, sectionSizes.get(sectionKey), tileCounts.get(sectionKey) > 0);
            sectionsByKey.put(sectionKey, section);
            sections.add(section);
        }

        // Second pass: fill the preallocated sections
        IdentityHashMap<BlockState, BlockState> rotationCache = new IdentityHashMap<>();
        for (var entry : template.getChunks().entrySet()) {
            HywStructureTemplate.ChunkPos sourceSection = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            for (int localIndex = 0; localIndex < 4096; localIndex++) {
                BlockState sourceState = chunk.getBlock(localIndex);
                if (sourceState == null || sourceState.isAir()) continue;

                int sourceX = (sourceSection.x << 4) + (localIndex & 0xF);
                int sourceY = (sourceSection.y << 4) + ((localIndex >>> 8) & 0xF);
                int sourceZ = (sourceSection.z << 4) + ((localIndex >>> 4) & 0xF);
                long transformed = transformCoordinatesPacked(sourceX, sourceY, sourceZ, template.getSize(), totalRotation);
                int worldX = offsetX + BlockPos.getX(transformed);
                int worldY = offsetY + BlockPos.getY(transformed);
                int worldZ = offsetZ + BlockPos.getZ(transformed);
                long destinationSectionKey = SectionPos.asLong(worldX >> 4, worldY >> 4, worldZ >> 4);
                // The lookup always finds a section because this pass visits the same non-air
                // blocks with the same transform as the counting pass.
                PreparedPlacementSection destination = sectionsByKey.get(destinationSectionKey);
                int index = destination.writeIndex++;
                // For example, world (35,70,-1) packs as (3<<8)|(15<<4)|6 = 1014.
                destination.relativePositions[index] = (short) (((worldX & 0xF) << 8) | ((worldZ & 0xF) << 4) | (worldY & 0xF));

                boolean placeholder = sourceState.is(ModBlocks.PLACEHOLDER_BLOCK.get());
                // Needs foundationSourceY, which exists only after the first pass; this is why the
                // footprint is built here and not in the counting loop.
                if (buildTransitionFootprint && sourceY == foundationSourceY && !placeholder) {
                    terrainTransitionFootprintColumns.add(BlockPos.asLong(worldX, 0, worldZ));
                }
                // A cleared placeholder keeps its slot as air, and its bit marks it; any tile data
                // is dropped, although the tile count may still have allocated the array.
                boolean placeholderClear = placeholder && !preserveAllPlaceholders;
                if (placeholderClear) {
                    destination.states[index] = Blocks.AIR.defaultBlockState();
                    destination.placeholderClears.set(index);
                } else {
                    destination.states[index] = rotationCache.computeIfAbsent(sourceState, originalState -> transformBlockState(originalState, totalRotation));
                    if (destination.tileData != null) {
                        destination.tileData[index] = chunk.getTileData(localIndex);
                    }
                }
            }
        }

        // Hole filling runs after every foundation column has been added, so that enclosed
        // interiors can be detected.
        if (buildTransitionFootprint) {
            fillClosedTransitionFootprintHoles(terrainTransitionFootprintColumns);
        }
        preparedPlacementData = new PreparedPlacementData(sections, totalPlacements);
        retainedPlacementCount = totalPlacements;
        // Bounds are only set when something was prepared; an empty template leaves them null.
        if (totalPlacements > 0) {
            minPos = new BlockPos(minX, minY, minZ);
            maxPos = new BlockPos(maxX, maxY, maxZ);
        }
        // Entities are rebuilt last; this keeps the clamp on currentEntityIndex and reflects the
        // current template.
        preparePendingEntities();
        calculateRequiredChunksFromPreparedData();
    }

    /**
     * Builds one BlockPlacement per non-air template block, in the order returned by
     * getOrderedTemplateChunks, then sorts them and runs the remaining preparation steps.
     */
    private void preparePlacements(ServerLevel level) {
        if (template == null) return;

        pendingPlacements = new ArrayList<>();
        terrainTransitionFootprintColumns = new LongOpenHashSet();
        placeholderClearPositions = new LongOpenHashSet();
        minPos = null;
        maxPos = null;

        // The rotation comes from the yaw difference rounded to the nearest quarter turn; for
        // example, a normalized difference of 130 degrees gives Math.round(1.44) = 1, which is 90
        // degrees.
        float savedYaw = template.getPlayerYaw();
        float relativeYaw = savedYaw - currentPlayerYaw;
        relativeYaw = normalizeAngle(relativeYaw);
        int relativeRotation = Math.round(relativeYaw / 90.0f) * 90;
        relativeRotation = normalizeRotation(relativeRotation);

        // The configured rotation and the yaw-derived rotation are combined, then normalized once.
        int totalRotation = normalizeRotation(rotation + relativeRotation);

        BlockPos entrance = template.getEntrance();
        if (entrance == null) {
            entrance = BlockPos.ZERO;
        }

        BlockPos transformedEntrance = transformPosition(entrance, template.getSize(), totalRotation);

        // Subtracting places the transformed entrance exactly on position, so that point acts as
        // the anchor.
        BlockPos offset = position.subtract(transformedEntrance);

        boolean buildTransitionFootprint = placementRules != null && placementRules.getTerrainTransitionRadius() > 0;
        int entranceSourceY = entrance.getY();
        boolean hasBlocksAtEntranceLayer = false;
        // The foundation layer is only known after the loop ends, so columns for both candidate
        // layers are gathered and one set is kept afterwards.
        LongOpenHashSet entranceLayerFootprint = new LongOpenHashSet();
        LongOpenHashSet aboveEntranceLayerFootprint = new LongOpenHashSet();

        Map<BlockState, BlockState> rotationCache = new HashMap<>();

        List<Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk>> orderedChunks = getOrderedTemplateChunks();

        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : orderedChunks) {
            HywStructureTemplate.ChunkPos chunkPos = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();

            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = chunk.getBlock(x, y, z);
                        if (state == null || state.isAir()) continue;

                        BlockPos relativePos = new BlockPos(
                            chunkPos.x * 16 + x,
                            chunkPos.y * 16 + y,
                            chunkPos.z * 16 + z
                        );

                        BlockPos transformedPos = transformPosition(relativePos, template.getSize(), totalRotation);
                        BlockPos worldPos = offset.offset(transformedPos);

                        boolean isPlaceholder = state.is(ModBlocks.PLACEHOLDER_BLOCK.get());
                        // The else-if means a block at the entrance layer never also counts toward
                        // the layer above.
                        if (!isPlaceholder && relativePos.getY() == entranceSourceY) {
                            hasBlocksAtEntranceLayer = true;
                            if (buildTransitionFootprint) {
                                entranceLayerFootprint.add(BlockPos.asLong(worldPos.getX(), 0, worldPos.getZ()));
                            }
                        } else if (buildTransitionFootprint && !isPlaceholder && relativePos.getY() == entranceSourceY + 1) {
                            aboveEntranceLayerFootprint.add(BlockPos.asLong(worldPos.getX(), 0, worldPos.getZ()));
                        }

                        BlockState transformedState;
                        CompoundTag tileData = null;

                        // Cleared placeholders are still queued, as air writes, so the placeholder
                        // block is removed from the world.
                        boolean removePlaceholder = isPlaceholder && !preserveAllPlaceholders;
                        if (removePlaceholder) {
                            transformedState = Blocks.AIR.defaultBlockState();
                            placeholderClearPositions.add(worldPos.asLong());
                        } else {
                            transformedState = rotationCache.computeIfAbsent(
                                state,
                                blockState -> transformBlockState(blockState, totalRotation)
                            );
                            // Tile data is attached only to real blocks, never to cleared
                            // placeholders.
                            tileData = chunk.getTileData(x, y, z);
                        }

                        pendingPlacements.add(new BlockPlacement(worldPos, transformedState, tileData, false, removePlaceholder));

                        // The first block seeds both corners; after that, each axis is widened
                        // independently.
                        if (minPos == null) {
                            minPos = worldPos;
                            maxPos = worldPos;
                        } else {
                            minPos = new BlockPos(
                                Math.min(minPos.getX(), worldPos.getX()),
                                Math.min(minPos.getY(), worldPos.getY()),
                                Math.min(minPos.getZ(), worldPos.getZ())
                            );
                            maxPos = new BlockPos(
                                Math.max(maxPos.getX(), worldPos.getX()),
                                Math.max(maxPos.getY(), worldPos.getY()),
                                Math.max(maxPos.getZ(), worldPos.getZ())
                            );
                        }
                    }
                }
            }
        }

        // Same foundation rule as the async route: the entrance layer if it holds real blocks,
        // otherwise the layer above it.
        int foundationSourceY = hasBlocksAtEntranceLayer ? entranceSourceY : entranceSourceY + 1;
        connectionLayerBaseY = position.getY() + foundationSourceY - entranceSourceY;

        if (buildTransitionFootprint) {
            // The footprint set chosen here replaces the reset empty set and matches the chosen
            // foundation layer.
            terrainTransitionFootprintColumns = hasBlocksAtEntranceLayer
                ? entranceLayerFootprint
                : aboveEntranceLayerFootprint;
            fillClosedTransitionFootprintHoles(terrainTransitionFootprintColumns);
        }

        // The bounds, the footprint and connectionLayerBaseY are all set before the follow-up
        // steps run.
        sortPendingPlacements();

        preparePendingEntities();

        prepareBurialValidationState();

        prepareWaterSurfaceValidationState();

        initializeConnectionLayerState();

        calculateRequiredChunks();
    }

    // Adds every column enclosed by the footprint (not reachable from its bounding-box border) to the footprint
    private static void fillClosedTransitionFootprintHoles(LongOpenHashSet footprint) {
        // Fewer than 4 columns cannot enclose a cell under 4-neighbour flooding; the smallest
        // enclosing shape is a plus sign around one empty cell.
        if (footprint == null || footprint.size() < 4) return;

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        LongIterator iterator = footprint.iterator();
        while (iterator.hasNext()) {
            long key = iterator.nextLong();
            int x = BlockPos.getX(key);
            int z = BlockPos.getZ(key);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }

        // Long arithmetic keeps the width and depth from overflowing when the columns are far
        // apart.
        long widthLong = (long) maxX - minX + 1L;
        long depthLong = (long) maxZ - minZ + 1L;
        long cellCountLong = widthLong * depthLong;
        // A box narrower than 3 has no interior cells, and a box already fully occupied has
        // nothing to fill.
        if (widthLong < 3L || depthLong < 3L || cellCountLong <= footprint.size()) return;
        // BitSet indices are ints, so larger grids are skipped with a warning and the footprint is
        // left as it was.
        if (cellCountLong > Integer.MAX_VALUE) {
            logWarn("Terrain transition footprint is too large to fill closed holes: width={}, depth={}", widthLong, depthLong);
            return;
        }

        int width = (int) widthLong;
        int depth = (int) depthLong;
        int cellCount = (int) cellCountLong;
        BitSet occupied = new BitSet(cellCount);
        iterator = footprint.iterator();
        while (iterator.hasNext()) {
            long key = iterator.nextLong();
            int localX = BlockPos.getX(key) - minX;
            int localZ = BlockPos.getZ(key) - minZ;
            // Grid cells are indexed row-major: localZ * width + localX.
            occupied.set(localZ * width + localX);
        }

        BitSet exterior = new BitSet(cellCount);
        IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
        // Seeds the flood from every border cell of the box: the full top and bottom rows first,
        // then the left and right cells of the middle rows, so corners are not visited twice.
        for (int x = 0; x < width; x++) {
            enqueueExteriorFootprintCell(x, occupied, exterior, queue);
            enqueueExteriorFootprintCell((depth - 1) * width + x, occupied, exterior, queue);
        }
        for (int z = 1; z < depth - 1; z++) {
            enqueueExteriorFootprintCell(z * width, occupied, exterior, queue);
            enqueueExteriorFootprintCell(z * width + width - 1, occupied, exterior, queue);
        }

        // Breadth-first flood through 4-neighbours; the localX checks keep index ±1 from wrapping
        // into the next row.
        while (!queue.isEmpty()) {
            int index = queue.dequeueInt();
            int localX = index % width;
            if (localX > 0) enqueueExteriorFootprintCell(index - 1, occupied, exterior, queue);
            if (localX + 1 < width) enqueueExteriorFootprintCell(index + 1, occupied, exterior, queue);
            if (index >= width) enqueueExteriorFootprintCell(index - width, occupied, exterior, queue);
            if (index + width < cellCount) enqueueExteriorFootprintCell(index + width, occupied, exterior, queue);
        }

        // Any cell neither occupied nor reached from the border is enclosed; for example, a ring
        // of 8 columns around a 3x3 box adds its centre column (minX+1, minZ+1).
        for (int index = 0; index < cellCount; index++) {
            if (occupied.get(index) || exterior.get(index)) continue;
            int worldX = minX + index % width;
            int worldZ = minZ + index / width;
            footprint.add(BlockPos.asLong(worldX, 0, worldZ));
        }
    }

    /**
     * Marks a cell before queuing it, so each cell is queued at most once, and occupied cells act
     * as walls.
     */
    private static void enqueueExteriorFootprintCell(int index, BitSet occupied, BitSet exterior, IntArrayFIFOQueue queue) {
        if (occupied.get(index) || exterior.get(index)) return;
        exterior.set(index);
        queue.enqueue(index);
    }

    /**
     * Produces a list of the template's non-null entity entries, or an empty list when there are
     * none.
     */
    private void preparePendingEntities() {
        if (template == null || !template.hasEntityData()) {
            pendingEntities = Collections.emptyList();
            currentEntityIndex = 0;
            return;
        }

        List<HywStructureTemplate.EntityData> templateEntities = template.getEntities();
        if (templateEntities == null || templateEntities.isEmpty()) {
            pendingEntities = Collections.emptyList();
            currentEntityIndex = 0;
            return;
        }

        // A fresh list is copied so that null entries are dropped without changing the template's
        // own list.
        List<HywStructureTemplate.EntityData> entities = new ArrayList<>(templateEntities.size());
        for (HywStructureTemplate.EntityData entityData : templateEntities) {
            if (entityData != null) entities.add(entityData);
        }
        pendingEntities = entities;
        // Keeps earlier progress when the list is rebuilt, but limits it to the new size; a value
        // equal to the size points past the last entry.
        currentEntityIndex = Mth.clamp(currentEntityIndex, 0, pendingEntities.size());
    }

}
