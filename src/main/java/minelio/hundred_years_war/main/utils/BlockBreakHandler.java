/*
 * Breaks blocks around a projectile impact point on the server. handleBlockBreaking reads the
 * radius, hardness limit, block cap and base chance from a BlockBreakable projectile and passes
 * them to breakBlocks. That method collects every position inside a sphere and filters them by
 * loaded chunk, air, bedrock, hardness and a distance-weighted random roll. It then destroys the
 * remaining positions inside a SiegeCollapseManager impact. One lazily created instance shares a
 * single Random across all calls.
 */
package minelio.hundred_years_war.main.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.projectile.BlockBreakable;
import minelio.hundred_years_war.main.siege.SiegeCollapseManager;

public class BlockBreakHandler {
    private static BlockBreakHandler instance;
    private final Random random = new Random();

    private BlockBreakHandler() {}

    public static BlockBreakHandler getInstance() {
        if (instance == null) {
            instance = new BlockBreakHandler();
        }
        return instance;
    }

    public void handleBlockBreaking(Projectile projectile, Level level, Vec3 pos) {
        if (projectile instanceof BlockBreakable breakable) {
            if (!breakable.canBreakBlocks()) {
                return;
            }

            float radius = breakable.getBreakRadius();
            float maxHardness = breakable.getMaxBreakableHardness();
            int maxBlocks = breakable.getMaxBreakableBlocks();
            float baseProb = breakable.getBaseBreakProbability();

            breakBlocks(level, pos, radius, maxHardness, maxBlocks, baseProb);
        }
    }

    private void breakBlocks(Level level, Vec3 center, float radius, float maxHardness,
                             int maxBlocks, float baseProb) {
        // Written as !(x > 0) so that NaN values are rejected along with zero and negatives;
        // client-side levels never break blocks here.
        if (level.isClientSide || !(radius > 0) || !(maxHardness > 0) || maxBlocks <= 0 || !(baseProb > 0)) {
            return;
        }

        // Math.floor keeps negative coordinates in the right block: -0.5 maps to -1, whereas a
        // plain cast would give 0.
        BlockPos centerPos = new BlockPos((int) Math.floor(center.x), (int) Math.floor(center.y), (int) Math.floor(center.z));

        List<BlockPos> affectedBlocks = getBlocksInRadius(centerPos, radius);
        List<BlockPos> blocksToBreak = new ArrayList<>();

        // Filter blocks based on probability, hardness, and count limit
        for (BlockPos pos : affectedBlocks) {
            // The cap keeps the first qualifying positions in the scan order of getBlocksInRadius
            // (x, then y, then z ascending), not the nearest ones.
            if (blocksToBreak.size() >= maxBlocks) {
                break; // Stop if we've reached the maximum number of blocks to break
            }

            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);

            // Skip air blocks
            if (state.isAir()) {
                continue;
            }

            // Skip bedrock (indestructible in normal gameplay)
            if (state.getBlock() == net.minecraft.world.level.block.Blocks.BEDROCK) {
                continue;
            }

            // Check hardness (destroy speed -1 means unbreakable)
            float hardness = state.getDestroySpeed(level, pos);
            if (hardness < 0 || hardness > maxHardness) {
                continue; // Skip unbreakable blocks or blocks that are too hard
            }

            // Calculate breaking probability based on distance from center
            double distance = Math.sqrt(pos.distSqr(centerPos));
            // Chance falls linearly to zero at the edge: radius 3, distance 1.5 and baseProb 0.8
            // give 0.8 * 0.5 = 0.4, and the centre block rolls against the full baseProb.
            float distanceFactor = 1.0F - (float) (distance / radius);
            float breakProbability = baseProb * distanceFactor;

            // Random check for breaking
            if (random.nextFloat() <= breakProbability) {
                blocksToBreak.add(pos);
            }
        }

        // A collapse impact is opened only on a server level when there is something to break; the
        // finally block closes it even if a break throws.
        SiegeCollapseManager.Impact collapse = level instanceof ServerLevel serverLevel && !blocksToBreak.isEmpty()
                ? SiegeCollapseManager.beginImpact(serverLevel, centerPos, maxHardness)
                : null;
        try {
            for (BlockPos pos : blocksToBreak) {
                // State is read again because earlier breaks in this loop may already have changed
                // this position; beforeBreaking sees the state before removal, and destroyed is
                // reported only when destroyBlock succeeds, here with drops disabled.
                BlockState state = level.getBlockState(pos);
                if (collapse != null) {
                    collapse.beforeBreaking(pos, state);
                }
                if (!state.isAir() && level.destroyBlock(pos, false) && collapse != null) {
                    collapse.destroyed(pos);
                }
            }
        } finally {
            if (collapse != null) {
                collapse.finish();
            }
        }
    }

    private List<BlockPos> getBlocksInRadius(BlockPos center, float radius) {
        List<BlockPos> blocks = new ArrayList<>();
        // Scans the cube of half-width ceil(radius) and keeps offsets within the Euclidean radius;
        // radius 1 keeps the centre and its six face neighbours, since the diagonals lie at 1.41.
        int intRadius = (int) Math.ceil(radius);

        for (int x = -intRadius; x <= intRadius; x++) {
            for (int y = -intRadius; y <= intRadius; y++) {
                for (int z = -intRadius; z <= intRadius; z++) {
                    double distance = Math.sqrt(x * x + y * y + z * z);
                    if (distance <= radius) {
                        BlockPos pos = center.offset(x, y, z);
                        blocks.add(pos);
                    }
                }
            }
        }

        return blocks;
    }
}
