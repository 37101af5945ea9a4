/*
 * Tells whether an entity stands in moving water: any block its bounding box touches holds water
 * that is not a source block. EntityFluidPushMixin uses it to damp the current only where there
 * is one, so still water keeps vanilla behaviour.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public final class FluidFlowHelper {
    private FluidFlowHelper() {
    }

    public static boolean hasFlowingWater(Entity entity) {
        Level level = entity.level();
        // Shrunk a little, like vanilla's fluid checks, so merely touching a face does not count.
        AABB box = entity.getBoundingBox().deflate(0.001D);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++) {
                    FluidState fluid = level.getFluidState(pos.set(x, y, z));
                    if (fluid.is(FluidTags.WATER) && !fluid.isSource()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
