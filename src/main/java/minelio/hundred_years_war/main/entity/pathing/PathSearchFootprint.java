/*
 * A validated horizontal search size and centre position, with factories for corner-anchored
 * integer footprints and square centred ones.
 */
package minelio.hundred_years_war.main.entity.pathing;

/**
 * Horizontal footprint of a path search. {@code offsetX/Z} locate the centre
 * inside the footprint.
 */
public record PathSearchFootprint(float width, float depth, float offsetX, float offsetZ) {
    /**
     * A single cell with its centre at (0.5, 0.5).
     */
    public static final PathSearchFootprint CELL = anchored(1, 1);

    /**
     * Sizes must be finite and positive; offsets need only be finite, so they may be negative or
     * lie beyond the size.
     */
    public PathSearchFootprint {
        if (!Float.isFinite(width) || !Float.isFinite(depth) || width <= 0.0F || depth <= 0.0F
                || !Float.isFinite(offsetX) || !Float.isFinite(offsetZ)) {
            throw new IllegalArgumentException("Invalid search footprint");
        }
    }

    /**
     * Places the centre at the middle. Example: anchored(3, 2) gives offsets 1.5 and 1.0.
     */
    public static PathSearchFootprint anchored(int width, int depth) {
        return new PathSearchFootprint(width, depth, width * 0.5F, depth * 0.5F);
    }

    /**
     * One width is used for both sides, and one centring value for both offsets.
     */
    public static PathSearchFootprint centered(float width, double centring) {
        return new PathSearchFootprint(width, width, (float) centring, (float) centring);
    }
}
