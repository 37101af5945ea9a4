/*
 * Whether this player may edit unit skins, and their supporter tier for the tier-gated skin
 * packs. Both come only from a supporter check; until a check grants them the player has no
 * permission and tier 0. This build has no supporter service configured, so a check (at start,
 * or from the refresh button) always ends without permission. Refreshes are limited to one per
 * cooldown period.
 */
package minelio.hundred_years_war.client.skin;

import net.minecraft.Util;

import minelio.hundred_years_war.main.utils.HywLogger;

public final class EntitySkinPermissionClientManager {
    private static final long REFRESH_COOLDOWN_MS = 30_000L;

    private static volatile boolean skinPermission;
    private static volatile int supporterTier;
    private static volatile boolean requestInFlight;
    private static volatile long lastRequestAt = Long.MIN_VALUE / 2;

    private EntitySkinPermissionClientManager() {
    }

    public static void initialize() {
        skinPermission = false;
        supporterTier = 0;
        runCheck();
    }

    public static boolean hasSkinPermission() {
        return skinPermission;
    }

    public static int getSupporterTier() {
        return supporterTier;
    }

    /**
     * Tier 0 content is open to everyone; higher tiers need at least that supporter tier.
     */
    public static boolean hasSupporterTier(int requiredTier) {
        return requiredTier <= 0 || supporterTier >= requiredTier;
    }

    public static int getRefreshCooldownSeconds() {
        long remaining = lastRequestAt + REFRESH_COOLDOWN_MS - Util.getMillis();
        return remaining <= 0 ? 0 : (int) ((remaining + 999) / 1000);
    }

    public static boolean isRequestInFlight() {
        return requestInFlight;
    }

    public static void requestRefresh() {
        if (requestInFlight || getRefreshCooldownSeconds() > 0) {
            return;
        }
        runCheck();
    }

    private static void runCheck() {
        requestInFlight = true;
        lastRequestAt = Util.getMillis();
        try {
            // No supporter service is reachable from this build: the answer is "not a supporter".
            skinPermission = false;
            supporterTier = 0;
            HywLogger.LOGGER.debug("Skin permission check: no supporter service configured, permission not granted");
        } finally {
            requestInFlight = false;
        }
    }
}
