/*
 * Where the server treats a player as looking from, and how far the RTS camera may stray. In
 * freecam the tracking position is the stored camera position, otherwise the player's body. A
 * survival or adventure player's camera is kept inside a cube of freecamSurvivalRange blocks
 * around the body on every axis, the same box the client draws as the freecam boundary; creative
 * and spectator players are not limited.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.config.ServerModConfig;

public final class FreecamTrackingHelper {
    private FreecamTrackingHelper() {
    }

    public static Vec3 getTrackingPosition(ServerPlayer player) {
        Vec3 camera = FreecamStateManager.isPlayerInFreecam(player)
                ? FreecamStateManager.getPlayerFreecamPosition(player) : null;
        return camera != null ? camera : player.position();
    }

    /**
     * A range of 100 with the body at x = 0 turns a requested x = 150 into 100. A non-finite
     * request falls back to the body position.
     */
    public static Vec3 clampToAllowedRange(ServerPlayer player, Vec3 position) {
        Vec3 anchor = player.position();
        if (position == null || !Double.isFinite(position.x) || !Double.isFinite(position.y) || !Double.isFinite(position.z)) {
            return anchor;
        }
        if (player.isCreative() || player.isSpectator()) {
            return position;
        }
        double range = Math.max(0.0, ServerModConfig.INSTANCE.freecamSurvivalRange);
        return new Vec3(
                Mth.clamp(position.x, anchor.x - range, anchor.x + range),
                Mth.clamp(position.y, anchor.y - range, anchor.y + range),
                Mth.clamp(position.z, anchor.z - range, anchor.z + range));
    }
}
