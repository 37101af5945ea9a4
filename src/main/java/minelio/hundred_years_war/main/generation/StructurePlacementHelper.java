/*
 * Shared rotation and bounds math for placing a template by its entrance. The total rotation adds
 * the drawn rotation to the template's saved player yaw snapped to a quarter turn, exactly as
 * BuildTemplateService does with a current yaw of 0. rotatePosition is the closed form of the
 * quarter-turn steps BuildTemplateService.transformPosition applies, (x, z) -> (z, sizeX - 1 - x)
 * per turn, so bounds computed here match the blocks a build places. Bounds are inclusive; chunk
 * coverage lists every chunk column the bounds or the occupied footprint touch, and
 * expandChunkCoverage widens a list by a padding given in blocks, rounded up to whole chunks.
 */
package minelio.hundred_years_war.main.generation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateHorizontalOccupancy;
import minelio.hundred_years_war.main.template.TemplateMetadata;

/** Static placement math. */
public final class StructurePlacementHelper {
    private StructurePlacementHelper() {
    }

    /** Inclusive world bounds of a placed template. */
    public record PlacementBounds(BlockPos minPos, BlockPos maxPos) {
        public int minChunkX() { return Math.min(minPos.getX(), maxPos.getX()) >> 4; }
        public int maxChunkX() { return Math.max(minPos.getX(), maxPos.getX()) >> 4; }
        public int minChunkZ() { return Math.min(minPos.getZ(), maxPos.getZ()) >> 4; }
        public int maxChunkZ() { return Math.max(minPos.getZ(), maxPos.getZ()) >> 4; }
    }

    /** Brings an angle into [-180, 180]. */
    public static float normalizeAngle(float angle) {
        while (angle > 180.0F) angle -= 360.0F;
        while (angle < -180.0F) angle += 360.0F;
        return angle;
    }

    /** Brings a rotation into [0, 360). */
    public static int normalizeRotation(int rotation) {
        rotation %= 360;
        if (rotation < 0) rotation += 360;
        return rotation;
    }

    /** Drawn rotation plus the saved yaw snapped to the nearest quarter turn. */
    public static int computeTotalRotation(float savedYaw, int rotation) {
        int yawRotation = normalizeRotation(Math.round(normalizeAngle(savedYaw) / 90.0F) * 90);
        return normalizeRotation(rotation + yawRotation);
    }

    public static int computeTotalRotation(HywStructureTemplate template, int rotation) {
        return computeTotalRotation(template == null ? 0.0F : template.getPlayerYaw(), rotation);
    }

    public static int computeTotalRotation(TemplateMetadata metadata, int rotation) {
        return computeTotalRotation(metadata == null ? 0.0F : metadata.getPlayerYaw(), rotation);
    }

