/*
 * Switch for the third-person TaCZ gun animations on NPCs. The client setup calls init once when
 * both TaCZ and PlayerAnimator are present; the gun poses themselves are applied by the TaCZ
 * animation mixins, which the mixin plugin only loads in that same case.
 */
package minelio.hundred_years_war.client.utils;

import minelio.hundred_years_war.main.utils.HywLogger;

public final class HywTaczNpcAnimationCompat {
    private static boolean initialized;

    private HywTaczNpcAnimationCompat() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        HywLogger.taczNpcAnimationInfo(HywLogger.LOGGER, "TaCZ NPC gun animations enabled (PlayerAnimator present)");
    }
}
