/*
 * Lays out a plank bridge as boxes in its local frame (x across, y up, z along) and streams each
 * to a Parts callback instead of building a mesh. Treads separated by HAND_GAP run along z, two
 * beams sit beneath them, and each beam end gets an iron cap, a hook and a rope loop.
 */
package minelio.hundred_years_war.client.renderer.navy;

import net.minecraft.world.phys.Vec3;

final class NavyBridgeModel {
    static final double TREAD_PITCH = 0.375;
    static final double HAND_GAP = 0.125;
    static final double BEAM_WIDTH = 0.1875;
    static final double BEAM_HEIGHT = 0.1875;
    static final double EDGE_OVERHANG = 0.0625;
    static final double IRON_THICKNESS = 0.0250;
    static final double HOOK_REACH = 0.125;
    static final double HOOK_DROP = 0.0625;
    static final double ROPE_DIAMETER = 0.046875;

    enum Material {
        WOOD,
        IRON,
        ROPE
    }

    @FunctionalInterface
    interface Parts {
        /**
         * Receives one box: local centre, half extents, the axis index (0 x, 1 y, 2 z) its grain
         * runs along, a texture offset along that grain, a tint and the material.
         */
        void box(Vec3 local, Vec3 half, int grainAxis, double textureOffset, float tint, Material material);
    }

    private NavyBridgeModel() {}

    static void emit(double width, double thickness, double length, Parts out) {
        // Emits nothing when any dimension is non-finite or not positive.
        if (!Double.isFinite(width)
                || !Double.isFinite(thickness)
                || !Double.isFinite(length)
                || width <= 0.0
                || thickness <= 0.0
                || length <= 0.0) {
            return;
        }
        // Picks the tread count so each tread plus gap is near TREAD_PITCH, at least one: length
        // 1.0 gives round(1.125 / 0.375) = 3.
        int count = Math.max(1, (int) Math.round((length + HAND_GAP) / TREAD_PITCH));
        // The gaps take their share first: (1.0 - 2 * 0.125) / 3 = 0.25, so treads centred at z
        // -0.375, 0 and 0.375 fill the length exactly.
        double treadLength = (length - (count - 1) * HAND_GAP) / count;
        double step = treadLength + HAND_GAP;
        for (int i = 0; i < count; i++) {
            double z = -length * 0.5 + treadLength * 0.5 + i * step;
            out.box(new Vec3(0.0, 0.0, z), new Vec3(width * 0.5, thickness * 0.5, treadLength * 0.5), 0, i * 0.3125, 0.91f + (i % 4) * 0.015f, Material.WOOD);
        }
        double hangerY = -thickness * 0.5 - BEAM_HEIGHT * 0.5;
        for (int side : new int[] {-1, 1}) {
            // Insets each beam from the edge by EDGE_OVERHANG; width 1.0 puts the beams at x =
            // ±0.34375.
            double x = side * (width * 0.5 - EDGE_OVERHANG - BEAM_WIDTH * 0.5);
            out.box(new Vec3(x, hangerY, 0.0), new Vec3(BEAM_WIDTH * 0.5, BEAM_HEIGHT * 0.5, length * 0.5), 2, length * 0.5, 0.82f, Material.WOOD);
            for (int end : new int[] {-1, 1}) {
                double z = end * length * 0.5;
                out.box(new Vec3(x, hangerY + IRON_THICKNESS * 0.5, z + end * IRON_THICKNESS * 0.5), new Vec3((BEAM_WIDTH + 2.0 * IRON_THICKNESS) * 0.5, (BEAM_HEIGHT + IRON_THICKNESS) * 0.5, IRON_THICKNESS * 0.5), 1, 0.0, 1.0f, Material.IRON);
                double hookY = hangerY - BEAM_HEIGHT * 0.5 - IRON_THICKNESS * 0.5;
                out.box(new Vec3(x, hookY, z + end * HOOK_REACH * 0.5), new Vec3((BEAM_WIDTH + 2.0 * IRON_THICKNESS) * 0.5, IRON_THICKNESS * 0.5, HOOK_REACH * 0.5), 2, 0.0, 1.0f, Material.IRON);
                out.box(new Vec3(x, hookY - IRON_THICKNESS * 0.5 - HOOK_DROP * 0.5, z + end * (HOOK_REACH - IRON_THICKNESS * 0.5)), new Vec3((BEAM_WIDTH + 2.0 * IRON_THICKNESS) * 0.5, HOOK_DROP * 0.5, IRON_THICKNESS * 0.5), 1, 0.0, 1.0f, Material.IRON);
                double ropeZ = end * (length * 0.5 - treadLength * 0.5);
                double topY = thickness * 0.5;
                double bottomY = hangerY - BEAM_HEIGHT * 0.5;
                // Caps the rope at a quarter of the tread length, so a 0.1 tread gets a 0.025
                // rope.
                double ropeDiameter = Math.min(ROPE_DIAMETER, treadLength * 0.25);
                // topZ and bottomZ hold heights: the bars lie just above the tread top and just
                // below the beam bottom, and the vertical runs beside the beam close the loop.
                double topZ = topY + ropeDiameter * 0.5;
                double bottomZ = bottomY - ropeDiameter * 0.5;
                out.box(new Vec3(x, topZ, ropeZ), new Vec3(BEAM_WIDTH * 0.5 + ropeDiameter, ropeDiameter * 0.5, ropeDiameter * 0.5), 0, 0.0, 0.95f, Material.ROPE);
                out.box(new Vec3(x, bottomZ, ropeZ), new Vec3(BEAM_WIDTH * 0.5 + ropeDiameter, ropeDiameter * 0.5, ropeDiameter * 0.5), 0, 0.0, 0.85f, Material.ROPE);
                for (int outerSide : new int[] {-1, 1}) {
                    out.box(new Vec3(x + outerSide * (BEAM_WIDTH + ropeDiameter) * 0.5, (topY + bottomY) * 0.5, ropeZ), new Vec3(ropeDiameter * 0.5, (topY - bottomY) * 0.5, ropeDiameter * 0.5), 1, 0.0, 0.9f, Material.ROPE);
                }
            }
        }
    }
}