    /**
     * Rotates a template-relative position by whole quarter turns inside a template of the given
     * unrotated size; Y never changes.
     */
    public static BlockPos rotatePosition(BlockPos pos, BlockPos size, int rotation) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        return switch (normalizeRotation(rotation) / 90) {
            case 1 -> new BlockPos(z, y, size.getX() - 1 - x);
            case 2 -> new BlockPos(size.getX() - 1 - x, y, size.getZ() - 1 - z);
            case 3 -> new BlockPos(size.getZ() - 1 - z, y, x);
            default -> pos;
        };
    }

    public static PlacementBounds computePlacementBounds(BlockPos entrancePos, int rotation, HywStructureTemplate template) {
        if (template == null) return null;
        return computePlacementBounds(entrancePos, computeTotalRotation(template, rotation),
                template.getSize(), template.getEntrance());
    }

    public static PlacementBounds computePlacementBounds(BlockPos entrancePos, int rotation, TemplateMetadata metadata) {
        if (metadata == null) return null;
        return computePlacementBounds(entrancePos, computeTotalRotation(metadata, rotation),
                metadata.getSize(), metadata.getEntrance());
    }

    /** Returns null without an entrance position or a template size. */
    private static PlacementBounds computePlacementBounds(BlockPos entrancePos, int totalRotation,
                                                         BlockPos size, BlockPos entrance) {
        if (entrancePos == null || size == null) return null;
        BlockPos rotatedEntrance = rotatePosition(entrance == null ? BlockPos.ZERO : entrance, size, totalRotation);
        boolean swapped = totalRotation % 180 != 0;
        int sizeX = swapped ? size.getZ() : size.getX();
        int sizeZ = swapped ? size.getX() : size.getZ();
        BlockPos min = entrancePos.subtract(rotatedEntrance);
        BlockPos max = min.offset(sizeX - 1, size.getY() - 1, sizeZ - 1);
        return new PlacementBounds(min, max);
    }

    public static List<ChunkPos> computeBoundingChunkCoverage(int entranceX, int entranceZ, int rotation,
                                                              HywStructureTemplate template) {
        return computeBoundingChunkCoverage(entranceX, entranceZ, rotation, null, template);
    }

    /**
     * Chunk columns under the template's bounding box. The template is used when given, otherwise
     * the metadata; with neither, the list is empty.
     */
    public static List<ChunkPos> computeBoundingChunkCoverage(int entranceX, int entranceZ, int rotation,
                                                              TemplateMetadata metadata, HywStructureTemplate template) {
        BlockPos entrance = new BlockPos(entranceX, 0, entranceZ);
        PlacementBounds bounds = template != null
                ? computePlacementBounds(entrance, rotation, template)
                : computePlacementBounds(entrance, rotation, metadata);
        List<ChunkPos> chunks = new ArrayList<>();
        if (bounds == null) return chunks;
        for (int x = bounds.minChunkX(); x <= bounds.maxChunkX(); x++) {
            for (int z = bounds.minChunkZ(); z <= bounds.maxChunkZ(); z++) {
                chunks.add(new ChunkPos(x, z));
            }
        }
        return chunks;
    }

    /**
     * Chunk columns that hold at least one occupied footprint column of the template. Empty when
     * the metadata has no horizontal occupancy yet.
     */
    public static List<ChunkPos> computeOccupiedChunkCoverage(int entranceX, int entranceZ, int rotation,
                                                              TemplateMetadata metadata) {
        List<ChunkPos> chunks = new ArrayList<>();
        if (metadata == null || metadata.getSize() == null || !metadata.hasHorizontalOccupancy()) return chunks;
        TemplateHorizontalOccupancy occupancy = metadata.getHorizontalOccupancy();
        BlockPos size = metadata.getSize();
        int totalRotation = computeTotalRotation(metadata, rotation);
        BlockPos entrance = metadata.getEntrance() == null ? BlockPos.ZERO : metadata.getEntrance();
        BlockPos rotatedEntrance = rotatePosition(entrance, size, totalRotation);
        int originX = entranceX - rotatedEntrance.getX();
        int originZ = entranceZ - rotatedEntrance.getZ();
        Set<Long> seen = new LinkedHashSet<>();
        for (int x = 0; x < occupancy.sizeX(); x++) {
            for (int z = 0; z < occupancy.sizeZ(); z++) {
                if (!occupancy.isOccupied(x, z)) continue;
                BlockPos rotated = rotatePosition(new BlockPos(x, 0, z), size, totalRotation);
                long key = ChunkPos.asLong((originX + rotated.getX()) >> 4, (originZ + rotated.getZ()) >> 4);
                if (seen.add(key)) chunks.add(new ChunkPos(key));
            }
        }
        return chunks;
    }

    /**
     * Adds every chunk within the padding of a listed chunk. The padding is in blocks and rounds
     * up to whole chunks: 0 keeps the list, 1..16 adds one ring, 17 adds two. Order follows the
     * input, each chunk once.
     */
    public static List<ChunkPos> expandChunkCoverage(List<ChunkPos> chunks, int paddingBlocks) {
        int padding = (Math.max(0, paddingBlocks) + 15) >> 4;
        Set<Long> keys = new LinkedHashSet<>();
        if (chunks != null) {
            for (ChunkPos chunk : chunks) {
                if (chunk == null) continue;
                for (int dx = -padding; dx <= padding; dx++) {
                    for (int dz = -padding; dz <= padding; dz++) {
                        keys.add(ChunkPos.asLong(chunk.x + dx, chunk.z + dz));
                    }
                }
            }
        }
        List<ChunkPos> result = new ArrayList<>(keys.size());
        for (long key : keys) result.add(new ChunkPos(key));
        return result;
    }
}
