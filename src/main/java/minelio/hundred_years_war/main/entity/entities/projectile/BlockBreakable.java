/*
 * Projectiles that can break blocks where they hit. BlockBreakHandler reads the radius, the
 * hardest block that may break, the most blocks per hit and the base chance per block, and does
 * nothing while canBreakBlocks is false; shooters switch it on in siege mode.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

public interface BlockBreakable {
    boolean canBreakBlocks();

    void setCanBreakBlocks(boolean canBreak);

    float getBreakRadius();

    float getMaxBreakableHardness();

    int getMaxBreakableBlocks();

    float getBaseBreakProbability();
}
