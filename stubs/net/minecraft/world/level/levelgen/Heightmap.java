// Stand-in for net.minecraft.world.level.levelgen.Heightmap: the heightmap kinds and the block test of each.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    private final net.minecraft.world.level.chunk.ChunkAccess chunk;
    private final Types type;

    public Heightmap(net.minecraft.world.level.chunk.ChunkAccess chunk, Types type) { this.chunk = chunk; this.type = type; }

    /** One above the highest block in the column (local x/z) that the type counts, scanning the chunk; min height when none. */
    public int getFirstAvailable(int x, int z) {
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        int bx = chunk.getPos().getMinBlockX() + (x & 15), bz = chunk.getPos().getMinBlockZ() + (z & 15);
        for (int i = chunk.getSectionsCount() - 1; i >= 0; i--) {
            if (chunk.getSection(i).hasOnlyAir()) continue;
            int base = chunk.getSectionYFromSectionIndex(i) << 4;
            for (int y = base + 15; y >= base; y--) {
                if (type.isOpaque().test(chunk.getBlockState(pos.set(bx, y, bz)))) return y + 1;
            }
        }
        return chunk.getMinBuildHeight();
    }

    /**
     * Stores nothing and returns false; vanilla updates the column and reports a change.
     */
    public boolean update(int x, int y, int z, BlockState state) { return false; }

    /** Heights of all 256 columns, 9 bits each, packed as vanilla does (7 per long). */
    public long[] getRawData() {
        // Always 9 bits in 37 longs; vanilla derives the bits from world height, giving 9 only for
        // heights 256 to 511.
        long[] data = new long[37];
        for (int i = 0; i < 256; i++) {
            long v = getFirstAvailable(i & 15, i >> 4) - chunk.getMinBuildHeight();
            data[i / 7] |= (v & 511L) << (i % 7 * 9);
        }
        return data;
    }

    /**
     * Ignores its arguments; vanilla loads the data into the heightmap.
     */
    public void setRawData(net.minecraft.world.level.chunk.ChunkAccess chunk, Types type, long[] data) {}

    public enum Types {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", s -> !s.isAir()),
        WORLD_SURFACE("WORLD_SURFACE", s -> !s.isAir()),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", s -> s.blocksMotion()),
        OCEAN_FLOOR("OCEAN_FLOOR", s -> s.blocksMotion()),
        MOTION_BLOCKING("MOTION_BLOCKING", s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES", s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES));

        private final String serializationKey;
        private final Predicate<BlockState> isOpaque;

        Types(String key, Predicate<BlockState> isOpaque) { this.serializationKey = key; this.isOpaque = isOpaque; }

        public String getSerializationKey() { return serializationKey; }

        public Predicate<BlockState> isOpaque() { return isOpaque; }

    }
}
