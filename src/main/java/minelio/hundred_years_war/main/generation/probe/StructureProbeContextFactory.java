/*
 * Builds the ProbeContext for a candidate placement by turning a template's real blocks, meaning
 * non-air blocks that are not placeholders, into world positions to check for burial, water
 * surface and support. For each template and total rotation, entrance-relative offsets are
 * computed once by scanning every template chunk. They are cached in a weak map keyed by template
 * and then shifted by the placement's entrance on each call. warmTemplateProfile fills the cache
 * ahead of use and clearCache empties it; both take the same lock as lookups. Every context built
 * here uses the SEED_BASELINE terrain basis.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.PlaceholderBlock;
import minelio.hundred_years_war.main.generation.StructurePlacementHelper;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public final class StructureProbeContextFactory {

    /**
     * Outer keys are held weakly, so a template's cached profiles go away once the template is no
     * longer strongly referenced. The inner map is keyed by total rotation. Neither map is
     * thread-safe, so every access synchronizes on this map.
     */
    private static final Map<HywStructureTemplate, Map<Integer, RelativePlacementChecks>> RELATIVE_CHECK_CACHE =
        new WeakHashMap<>();

    private StructureProbeContextFactory() {
    }

    /**
     * Without metadata the context gets water-surface placement off and a burial range of 0.0 to
     * 1.0. Without a template it gets no custom attributes and empty check sets.
     */
    public static ProbeContext create(
        String templateId,
        ResourceKey<Level> dimension,
        SimulatedBuildingPlacement placement,
        SimulatedBuildingStates.PlacementSource placementSource,
        ProbeContext.ProbeKind probeKind,
        TemplateMetadata metadata,
        HywStructureTemplate template,
        Map<Long, TerrainSamplingService.TerrainMode> chunkModes
    ) {
        PlacementChecks checks = collectPlacementChecks(placement, template, metadata);
        // The template's connection layer depth takes priority over the metadata's. A depth of
        // zero or less becomes 10: a configured 0 gives a support depth of 10, while 3 stays 3.
        int configuredDepth = template != null
            ? template.getConnectionLayerDepth()
            : (metadata == null ? 0 : metadata.getConnectionLayerDepth());
        int supportMaxDepth = configuredDepth > 0
            ? configuredDepth
            : 10;
        return new ProbeContext(
            templateId,
            dimension,
            placement,
            placementSource,
            probeKind,
            true,
            metadata != null && metadata.isGenerateOnWaterSurface(),
            metadata == null ? 0.0D : metadata.getMinBurialRate(),
            metadata == null ? 1.0D : metadata.getMaxBurialRate(),
            supportMaxDepth,
            checks.burialPositions(),
            checks.waterSurfacePositions(),
            checks.supportPositions(),
            chunkModes,
            template == null ? Map.of() : template.getCustomAttributes(),
            ProbeContext.TerrainBasis.SEED_BASELINE
        );
    }

    /**
     * Returns EMPTY when the placement or template is missing, leaving the probe no positions to
     * test. Water-surface positions are filled only when the metadata enables water-surface
     * generation, even though the offsets are always cached.
     */
    private static PlacementChecks collectPlacementChecks(
        SimulatedBuildingPlacement placement,
        HywStructureTemplate template,
        TemplateMetadata metadata
    ) {
        if (placement == null || template == null) {
            return PlacementChecks.EMPTY;
        }

        // The cache key is the value returned by computeTotalRotation, the same one
        // warmTemplateProfile uses, so a warmed profile is reused here.
        int totalRotation = StructurePlacementHelper.computeTotalRotation(template, placement.rotation());
        RelativePlacementChecks relativeChecks = getRelativePlacementChecks(template, totalRotation);
        boolean checkWater = metadata != null && metadata.isGenerateOnWaterSurface();
        BlockPos entrancePos = placement.entrancePos();
        // Insertion-ordered sets keep the cached order, so the support positions stay sorted by
        // ascending Y after the shift.
        LinkedHashSet<BlockPos> burialPositions = new LinkedHashSet<>(relativeChecks.burialOffsets().size());
        LinkedHashSet<BlockPos> waterSurfacePositions = new LinkedHashSet<>(relativeChecks.waterSurfaceOffsets().size());
        LinkedHashSet<BlockPos> supportPositions = new LinkedHashSet<>(relativeChecks.supportOffsets().size());

        for (BlockPos relativePos : relativeChecks.burialOffsets()) {
            // Each offset is added to the entrance. For example, entrance (100,64,200) with offset
            // (2,-1,0) gives (102,63,200).
            burialPositions.add(entrancePos.offset(relativePos));
        }
        if (checkWater) {
            for (BlockPos relativePos : relativeChecks.waterSurfaceOffsets()) {
                waterSurfacePositions.add(entrancePos.offset(relativePos));
            }
        }
        for (BlockPos relativePos : relativeChecks.supportOffsets()) {
            supportPositions.add(entrancePos.offset(relativePos));
        }
        return new PlacementChecks(burialPositions, waterSurfacePositions, supportPositions);
    }

    private static RelativePlacementChecks getRelativePlacementChecks(HywStructureTemplate template, int totalRotation) {
        // Lookup and computation happen under one lock, so two threads never compute the same
        // rotation twice; the full template scan also runs while the lock is held.
        synchronized (RELATIVE_CHECK_CACHE) {
            Map<Integer, RelativePlacementChecks> byRotation =
                RELATIVE_CHECK_CACHE.computeIfAbsent(template, ignored -> new LinkedHashMap<>());
            RelativePlacementChecks cached = byRotation.get(totalRotation);
            if (cached != null) {
                return cached;
            }
            RelativePlacementChecks computed = collectRelativePlacementChecks(template, totalRotation);
            byRotation.put(totalRotation, computed);
            return computed;
        }
    }

    /**
     * Precomputes the profile for one rotation so a later create call hits the cache; a null
     * template does nothing.
     */
    public static void warmTemplateProfile(HywStructureTemplate template, int placementRotation) {
        if (template == null) {
            return;
        }
        int totalRotation = StructurePlacementHelper.computeTotalRotation(template, placementRotation);
        getRelativePlacementChecks(template, totalRotation);
    }

    private static RelativePlacementChecks collectRelativePlacementChecks(
        HywStructureTemplate template,
        int totalRotation
    ) {
        BlockPos size = template.getSize();
        BlockPos entrance = template.getEntrance() == null ? BlockPos.ZERO : template.getEntrance();
        // The entrance is rotated the same way as each block, so subtracting it leaves offsets
        // relative to the entrance after rotation.
        BlockPos transformedEntrance = StructurePlacementHelper.rotatePosition(entrance, size, totalRotation);
        // The foundation is the entrance's own layer (relative Y 0) when that layer has real
        // blocks, otherwise the layer above it (relative Y 1). Rotation never changes Y, so the
        // unrotated entrance Y is valid here.
        int foundationRelativeY = hasRealBlocksAtLayer(template, entrance.getY()) ? 0 : 1;

        LinkedHashSet<BlockPos> burialOffsets = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> waterSurfaceOffsets = new LinkedHashSet<>();
        LinkedHashMap<Long, BlockPos> supportOffsetsByXZ = new LinkedHashMap<>();

        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry
            : template.getChunks().entrySet()) {
            HywStructureTemplate.ChunkPos chunkPos = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            if (chunk == null || chunk.isEmpty()) {
                continue;
            }

            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = chunk.getBlock(x, y, z);
                        // Null, air and placeholder blocks contribute no checks at all.
                        if (state == null || state.isAir() || state.getBlock() instanceof PlaceholderBlock) {
                            continue;
                        }

                        // Converts chunk-local indices to template coordinates; chunk y=1 with
                        // local y=4 gives source Y 20.
                        int sourceX = chunkPos.x * 16 + x;
                        int sourceY = chunkPos.y * 16 + y;
                        int sourceZ = chunkPos.z * 16 + z;
                        long transformed = rotateCoordinatesPacked(sourceX, sourceY, sourceZ, size, totalRotation);
                        int relativeX = BlockPos.getX(transformed) - transformedEntrance.getX();
                        int relativeY = BlockPos.getY(transformed) - transformedEntrance.getY();
                        int relativeZ = BlockPos.getZ(transformed) - transformedEntrance.getZ();
                        BlockPos entranceRelativePos = new BlockPos(relativeX, relativeY, relativeZ);
                        // Every real block becomes a burial offset; the set drops duplicates.
                        burialOffsets.add(entranceRelativePos);

                        // Blocks on the foundation layer are flattened to Y 0 as water-surface
                        // offsets, one per XZ column.
                        if (relativeY == foundationRelativeY) {
                            waterSurfaceOffsets.add(new BlockPos(relativeX, 0, relativeZ));
                        }
                        // For each XZ column this keeps only the lowest block at or below the
                        // foundation. With foundation 0 and blocks at -2 and 0 in one column, -2
                        // is kept. The key packs X and Z with Y fixed at 0.
                        if (relativeY <= foundationRelativeY) {
                            long xzKey = BlockPos.asLong(relativeX, 0, relativeZ);
                            BlockPos previous = supportOffsetsByXZ.get(xzKey);
                            if (previous == null || relativeY < previous.getY()) {
                                supportOffsetsByXZ.put(xzKey, entranceRelativePos);
                            }
                        }
                    }
                }
            }
        }

        // The sort is by ascending Y and is stable, so columns with equal Y keep their scan order.
        ArrayList<BlockPos> sortedSupportOffsets = new ArrayList<>(supportOffsetsByXZ.values());
        sortedSupportOffsets.sort(Comparator.comparingInt(Vec3i::getY));
        // The lists are unmodifiable because one cached instance is shared by every later call for
        // this template and rotation.
        return new RelativePlacementChecks(
            Collections.unmodifiableList(new ArrayList<>(burialOffsets)),
            Collections.unmodifiableList(new ArrayList<>(waterSurfaceOffsets)),
            Collections.unmodifiableList(sortedSupportOffsets)
        );
    }

    /**
     * Scans only chunks whose 16-block vertical band contains sourceY. Source Y 20 becomes local Y
     * 4 in chunk y=1, while chunk y=0 (local 20) is skipped. Returns at the first real block
     * found.
     */
    private static boolean hasRealBlocksAtLayer(HywStructureTemplate template, int sourceY) {
        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry
            : template.getChunks().entrySet()) {
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            if (chunk == null || chunk.isEmpty()) {
                continue;
            }

            int chunkBaseY = entry.getKey().y * 16;
            int localY = sourceY - chunkBaseY;
            if (localY < 0 || localY >= 16) {
                continue;
            }

            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    BlockState state = chunk.getBlock(x, localY, z);
                    if (state != null && !state.isAir() && !(state.getBlock() instanceof PlaceholderBlock)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * X and Z are swapped and mirrored using the unrotated size. At 90 with size X of 5, (1,y,3)
     * becomes (3,y,3). Y is kept, and any normalized value other than 90, 180 or 270 leaves the
     * coordinates unchanged.
     */
    private static long rotateCoordinatesPacked(int x, int y, int z, BlockPos size, int rotation) {
        return switch (StructurePlacementHelper.normalizeRotation(rotation)) {
            case 90 -> BlockPos.asLong(z, y, size.getX() - 1 - x);
            case 180 -> BlockPos.asLong(size.getX() - 1 - x, y, size.getZ() - 1 - z);
            case 270 -> BlockPos.asLong(size.getZ() - 1 - z, y, x);
            default -> BlockPos.asLong(x, y, z);
        };
    }

    /**
     * Drops every cached profile; the next lookup rescans the template.
     */
    public static void clearCache() {
        synchronized (RELATIVE_CHECK_CACHE) {
            RELATIVE_CHECK_CACHE.clear();
        }
    }

    /**
     * Absolute world positions for one placement; EMPTY is shared for placements that have no
     * template or placement.
     */
    private record PlacementChecks(
        Set<BlockPos> burialPositions,
        Set<BlockPos> waterSurfacePositions,
        Set<BlockPos> supportPositions
    ) {
        private static final PlacementChecks EMPTY = new PlacementChecks(Set.of(), Set.of(), Set.of());
    }

    /**
     * Entrance-relative offsets for one template and rotation, cached and reused for every
     * placement.
     */
    private record RelativePlacementChecks(
        List<BlockPos> burialOffsets,
        List<BlockPos> waterSurfaceOffsets,
        List<BlockPos> supportOffsets
    ) {
    }
}
