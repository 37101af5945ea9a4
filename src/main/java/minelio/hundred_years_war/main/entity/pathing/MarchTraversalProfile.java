/*
 * Holds a marching body's grid footprint, physical size, step and fall limits, door, float, fence
 * and gate abilities, and forbidden node types. The shorter constructor sets breachesGates to
 * false. restricts compares this profile with an earlier one.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.Set;

/**
 * Body dimensions and traversal abilities used for march pathing.
 */
public record MarchTraversalProfile(int width, int height, double physicalWidth, double physicalHeight,
                                    double stepHeight, int fallDistance, boolean opensDoors,
                                    boolean passesDoors, boolean floats, boolean walksFences,
                                    Set<String> forbiddenTypes, boolean breachesGates) {
    MarchTraversalProfile(int width, int height, double physicalWidth, double physicalHeight,
                          double stepHeight, int fallDistance, boolean opensDoors,
                          boolean passesDoors, boolean floats, boolean walksFences,
                          Set<String> forbiddenTypes) {
        this(width, height, physicalWidth, physicalHeight, stepHeight, fallDistance,
                opensDoors, passesDoors, floats, walksFences, forbiddenTypes, false);
    }

    /**
     * Set.copyOf stores an unmodifiable copy, so later changes to the caller's set have no effect,
     * and it throws on a null set or a null element.
     */
    public MarchTraversalProfile {
        forbiddenTypes = Set.copyOf(forbiddenTypes);
    }

    /**
     * True when this profile can traverse less than previous in any respect: a larger size, a
     * lower step, a shorter fall, a lost ability, or a forbidden type that previous did not
     * forbid. Doubles get a 1.0E-6 tolerance, so stepHeight 0.5999999 against 0.6 gives 0.6000009
     * < 0.6, which is false and does not count as a restriction.
     */
    boolean restricts(MarchTraversalProfile previous) {
        return width > previous.width
                || height > previous.height
                || physicalWidth > previous.physicalWidth + 1.0E-6D
                || physicalHeight > previous.physicalHeight + 1.0E-6D
                || stepHeight + 1.0E-6D < previous.stepHeight
                || fallDistance < previous.fallDistance
                || previous.opensDoors && !opensDoors
                || previous.passesDoors && !passesDoors
                || previous.floats && !floats
                || previous.walksFences && !walksFences
                || previous.breachesGates && !breachesGates
                || !previous.forbiddenTypes.containsAll(forbiddenTypes);
    }
}
