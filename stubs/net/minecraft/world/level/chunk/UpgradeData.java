// Stand-in for net.minecraft.world.level.chunk.UpgradeData: old-format chunk upgrade data (always empty here).
package net.minecraft.world.level.chunk;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelHeightAccessor;

public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();
    private final CompoundTag data;

    private UpgradeData() { this.data = new CompoundTag(); }

    /**
     * Copies the tag whole; vanilla parses its indices and sides.
     */
    public UpgradeData(CompoundTag tag, LevelHeightAccessor level) { this.data = tag.copy(); }

    public boolean isEmpty() { return data.isEmpty(); }

    public CompoundTag write() { return data.copy(); }
}
