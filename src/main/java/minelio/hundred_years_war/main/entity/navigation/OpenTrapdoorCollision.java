/*
 * Tests whether a mob's box, given by width and height, hits any open trapdoor panel while moving
 * in a straight line from one point to another. blocksPosition is the stationary case with equal
 * endpoints. The test scans every block the swept box could touch and sweeps the body against the
 * collision boxes of each open trapdoor found.
 */
package minelio.hundred_years_war.main.entity.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class OpenTrapdoorCollision {
    // Shrinks the expanded panel box slightly so mere touching does not count as a hit.
    private static final double EPSILON = 1.0e-7;

    private OpenTrapdoorCollision() {}

    public static boolean blocksPosition(BlockGetter level, Vec3 position, double width, double height) {
        return blocksMovement(level, position, position, width, height);
    }

    public static boolean blocksMovement(
            BlockGetter level, Vec3 from, Vec3 to, double width, double height) {
        // Non-finite coordinates count as blocked instead of producing an unusable block range.
        if (!Double.isFinite(from.x) || !Double.isFinite(from.y) || !Double.isFinite(from.z)
                || !Double.isFinite(to.x) || !Double.isFinite(to.y) || !Double.isFinite(to.z)) {
            return true;
        }
        // The scanned columns cover both endpoints widened by half the width; for example, width
        // 0.6 moving from x 10.5 to 12.5 scans columns 10 to 12.
        double radius = width * 0.5;
        int minX = Mth.floor(Math.min(from.x, to.x) - radius);
        int maxX = Mth.floor(Math.max(from.x, to.x) + radius);
        int minZ = Mth.floor(Math.min(from.z, to.z) - radius);
        int maxZ = Mth.floor(Math.max(from.z, to.z) + radius);
        if (level instanceof ServerLevel server) {
            // On the server, movement through a chunk that is not loaded counts as blocked.
            for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
                for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                    if (server.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                        return true;
                    }
                }
            }
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Vertically the scan runs from the lower foot block up to the block that contains the
        // higher head.
        int minY = Mth.floor(Math.min(from.y, to.y));
        int maxY = Mth.floor(Math.max(from.y, to.y) + height);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    pos.set(x, y, z);
                    var state = level.getBlockState(pos);
                    if (!TrapdoorPathingHelper.isTrapdoorOpen(state)) {
                        continue;
                    }
                    // Collision boxes are local to their block, so each is moved to the block's
                    // position before the sweep test.
                    for (AABB panel : state.getCollisionShape(level, pos).toAabbs()) {
                        if (intersectsMovement(
                                panel.move(x, y, z), from, to, width, height)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Growing the panel by half the body on each axis lets the body be treated as its centre
     * point. A point check at both centres plus a segment clip between them then detects any
     * overlap along the movement.
     */
    static boolean intersectsMovement(AABB panel, Vec3 from, Vec3 to, double width, double height) {
        AABB body = panel.inflate(width * 0.5, height * 0.5, width * 0.5).deflate(EPSILON);
        Vec3 start = from.add(0.0, height * 0.5, 0.0);
        Vec3 end = to.add(0.0, height * 0.5, 0.0);
        return body.contains(start) || body.contains(end)
                || body.clip(start, end).isPresent();
    }
}
