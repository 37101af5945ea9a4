/*
 * Decides whether world blocks obstruct a mob moving between two anchors, or taking a short step
 * toward a point, using vanilla collision. clearConnection sweeps the body box along a lift,
 * across and settle path between the projected anchor positions and records timing for the pass.
 * blocks and blocksMovement test a horizontal probe of at most 0.35 that may step up once, with
 * clearAcross trying both axis orders.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;

final class DeckWorldObstacle {
    private DeckWorldObstacle() {
    }

    /**
     * Returns false when either anchor cannot be projected, the swept box leaves the world border
     * or touches an unloaded chunk, or any leg is cut short; only blocks count, because the entity
     * list passed in is empty.
     */
    static boolean clearConnection(Mob mob, NavyAnchor from, NavyAnchor to) {
        long began = NavyPathPerf.clock(NavyPathPerf.current());
        try {
        Entity body = DeckTraversal.body(mob);
        Vec3 start = NavySurfaceQuery.project(body, from), end = NavySurfaceQuery.project(body, to);
        if (start == null || end == null) return false;
        AABB box = NavySurfaceQuery.body(start, body.getBbWidth(), body.getBbHeight());
        AABB envelope = box.minmax(NavySurfaceQuery.body(end, body.getBbWidth(), body.getBbHeight()));
        // The swept volume must be inside the border and in loaded chunks.
        if (!mob.level().getWorldBorder().isWithinBounds(envelope)) return false;
        // Taking floor and then shifting right by 4 gives the chunk coordinate, also for negative
        // values: x = -0.5 floors to -1 and shifts to chunk -1.
        for (int x = (int) Math.floor(envelope.minX) >> 4; x <= (int) Math.floor(envelope.maxX) >> 4; x++) {
            for (int z = (int) Math.floor(envelope.minZ) >> 4; z <= (int) Math.floor(envelope.maxZ) >> 4; z++) {
                if (!mob.level().hasChunk(x, z)) return false;
            }
        }
        // Rising first to just above the higher end lets the horizontal leg pass over the floor at
        // both heights.
        double top = Math.max(start.y, end.y) + 2.0e-5;
        Vec3 lift = new Vec3(0.0, top - start.y, 0.0);
        Vec3 across = new Vec3(end.x - start.x, 0.0, end.z - start.z);
        Vec3 settle = new Vec3(0.0, end.y - top, 0.0);
        return Entity.collideBoundingBox(body, lift, box, mob.level(), java.util.List.of())
                .distanceToSqr(lift) < 1.0e-10
                && Entity.collideBoundingBox(body, across, box.move(lift), mob.level(), java.util.List.of())
                .distanceToSqr(across) < 1.0e-10
                && Entity.collideBoundingBox(body, settle, box.move(lift).move(across), mob.level(),
                java.util.List.of()).distanceToSqr(settle) < 1.0e-10;
        } finally {
            // Timing and the counter are recorded on every call, including early returns.
            NavyPathPerf.stage(NavyPathPerf.current(), "world_collision", began);
            NavyPathPerf.count(NavyPathPerf.current(), "worldObstacleRecovery", 1L);
        }
    }

    /**
     * The probe length is min(0.35, distance): a target 2.0 away tests 0.35, while one 0.2 away
     * tests the full 0.2. The box is shrunk by 1e-5 so blocks it only touches do not stop it, and
     * the query reaches up by the step height so the step-up test sees blocks above.
     */
    static boolean blocks(Entity body, Vec3 target) {
        Vec3 difference = target.subtract(body.position()).multiply(1, 0, 1);
        double distance = difference.length();
        if (distance < 1.0e-5) return false;
        Vec3 across = difference.scale(Math.min(0.35, distance) / distance);
        AABB box = body.getBoundingBox().deflate(1.0e-5);
        double step = Math.max(0.0, NavyCollision.stepHeight(body));
        AABB query = box.expandTowards(across).expandTowards(0, step, 0);
        java.util.List<VoxelShape> blocks = new java.util.ArrayList<>();
        for (VoxelShape shape : body.level().getBlockCollisions(body, query)) blocks.add(shape);
        return blocksMovement(box, across, step, blocks);
    }

    /**
     * Blocked only when neither axis order clears and the box either cannot rise at all or, after
     * rising as far as step and any ceiling allow, still cannot clear. Example: with step 0.6, a
     * half-block ledge ahead is passed after rising 0.6.
     */
    static boolean blocksMovement(AABB box, Vec3 across, double step, java.util.List<VoxelShape> blocks) {
        if (blocks.isEmpty() || across.horizontalDistanceSqr() < 1.0e-10) return false;
        if (clearAcross(box, across, blocks)) return false;
        double lift = Shapes.collide(Direction.Axis.Y, box, blocks, Math.max(0.0, step));
        return lift < 1.0e-6 || !clearAcross(box.move(0, lift, 0), across, blocks);
    }

    private static boolean clearAcross(AABB box, Vec3 across, java.util.List<VoxelShape> blocks) {
        return clearAcross(box, across, blocks, true) || clearAcross(box, across, blocks, false);
    }

    /**
     * Moves along the first axis and then the second; each move must cover its full requested
     * distance within 1e-6.
     */
    private static boolean clearAcross(AABB box, Vec3 across, java.util.List<VoxelShape> blocks,
                                       boolean xFirst) {
        Direction.Axis first = xFirst ? Direction.Axis.X : Direction.Axis.Z;
        Direction.Axis second = xFirst ? Direction.Axis.Z : Direction.Axis.X;
        double a = xFirst ? across.x : across.z, b = xFirst ? across.z : across.x;
        double moved = Shapes.collide(first, box, blocks, a);
        if (Math.abs(moved - a) > 1.0e-6) return false;
        AABB shifted = box.move(xFirst ? moved : 0.0, 0.0, xFirst ? 0.0 : moved);
        return Math.abs(Shapes.collide(second, shifted, blocks, b) - b) < 1.0e-6;
    }
}
