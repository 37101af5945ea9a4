/*
 * Where a simulated building stands: its entrance, rotation, inclusive block bounds, the chunk
 * that anchors it and the chunks it needs (packed ChunkPos longs). save writes entrancePos, minPos
 * and maxPos as packed BlockPos longs, rotation as an int, anchorChunk as a packed chunk long and
 * requiredChunks as a long array; load reads the same keys, with missing keys reading as zero and
 * an empty set.
 */
package minelio.hundred_years_war.main.simulation.building;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

/** Immutable placement of a simulated building. */
public record SimulatedBuildingPlacement(
        BlockPos entrancePos,
        int rotation,
        BlockPos minPos,
        BlockPos maxPos,
        ChunkPos anchorChunk,
        Set<Long> requiredChunks) {

    public SimulatedBuildingPlacement {
        // The chunk set is copied into an unmodifiable insertion-ordered set, so a caller's set can
        // change afterwards without touching the record.
        requiredChunks = requiredChunks == null
                ? Set.of()
                : java.util.Collections.unmodifiableSet(new LinkedHashSet<>(requiredChunks));
        anchorChunk = anchorChunk == null
                ? (entrancePos == null ? new ChunkPos(0, 0) : new ChunkPos(entrancePos))
                : anchorChunk;
    }

    /** True when the block lies inside the inclusive bounds, height included. */
    public boolean contains(BlockPos pos) {
        if (pos == null || minPos == null || maxPos == null) {
            return false;
        }
        return pos.getX() >= Math.min(minPos.getX(), maxPos.getX()) && pos.getX() <= Math.max(minPos.getX(), maxPos.getX())
                && pos.getY() >= Math.min(minPos.getY(), maxPos.getY()) && pos.getY() <= Math.max(minPos.getY(), maxPos.getY())
                && pos.getZ() >= Math.min(minPos.getZ(), maxPos.getZ()) && pos.getZ() <= Math.max(minPos.getZ(), maxPos.getZ());
    }

    /** Inclusive box overlap, height included. */
    public boolean intersects(BlockPos otherMin, BlockPos otherMax) {
        if (otherMin == null || otherMax == null || minPos == null || maxPos == null) {
            return false;
        }
        return Math.min(minPos.getX(), maxPos.getX()) <= Math.max(otherMin.getX(), otherMax.getX())
                && Math.max(minPos.getX(), maxPos.getX()) >= Math.min(otherMin.getX(), otherMax.getX())
                && Math.min(minPos.getY(), maxPos.getY()) <= Math.max(otherMin.getY(), otherMax.getY())
                && Math.max(minPos.getY(), maxPos.getY()) >= Math.min(otherMin.getY(), otherMax.getY())
                && Math.min(minPos.getZ(), maxPos.getZ()) <= Math.max(otherMin.getZ(), otherMax.getZ())
                && Math.max(minPos.getZ(), maxPos.getZ()) >= Math.min(otherMin.getZ(), otherMax.getZ());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("entrancePos", (entrancePos == null ? BlockPos.ZERO : entrancePos).asLong());
        tag.putInt("rotation", rotation);
        tag.putLong("minPos", (minPos == null ? BlockPos.ZERO : minPos).asLong());
        tag.putLong("maxPos", (maxPos == null ? BlockPos.ZERO : maxPos).asLong());
        tag.putLong("anchorChunk", anchorChunk.toLong());
        tag.putLongArray("requiredChunks", requiredChunks.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    public static SimulatedBuildingPlacement load(CompoundTag tag) {
        if (tag == null) {
            tag = new CompoundTag();
        }
        BlockPos entrance = BlockPos.of(tag.getLong("entrancePos"));
        Set<Long> chunks = new LinkedHashSet<>();
        for (long key : tag.getLongArray("requiredChunks")) {
            chunks.add(key);
        }
        // Placements saved without an anchor fall back to the chunk holding the entrance.
        ChunkPos anchor = tag.contains("anchorChunk", Tag.TAG_LONG)
                ? new ChunkPos(tag.getLong("anchorChunk"))
                : new ChunkPos(entrance);
        return new SimulatedBuildingPlacement(
                entrance,
                tag.getInt("rotation"),
                BlockPos.of(tag.getLong("minPos")),
                BlockPos.of(tag.getLong("maxPos")),
                anchor,
                chunks);
    }
}
