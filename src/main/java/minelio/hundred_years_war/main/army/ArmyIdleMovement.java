/*
 * Finds a random short path near an anchor for an idle unit. It gives up when the unit cannot
 * navigate on its own, when it is more than 32 blocks from the anchor, or when any chunk within 32
 * blocks is not loaded. It then makes up to four random attempts, returning the first path that
 * reaches its goal and ends within four blocks of the anchor's height.
 */
package minelio.hundred_years_war.main.army;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Picks a random reachable idle path around an anchor using native pathfinding.
 */
public final class ArmyIdleMovement {
    private ArmyIdleMovement() {
    }

    public static Path findPath(BaseCombatEntity unit, Vec3 anchor, int radius) {
        if (!(unit.level() instanceof ServerLevel level) || !unit.canUseIndependentNavigation()) return null;
        BlockPos origin = unit.getPathingPositionTarget().blockPosition();
        if (origin.distSqr(BlockPos.containing(anchor)) > 32.0 * 32.0) return null;
        for (int chunkZ = origin.getZ() - 32 >> 4; chunkZ <= origin.getZ() + 32 >> 4; chunkZ++) {
            for (int chunkX = origin.getX() - 32 >> 4; chunkX <= origin.getX() + 32 >> 4; chunkX++) {
                // getChunkNow only reads chunks that are already loaded, so pathfinding never
                // forces a chunk to load.
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return null;
            }
        }
        for (int attempt = 0; attempt < 4; attempt++) {
            double angle = unit.getRandom().nextDouble() * Math.PI * 2.0;
            // The goal lies at least two blocks out. With radius 10 the distance is 2 plus up to
            // 8; any radius of 3 or less still allows up to one extra block.
            double distance = 2.0 + unit.getRandom().nextDouble() * Math.max(1, radius - 2);
            BlockPos goal = BlockPos.containing(anchor.add(
                    Math.cos(angle) * distance,
                    attempt == 0 ? 0.0 : unit.getRandom().nextInt(5) - 2.0,
                    Math.sin(angle) * distance
            ));
            Path path = unit.getNavigation().createPath(goal, 0, 24);
            // The path is rejected if it cannot reach its goal, has fewer than two nodes, or ends
            // more than four blocks above or below the anchor.
            if (path == null || !path.canReach() || path.getEndNode() == null || path.getNodeCount() < 2
                    || Math.abs(path.getEndNode().y - anchor.y) > 4.0) continue;
            return path;
        }
        return null;
    }
}
