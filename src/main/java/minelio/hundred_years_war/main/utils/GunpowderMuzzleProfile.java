/*
 * How the muzzle smoke of each gunpowder weapon looks on the client: how many ticks the smoke
 * trail lasts, the particle counts of the first (flash) frame, of each later frame and of the
 * sparks, the muzzle radius and spread of the plume, how far and how fast it reaches, and the
 * particle size. Small arms give a short thin puff, the great bombard a long heavy cloud. The
 * constant is sent by name in GunpowderMuzzlePacket, so the order may change but names may not.
 */
package minelio.hundred_years_war.main.utils;

public enum GunpowderMuzzleProfile {
    HANDGONNE(10, 12, 3, 4, 0.05D, 0.25D, 0.8D, 0.12D, 0.6F),
    MATCHLOCK(10, 10, 3, 3, 0.04D, 0.2D, 0.7D, 0.12D, 0.55F),
    ORGAN_GUN(12, 16, 4, 5, 0.06D, 0.3D, 0.9D, 0.14D, 0.7F),
    LIGHT_CANNON(16, 24, 5, 6, 0.12D, 0.5D, 1.5D, 0.18D, 1.0F),
    CULVERIN(18, 26, 6, 6, 0.12D, 0.55D, 1.8D, 0.2D, 1.05F),
    CANNON(20, 32, 7, 8, 0.18D, 0.7D, 2.2D, 0.22D, 1.2F),
    BOMBARD(24, 40, 8, 10, 0.25D, 0.9D, 2.6D, 0.24D, 1.4F),
    GREAT_BOMBARD(30, 56, 10, 14, 0.35D, 1.2D, 3.2D, 0.28D, 1.7F),
    NAVAL_CANNON(20, 32, 7, 8, 0.18D, 0.7D, 2.2D, 0.22D, 1.2F);

    /** Last age, in ticks, at which trail smoke is emitted; always positive. */
    public final int tailTicks;
    public final int burstCount;
    public final int tailCount;
    public final int sparkCount;
    public final double muzzleRadius;
    public final double spread;
    public final double length;
    public final double speed;
    public final float particleScale;

    GunpowderMuzzleProfile(int tailTicks, int burstCount, int tailCount, int sparkCount, double muzzleRadius,
                           double spread, double length, double speed, float particleScale) {
        this.tailTicks = tailTicks;
        this.burstCount = burstCount;
        this.tailCount = tailCount;
        this.sparkCount = sparkCount;
        this.muzzleRadius = muzzleRadius;
        this.spread = spread;
        this.length = length;
        this.speed = speed;
        this.particleScale = particleScale;
    }
}
