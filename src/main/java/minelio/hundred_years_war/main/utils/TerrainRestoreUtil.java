/*
 * Chooses the block to put back when a road releases a position it had paved. The road only ever
 * paves natural ground (grass, podzol, mycelium, dirt, sand and their kin), and overlapping roads
 * share one record whose original state is the ground from before the first road, so the
 * original state is what comes back. Null and air give null, for which the caller also restores
 * the exact original state, so releasing never digs a hole.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.world.level.block.state.BlockState;

public final class TerrainRestoreUtil {
    private TerrainRestoreUtil() {
    }

    public static BlockState resolveRestoreState(BlockState originalState) {
        if (originalState == null || originalState.isAir()) {
            return null;
        }
        return originalState;
    }
}
