// Stand-in for net.minecraft.world.entity.ai.village.poi.PoiTypes: the point-of-interest type of a block state (no POI blocks are known here, so none).
package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

public class PoiTypes {
    public static Optional<Holder<PoiType>> forState(BlockState state) { return Optional.empty(); }
}
