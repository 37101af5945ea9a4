/*
 * Builds a gate from two corner blocks and derives every box it needs in a local frame: the origin
 * is the bottom centre of the span, l and r run along the wall, and front and back run across it.
 * snapSecond lines the second corner up with the first, and between checks the size and picks the
 * outside direction from where the observer stands. The box helpers then give the envelope, the
 * frame pieces, the panel at a progress, and the capture and trigger zones.
 */
package minelio.hundred_years_war.main.entity.entities.gate;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Collision, trigger and capture geometry for a castle gate. */
public record GateGeometry(Vec3 origin, int width, int height, Direction outside) {
    public static final int MIN_SIZE = 3, MAX_WIDTH = 32, MAX_HEIGHT = 16;
    public static final double FRAME = .5;
    public static final double OPEN_PANEL_OVERHANG = .0625;

    public static BlockPos snapSecond(BlockPos first, BlockPos second, Direction facing) {
        // Compares the two horizontal spans; the cast to long keeps the subtraction from
        // overflowing at extreme coordinates.
        long dx = Math.abs((long) second.getX() - first.getX()), dz = Math.abs((long) second.getZ() - first.getZ());
        // The second corner keeps its Y and its coordinate on the longer axis, and the other
        // coordinate is copied from first. Example: first (0,64,0), second (5,70,2) gives dx 5 >
        // dz 2, so the result is (5,70,0). On equal spans, a Z-axis facing lays the gate along X.
        boolean alongX = dx > dz || (dx == dz && facing.getAxis() == Direction.Axis.Z);
        return alongX ? new BlockPos(second.getX(), second.getY(), first.getZ())
                : new BlockPos(first.getX(), second.getY(), second.getZ());
    }

    public static GateGeometry between(BlockPos first, BlockPos second, Vec3 observer, Direction fallback) {
        boolean alongX = first.getZ() == second.getZ(), alongZ = first.getX() == second.getX();
        // Rejects corners that match in both X and Z, or in neither.
        if (alongX == alongZ) return null;
        // Width and height count blocks inclusively. Example: X from 10 to 14 gives w = 5.
        long w = Math.abs((long) (alongX ? first.getX() : first.getZ()) - (alongX ? second.getX() : second.getZ())) + 1;
        long h = Math.abs((long) first.getY() - second.getY()) + 1;
        if (w < MIN_SIZE || w > MAX_WIDTH || h < MIN_SIZE || h > MAX_HEIGHT) return null;
        // X and Z are centres of the block span. For X 10..14, (10+14+1)/2 = 12.5; on the axis the
        // gate does not span, this is the block's centre.
        Vec3 origin = new Vec3((first.getX() + (double) second.getX() + 1) / 2d, Math.min(first.getY(), second.getY()),
                (first.getZ() + (double) second.getZ() + 1) / 2d);
        double side = alongX ? observer.z - origin.z : observer.x - origin.x;
        // When the observer stands almost on the wall plane, the direction opposite fallback's
        // step decides the side.
        if (Math.abs(side) < .01) side = alongX ? -fallback.getStepZ() : -fallback.getStepX();
        // Outside is the side away from the observer. An observer at larger Z than a gate along X
        // gives NORTH.
        Direction outside = alongX ? side >= 0 ? Direction.NORTH : Direction.SOUTH : side >= 0 ? Direction.WEST : Direction.EAST;
        return new GateGeometry(origin, (int) w, (int) h, outside);
    }

    public boolean alongX() { return outside.getAxis() == Direction.Axis.Z; }
    /**
     * Arguments are offsets from origin; for a gate along Z, l and r map to Z and front and back
     * map to X.
     */
    public AABB box(double l, double bottom, double front, double r, double top, double back) {
        return alongX() ? new AABB(origin.x + l, origin.y + bottom, origin.z + front, origin.x + r, origin.y + top, origin.z + back)
                : new AABB(origin.x + front, origin.y + bottom, origin.z + l, origin.x + back, origin.y + top, origin.z + r);
    }
    /**
     * Reaches to height*2 - FRAME so that it still covers a fully raised panel, whose top is at
     * about 2*height - 1.06.
     */
    public AABB envelope() { return box(-width / 2d, 0, -FRAME, width / 2d, height * 2d - FRAME, FRAME); }
    public AABB opening() { return box(-width / 2d + FRAME, 0, -.35, width / 2d - FRAME, height - FRAME, .35); }
    /**
     * Progress 0 is closed. At 1 the panel rises by height - 0.5625, leaving its bottom edge
     * OPEN_PANEL_OVERHANG below the lintel. Example: height 4 gives a rise of 3.4375.
     */
    public double panelRise(float progress) { return progress * (height - FRAME - OPEN_PANEL_OVERHANG); }
    public AABB panel(float progress) { double rise = panelRise(progress); return box(-width / 2d + FRAME, rise, -.25, width / 2d - FRAME, rise + height - FRAME, .25); }
    /**
     * Two full-height side posts FRAME wide, and a lintel FRAME deep spanning between them at the
     * top.
     */
    public List<AABB> frame() { return List.of(
            box(-width / 2d, 0, -FRAME, -width / 2d + FRAME, height, FRAME), box(width / 2d - FRAME, 0, -FRAME, width / 2d, height, FRAME),
            box(-width / 2d + FRAME, height - FRAME, -FRAME, width / 2d - FRAME, height, FRAME)); }
    public AABB captureZone() {
        // sign is +1 for SOUTH and EAST and -1 for NORTH and WEST. The zone is placed on the side
        // opposite outside, from FRAME off the wall to height + FRAME deep.
        int sign = outside.getStepX() + outside.getStepZ();
        return box(-width / 2d, 0, sign > 0 ? -height - FRAME : FRAME, width / 2d, height - 1, sign > 0 ? -FRAME : height + FRAME);
    }
    public AABB insideTriggerZone() {
        boolean positiveOutside = outside.getStepX() + outside.getStepZ() > 0;
        // The inside zone reaches half the height minus FRAME, is trimmed one block at each end,
        // and lies on the side opposite outside.
        double reach = height / 2d - FRAME;
        return box(-width / 2d + 1, 0, positiveOutside ? -reach : 0, width / 2d - 1, height - 1, positiveOutside ? 0 : reach);
    }
    public AABB outsideTriggerZone() {
        boolean positiveOutside = outside.getStepX() + outside.getStepZ() > 0;
        // The outside zone spans the full width, starts one block below the origin and reaches
        // height blocks out.
        double reach = height;
        return box(-width / 2d, -1, positiveOutside ? 0 : -reach, width / 2d, height, positiveOutside ? reach : 0);
    }
    /**
     * Smallest box enclosing both trigger zones.
     */
    public AABB triggerBounds() { return insideTriggerZone().minmax(outsideTriggerZone()); }
}
