/*
 * Footprint of a template seen from above: one bit per (x, z) column of the unrotated template,
 * set when the column holds at least one non-air block. Natural generation uses it to find the
 * chunks a structure really occupies (not just its bounding box), and a template without one is
 * never a natural candidate. It is computed when a template is scanned or saved and stored in the
 * template file as a long array.
 */
package minelio.hundred_years_war.main.template;

import java.util.BitSet;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** Immutable 2D occupancy of a template. */
public final class TemplateHorizontalOccupancy {
    private final int sizeX;
    private final int sizeZ;
    private final BitSet columns;

    private TemplateHorizontalOccupancy(int sizeX, int sizeZ, BitSet columns) {
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
        this.columns = columns;
    }

    /** Marks every column of the template that holds a non-air block. */
    public static TemplateHorizontalOccupancy of(HywStructureTemplate template) {
        int sizeX = Math.max(0, template.getSize().getX());
        int sizeZ = Math.max(0, template.getSize().getZ());
        BitSet columns = new BitSet(sizeX * sizeZ);
        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry
                : template.getChunks().entrySet()) {
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            if (chunk == null || chunk.isEmpty()) continue;
            int baseX = entry.getKey().x * 16;
            int baseZ = entry.getKey().z * 16;
            for (int index = 0; index < 4096; index++) {
                BlockState state = chunk.getBlock(index);
                if (state == null || state.isAir()) continue;
                int x = baseX + (index & 15);
                int z = baseZ + ((index >> 4) & 15);
                if (x >= 0 && x < sizeX && z >= 0 && z < sizeZ) {
                    columns.set(x + z * sizeX);
                }
            }
        }
        return new TemplateHorizontalOccupancy(sizeX, sizeZ, columns);
    }

    public int sizeX() { return sizeX; }
    public int sizeZ() { return sizeZ; }

    public boolean isOccupied(int x, int z) {
        return x >= 0 && x < sizeX && z >= 0 && z < sizeZ && columns.get(x + z * sizeX);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("SizeX", sizeX);
        tag.putInt("SizeZ", sizeZ);
        tag.putLongArray("Columns", columns.toLongArray());
        return tag;
    }

    /** Null when the stored size does not match the template's, so the caller recomputes it. */
    public static TemplateHorizontalOccupancy load(CompoundTag tag, int expectedSizeX, int expectedSizeZ) {
        if (tag == null || tag.getInt("SizeX") != expectedSizeX || tag.getInt("SizeZ") != expectedSizeZ) {
            return null;
        }
        return new TemplateHorizontalOccupancy(expectedSizeX, expectedSizeZ, BitSet.valueOf(tag.getLongArray("Columns")));
    }
}
