// Stand-in for net.minecraft.world.level.levelgen.FlatLevelSource: a flat world: layers of blocks from the bottom of the world up.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class FlatLevelSource extends ChunkGenerator {
    private final List<BlockState> layers;

    /** Layers from the bottom of the world upward. */
    public FlatLevelSource(List<BlockState> layers) { this.layers = List.copyOf(layers); }

    /** The classic flat floor: bedrock, two dirt, grass (top at y = -61 in a -64 world). */
    public FlatLevelSource() {
        this(List.of(Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()));
    }

    public List<BlockState> getLayers() { return layers; }

    @Override
    public void fillChunk(ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ(), minY = chunk.getMinBuildHeight();
        for (int i = 0; i < layers.size(); i++) {
            BlockState state = layers.get(i);
            if (state.isAir()) continue;
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                chunk.getSection(chunk.getSectionIndex(minY + i)).setBlockState(x, (minY + i) & 15, z, state, false);
            }
        }
        chunk.setUnsaved(false);
    }

    @Override public int getSeaLevel() { return -63; }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, net.minecraft.world.level.LevelHeightAccessor level, RandomState random) {
        int top = level.getMinBuildHeight();
        for (int i = 0; i < layers.size(); i++) if (type.isOpaque().test(layers.get(i))) top = level.getMinBuildHeight() + i + 1;
        return top;
    }
}
