/*
 * Maps an animation age to a recoil weight from 0 to 1; pressure fixes a half-tick rise and a
 * return to zero by four ticks.
 */
package minelio.hundred_years_war.client.models.siege;

final class SiegeRecoilAnimation {
    private SiegeRecoilAnimation() {
    }

    // Cubic ease-out up to the peak, then a smoothstep back down to zero by settleTicks.
    static float kick(float age, float peakTicks, float settleTicks) {
        if (age < 0.0F || age >= settleTicks) {
            return 0.0F;
        }
        if (age < peakTicks) {
            float remaining = 1.0F - age / peakTicks;
            return 1.0F - remaining * remaining * remaining;
        }

        float progress = (age - peakTicks) / (settleTicks - peakTicks);
        return 1.0F - progress * progress * (3.0F - 2.0F * progress);
    }

    /**
     * Age 0.25 gives remaining 0.5 and weight 0.875; age 2.25 is halfway down, giving 0.5.
     */
    static float pressure(float age) {
        return kick(age, 0.5F, 4.0F);
    }
}
