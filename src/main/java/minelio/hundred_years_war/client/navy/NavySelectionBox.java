/*
 * Screen-space selection tests for galleys. A galley's selection box is the box around all its
 * hull parts, aligned with the ship's own axes at the partial tick. For a drag, its eight corners
 * are projected with the view-projection matrix into window pixels (y down); corners behind the
 * camera are skipped. intersects asks whether the projected box overlaps the drag rectangle at
 * all, coversEnough whether the rectangle covers at least a third of it or its centre.
 */
package minelio.hundred_years_war.client.navy;

import java.util.List;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector4f;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBounds;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipPart;

/**
 * Holds only static helpers and has no instances. Each test call rebuilds the selection box from
 * the ship's current frame.
 */
public final class NavySelectionBox {
    /**
     * Example: a projected box of 90x60 pixels has an area of 5400, so a drag overlapping at least
     * 1800 of it selects the ship.
     */
    private static final double COVER_FRACTION = 1.0 / 3.0;

    private NavySelectionBox() {
    }

    /**
     * The ship-aligned box around every hull part.
     */
    public static ShipPart selectionBounds(AbstractGalleyEntity ship, float partialTick) {
        NavyBounds bounds = NavyShipSelection.bounds(ship, partialTick);
        NavyFrame frame = ship.getNavyFrame(partialTick);
        // Each corner is measured along the frame's three axes by dot product. min and max then
        // collect the extent in the ship's own coordinates, not the world's.
        Vec3[] axes = {frame.x(), frame.y(), frame.z()};
        // Infinite seeds let the first corner set both bounds. They stay infinite when there are
        // no parts, which is why the empty case is handled separately below.
        double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        List<ShipPart> parts = bounds.parts();
        for (ShipPart part : parts) {
            for (int corner = 0; corner < 8; corner++) {
                Vec3 point = corner(part, corner).subtract(frame.origin());
                for (int axis = 0; axis < 3; axis++) {
                    double d = point.dot(axes[axis]);
                    min[axis] = Math.min(min[axis], d);
                    max[axis] = Math.max(max[axis], d);
                }
            }
        }
        // With no parts the ship-axis extents would still be infinite. The box falls back to a
        // world-aligned one centred on the entity position and sized from its bounding width and
        // height.
        if (parts.isEmpty()) {
            Vec3 center = ship.position();
            return new ShipPart(center, new Vec3(ship.getBbWidth() / 2, ship.getBbHeight() / 2, ship.getBbWidth() / 2),
                    new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1));
        }
        // The centre is the origin plus each axis scaled by the midpoint of its extent. Example: x
        // extents of -3..5 give a midpoint of 1, so the centre moves 1 along the x axis, and the
        // half size is 4.
        Vec3 center = frame.origin();
        for (int axis = 0; axis < 3; axis++) {
            center = center.add(axes[axis].scale((min[axis] + max[axis]) / 2));
        }
        Vec3 half = new Vec3((max[0] - min[0]) / 2, (max[1] - min[1]) / 2, (max[2] - min[2]) / 2);
        return new ShipPart(center, half, axes[0], axes[1], axes[2]);
    }

    public static boolean intersects(AbstractGalleyEntity ship, Matrix4f viewProjection, float partialTick,
                                     double minX, double maxX, double minY, double maxY, int screenWidth, int screenHeight) {
        double[] rect = projectedRect(ship, viewProjection, partialTick, screenWidth, screenHeight);
        // A null rect means no corner was in front of the camera. A rectangle that only touches an
        // edge has zero overlap, so neither case intersects.
        return rect != null && overlapArea(rect, minX, maxX, minY, maxY) > 0;
    }

    public static boolean coversEnough(AbstractGalleyEntity ship, Matrix4f viewProjection, float partialTick,
                                       double minX, double maxX, double minY, double maxY, int screenWidth, int screenHeight) {
        double[] rect = projectedRect(ship, viewProjection, partialTick, screenWidth, screenHeight);
        if (rect == null) {
            return false;
        }
        double centerX = (rect[0] + rect[1]) / 2;
        double centerY = (rect[2] + rect[3]) / 2;
        // If the drag contains the projected centre, the ship is selected whatever fraction of it
        // is covered.
        if (centerX >= minX && centerX <= maxX && centerY >= minY && centerY <= maxY) {
            return true;
        }
        // The floor keeps the division finite when the box projects to a line or a point.
        double area = Math.max(1e-6, (rect[1] - rect[0]) * (rect[3] - rect[2]));
        return overlapArea(rect, minX, maxX, minY, maxY) / area >= COVER_FRACTION;
    }

    /**
     * {minX, maxX, minY, maxY} of the projected corners in front of the camera, or null when none is.
     */
    private static double[] projectedRect(AbstractGalleyEntity ship, Matrix4f viewProjection, float partialTick,
                                          int screenWidth, int screenHeight) {
        ShipPart box = selectionBounds(ship, partialTick);
        double[] rect = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
        boolean any = false;
        for (int i = 0; i < 8; i++) {
            Vec3 point = corner(box, i);
            Vector4f clip = new Vector4f((float) point.x, (float) point.y, (float) point.z, 1.0F).mul(viewProjection);
            // Corners with w at or near zero or negative lie at or behind the eye, and dividing by
            // w there would flip or blow up the position. The rectangle is then built from the
            // front corners only.
            if (clip.w() <= 1.0e-4F) {
                continue;
            }
            // Maps NDC -1..1 to pixels. Example: with a width of 1920, an x/w of 0.5 gives (1.5 /
            // 2) * 1920 = 1440.
            double x = (clip.x() / clip.w() + 1.0) / 2.0 * screenWidth;
            // The y axis is flipped so that NDC +1 maps to the top row 0, matching window
            // coordinates with y down.
            double y = (1.0 - clip.y() / clip.w()) / 2.0 * screenHeight;
            rect[0] = Math.min(rect[0], x);
            rect[1] = Math.max(rect[1], x);
            rect[2] = Math.min(rect[2], y);
            rect[3] = Math.max(rect[3], y);
            any = true;
        }
        return any ? rect : null;
    }

    private static double overlapArea(double[] rect, double minX, double maxX, double minY, double maxY) {
        // Each axis takes the smaller maximum minus the larger minimum. Example: a rect x of
        // 10..50 against a drag of 30..100 gives 50 - 30 = 20.
        double width = Math.min(rect[1], maxX) - Math.max(rect[0], minX);
        double height = Math.min(rect[3], maxY) - Math.max(rect[2], minY);
        return width <= 0 || height <= 0 ? 0 : width * height;
    }

    /**
     * Bits 0, 1 and 2 of the index choose the sign on x, y and z. Example: index 5 (binary 101)
     * gives +x, -y, +z, and indices 0 to 7 cover all eight corners.
     */
    private static Vec3 corner(ShipPart part, int index) {
        return part.center()
                .add(part.x().scale(part.half().x * ((index & 1) == 0 ? -1 : 1)))
                .add(part.y().scale(part.half().y * ((index & 2) == 0 ? -1 : 1)))
                .add(part.z().scale(part.half().z * ((index & 4) == 0 ? -1 : 1)));
    }
}
