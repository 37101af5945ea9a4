/*
 * The survival range limit of the RTS camera, as the server sends it. A survival or adventure
 * player's camera must stay inside a cube of survivalRange blocks around the player's body on every
 * axis; creative and spectator players, and a range of 0, are not limited. The server applies the
 * same box, so clamping here only keeps the client from drifting past what the server accepts.
 */
package minelio.hundred_years_war.client.freecam.util;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class FreecamRangeLimiter {
    /**
     * Defaults used until the first FreecamSettingsSyncPacket arrives.
     */
    private static double survivalRange = 64.0;
    private static double boundaryWarningDistance = 10.0;

    private FreecamRangeLimiter() {
    }

    public static void applyServerSettings(double range, double warningDistance) {
        survivalRange = Double.isFinite(range) ? Math.max(0.0, range) : 0.0;
        boundaryWarningDistance = Double.isFinite(warningDistance) ? Math.max(0.0, warningDistance) : 0.0;
    }

    public static boolean hasSurvivalRangeLimit(Player player) {
        return player != null && !player.isCreative() && !player.isSpectator() && survivalRange > 0.0;
    }

    public static Vec3 getAnchor(Player player) {
        return player.position();
    }

    public static double getSurvivalRange() {
        return survivalRange;
    }

    public static double getBoundaryWarningDistance() {
        return boundaryWarningDistance;
    }

    /**
     * Distance from the position to the nearest face of the range cube grown by expansion; 0 or
     * less means the position is on or outside that face. Unlimited players get positive infinity.
     */
    public static double distanceToNearestBoundary(Player player, Vec3 position, double expansion) {
        if (!hasSurvivalRangeLimit(player)) {
            return Double.POSITIVE_INFINITY;
        }
        Vec3 anchor = getAnchor(player);
        double half = survivalRange + expansion;
        double dx = half - Math.abs(position.x - anchor.x);
        double dy = half - Math.abs(position.y - anchor.y);
        double dz = half - Math.abs(position.z - anchor.z);
        return Math.min(dx, Math.min(dy, dz));
    }

    /**
     * Returns the position moved back inside the range cube, or unchanged for unlimited players.
     */
    public static Vec3 clamp(Player player, Vec3 position) {
        if (!hasSurvivalRangeLimit(player)) {
            return position;
        }
        Vec3 anchor = getAnchor(player);
        return new Vec3(
                Mth.clamp(position.x, anchor.x - survivalRange, anchor.x + survivalRange),
                Mth.clamp(position.y, anchor.y - survivalRange, anchor.y + survivalRange),
                Mth.clamp(position.z, anchor.z - survivalRange, anchor.z + survivalRange));
    }
}
