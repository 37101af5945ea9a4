// Stand-in for net.minecraft.world.entity.ai.village.poi.PoiManager: points of interest of a level by position.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {
    /**
     * Records sit in one flat map here. The game's class stores them per chunk section.
     */
    private final Map<BlockPos, Holder<PoiType>> records = new HashMap<>();

    public void add(BlockPos pos, Holder<PoiType> type) { records.put(pos.immutable(), type); }

    public void remove(BlockPos pos) { records.remove(pos); }

    public Optional<Holder<PoiType>> getType(BlockPos pos) { return Optional.ofNullable(records.get(pos)); }

}
