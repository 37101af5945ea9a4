/*
 * Turns the block a command pick hit into the block a move, attack-move or patrol order targets.
 * Client markers and the server resolve it the same way, so both agree on the spot. The hit block
 * is the target, except that a block without collision (grass, flowers, a snow layer) standing on
 * solid ground targets that ground instead. A missed pick gives null.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class BlockTargetingHelper {
    private BlockTargetingHelper() {
    }

    public static BlockPos resolveCommandTargetPos(Level level, BlockHitResult hitResult) {
        if (hitResult == null || hitResult.getType() == HitResult.Type.MISS) {
            return null;
        }
        BlockPos pos = hitResult.getBlockPos();
        if (level == null) {
            return pos;
        }
        if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() && level.getFluidState(pos).isEmpty()) {
            BlockPos below = pos.below();
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                return below;
            }
        }
        return pos;
    }
}
