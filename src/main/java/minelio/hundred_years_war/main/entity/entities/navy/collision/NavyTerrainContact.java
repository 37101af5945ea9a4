/*
 * Computes a small horizontal push that keeps a galley hull out of solid blocks. correction
 * rechecks remembered blocks, then on alternate ticks scans cells around the hull with resumable
 * cursors. contact tests each block's boxes against hull parts through outward, Push folds the
 * results and limit caps them. The shapes and pairs budgets are shared by everything in one
 * correction call.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

/** Bounded exact solid-block collisions for oriented vessel hulls. */
public final class NavyTerrainContact {
    static final double MAX_PUSH = 0.025D;
    static final double MAX_OPPOSITION = 0.20D;
    private static final int CELLS_PER_SCAN = 192;
    /**
     * scan adds new hits only while fewer than this many blocks are remembered.
     */
    private static final int MAX_KNOWN = 16;
    /**
     * Budgets per correction call, shared by the recheck and both scans.
     */
    private static final int MAX_SHAPES = 96;
    private static final int MAX_PAIRS = 512;
    private final Set<BlockPos> known = new LinkedHashSet<>();
    /**
     * Scan resume points, so successive calls keep walking the cell order.
     */
    private long cursor;
    private long shoreCursor;
    private Vec3 previousPosition;
    private int shapes;
    private int pairs;

    /** Clears remembered block contacts, scan cursors and the last position. */
    public void reset() {
        known.clear();
        shoreCursor = 0L;
        cursor = 0L;
        previousPosition = null;
    }

    /** Returns the terrain push for the desired move, rechecking known contacts and scanning for new ones. */
    public Vec3 correction(AbstractGalleyEntity ship, Vec3 desired) {
        // A jump of over four blocks makes old contacts and cursors meaningless.
        if (previousPosition != null && previousPosition.distanceToSqr(ship.position()) > 16D) reset();
        previousPosition = ship.position();
        NavyBounds hull = NavyCollision.vesselBounds(ship);
        // Look-ahead is twice the horizontal move, capped at 0.35 since 0.1225 is 0.35 squared: a
        // move of 0.3 gives a probe of 0.35, not 0.6.
        Vec3 probe = desired.multiply(1D, 0D, 1D).scale(2D);
        if (probe.lengthSqr() > 0.12249999999999998D) probe = probe.normalize().scale(0.35D);
        CollisionContext context = CollisionContext.of(ship);
        pairs = 0;
        shapes = 0;
        Push strongest = new Push();
        for (Iterator<BlockPos> iterator = known.iterator(); iterator.hasNext() && shapes < MAX_SHAPES && pairs < MAX_PAIRS; ) {
            Vec3 contact = contact(ship, hull, iterator.next(), probe, context);
            // A zero caused by an exhausted budget proves nothing, so a block is dropped only
            // while budget remains.
            if (contact.lengthSqr() < 1.0E-12D && shapes < MAX_SHAPES && pairs < MAX_PAIRS) iterator.remove();
            else strongest.add(contact);
        }
        if (Math.floorMod(ship.level().getGameTime() + ship.getId(), 2) == 0) {
            AABB area = new AABB(hull.minX, hull.minY, hull.minZ, hull.maxX, hull.maxY, hull.maxZ).expandTowards(probe).inflate(1D);
            // Waterline band runs from one block below to two above the ship, clipped to the area,
            // and may be empty.
            double low = Math.max(area.minY, ship.getY() - 1D);
            double high = Math.min(area.maxY, ship.getY() + 2D);
            // Scan a band around the waterline separately so it is not starved by the wider scan.
            if (low <= high) shoreCursor = scan(ship, hull, probe, context, new AABB(area.minX, low, area.minZ, area.maxX, high, area.maxZ), shoreCursor, 128, strongest);
            cursor = scan(ship, hull, probe, context, area, cursor, 64, strongest);
        }
        return limit(strongest.value(), desired);
    }

    /**
     * Visits up to budget unremembered cells from next onward and returns the advanced cursor for
     * the following call.
     */
    private long scan(AbstractGalleyEntity ship, NavyBounds hull, Vec3 probe, CollisionContext context, AABB area, long next, int budget, Push force) {
        int x0 = Mth.floor(area.minX);
        int y0 = Math.max(ship.level().getMinBuildHeight(), Mth.floor(area.minY));
        int z0 = Mth.floor(area.minZ);
        int nx = Mth.floor(area.maxX) - x0 + 1;
        int ny = Math.min(ship.level().getMaxBuildHeight() - 1, Mth.floor(area.maxY)) - y0 + 1;
        int nz = Mth.floor(area.maxZ) - z0 + 1;
        long volume = (long) nx * ny * nz;
        if (volume <= 0L || nx <= 0 || ny <= 0 || nz <= 0) return next;
        for (int i = 0; i < Math.min(budget, volume) && shapes < MAX_SHAPES && pairs < MAX_PAIRS; i++) {
            long index = Math.floorMod(next++, volume);
            // Alternates between the grid's two ends: with volume 10, indices 0 to 9 map to cells
            // 0, 9, 1, 8, 2, 7, 3, 6, 4, 5.
            long cell = (index & 1L) == 0L ? index / 2L : volume - 1L - index / 2L;
            BlockPos pos = new BlockPos(x0 + (int) (cell % nx), y0 + (int) ((cell / nx) % ny), z0 + (int) (cell / ((long) nx * ny)));
            if (known.contains(pos)) continue;
            Vec3 contact = contact(ship, hull, pos, probe, context);
            if (contact.lengthSqr() < 1.0E-12D) continue;
            // When known is full the push still applies; the block just isn't rechecked later.
            if (known.size() < MAX_KNOWN) known.add(pos);
            force.add(contact);
        }
        return next;
    }

