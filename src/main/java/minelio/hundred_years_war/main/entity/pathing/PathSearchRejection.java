/*
 * Lists the reasons a path search can reject a candidate, each paired with a fixed colour given as
 * red, green and blue floats from 0 to 1; NONE carries zero in all three channels.
 */
package minelio.hundred_years_war.main.entity.pathing;

public enum PathSearchRejection {
    NONE(0.0F, 0.0F, 0.0F),
    CLEARANCE(1.0F, 0.15F, 0.15F),
    SUPPORT(0.15F, 0.4F, 1.0F),
    HEIGHT(1.0F, 0.2F, 0.85F),
    GATE(0.65F, 0.25F, 1.0F),
    TRAPDOOR(0.65F, 0.35F, 0.1F),
    UNAVAILABLE(1.0F, 1.0F, 1.0F),
    BOUNDS(0.65F, 0.65F, 0.05F),
    EVALUATOR(0.55F, 0.55F, 0.55F),
    PAVISE(0.05F, 0.5F, 0.4F),
    MALUS(0.55F, 0.05F, 0.1F),
    NEIGHBOR(0.8F, 0.5F, 0.7F),
    DIAGONAL(0.7F, 0.7F, 0.9F),
    CLOSED(0.3F, 0.4F, 0.3F),
    DOMINATED(0.45F, 0.55F, 0.7F),
    BUFFER(0.9F, 0.6F, 0.4F);

    /**
     * The components are final and set once per constant, so every use of a reason sees the same
     * colour.
     */
    public final float red;
    public final float green;
    public final float blue;

    PathSearchRejection(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

}
