/*
 * Stateless timing constants for a salvo, plus a pure function that maps a tick age to a barrel
 * recoil offset.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

/** Cannon firing cadence and recoil curve. */
public final class NavyCannonAnimation {
    /** Ticks between two cannons of one salvo. */
    public static final int SHOT_INTERVAL = 3;
    /** Length of the recoil animation in ticks. */
    public static final int DURATION = 22;

    private NavyCannonAnimation() {}

    /** Quick push-out over two ticks, then a slow smoothstep return. */
    public static float recoil(float age) {
        if (age < 0.0F || age >= DURATION) {
            return 0.0F;
        }
        // Age 0 to 2 maps time 0 to 1 (push out), and age 2 to 22 maps time from 1 back to 0. For
        // example, age 12 gives time 0.5, eased 0.5 and recoil 0.225.
        float time = age < 2.0F ? age / 2.0F : (22.0F - age) / 20.0F;
        float eased = time * time * (3.0F - 2.0F * time);
        return 0.45F * eased;
    }
}