    private Vec3 contact(AbstractGalleyEntity ship, NavyBounds hull, BlockPos pos, Vec3 probe, CollisionContext context) {
        if (shapes >= MAX_SHAPES || pairs >= MAX_PAIRS) return Vec3.ZERO;
        // Never force a far chunk to generate just to learn whether a hull corner touches it.
        for (int x = (pos.getX() - 1) >> 4; x <= (pos.getX() + 1) >> 4; x++) {
            for (int z = (pos.getZ() - 1) >> 4; z <= (pos.getZ() + 1) >> 4; z++) {
                if (ship.level().getChunkSource().getChunkNow(x, z) == null) return Vec3.ZERO;
            }
        }
        BlockState state = ship.level().getBlockState(pos);
        if (state.isAir() || NavyBlockCollisionQuery.isOpenWater(state)) return Vec3.ZERO;
        Push result = new Push();
        for (AABB local : state.getCollisionShape(ship.level(), pos, context).toAabbs()) {
            if (++shapes > MAX_SHAPES) break;
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            if (box.maxY < ship.getY() - 0.2D) continue;
            // Extending the box backward by the probe also picks parts that the look-ahead move
            // would bring into it.
            for (ShipPart part : hull.queryParts(box.expandTowards(probe.scale(-1D)))) {
                if (++pairs > MAX_PAIRS) return result.value();
                Vec3 escape = outward(part, box);
                // A part not yet touching is retried against the box shifted back by the probe,
                // pushing before contact.
                if (escape.lengthSqr() < 1.0E-12D) escape = outward(part, box.move(probe.scale(-1D)));
                result.add(escape);
            }
        }
        return result.value();
    }

    /** Returns the shortest escape along the deck/waterline plane, with altitude ignored. */
    static Vec3 outward(ShipPart part, AABB block) {
        Vec3 separation = part.separation(block);
        boolean spansHeight = block.minY <= part.envelope().minY && block.maxY >= part.envelope().maxY;
        // Mostly vertical contacts, where the horizontal gap is at most twice the vertical one,
        // give no push unless the block spans the part's height.
        if (!spansHeight && separation.horizontalDistanceSqr() <= separation.y * separation.y * 4D) return Vec3.ZERO;
        Vec3 escape = part.horizontalSeparation(block).scale(-1D);
        double depth = escape.horizontalDistance();
        if (depth < 1.0E-7D) return Vec3.ZERO;
        // Step grows with depth and is capped: depth 0.2 gives 0.004 + 0.008 = 0.012, while depth
        // 0.6 would give 0.028 and is held at 0.025.
        return escape.scale(Math.min(MAX_PUSH, 0.004D + depth * 0.04D) / depth);
    }

    /**
     * Bounds start at zero, so per axis only the largest positive and most negative push survive
     * and same-direction pushes don't stack.
     */
    static final class Push {
        private double minX;
        private double maxX;
        private double minZ;
        private double maxZ;

        void add(Vec3 push) {
            minX = Math.min(minX, push.x);
            maxX = Math.max(maxX, push.x);
            minZ = Math.min(minZ, push.z);
            maxZ = Math.max(maxZ, push.z);
        }

        /**
         * For example x pushes 0.02, 0.01 and -0.005 give 0.02 - 0.005 = 0.015.
         */
        Vec3 value() {
            return new Vec3(minX + maxX, 0D, minZ + maxZ);
        }
    }

    static Vec3 limit(Vec3 push, Vec3 desired) {
        if (push.lengthSqr() > MAX_PUSH * MAX_PUSH) push = push.normalize().scale(MAX_PUSH);
        double speed = desired.horizontalDistance();
        if (speed > 1.0E-7D) {
            Vec3 forward = desired.multiply(1D, 0D, 1D).scale(1D / speed);
            double along = push.dot(forward);
            double allowedRetreat = -speed * MAX_OPPOSITION;
            // With speed 0.1 the allowed retreat is -0.02, so a push of -0.025 along forward gains
            // 0.005 forward; the sideways part stays.
            if (along < allowedRetreat) push = push.add(forward.scale(allowedRetreat - along));
        }
        return push;
    }
}
