// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: a saved block template (palettes of block infos).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final List<Palette> palettes = new ArrayList<>();
    /**
     * Size stays zero and no palette is ever added, unlike a vanilla template loaded from NBT.
     */
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() { return size; }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}

    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        Palette(List<StructureBlockInfo> blocks) { this.blocks = blocks; }

        public List<StructureBlockInfo> blocks() { return blocks; }
    }
}
