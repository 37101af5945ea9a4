/*
 * Remembers, per player UUID, whether the server has RTS freecam on for that player and where the
 * camera was last reported. The packets that toggle and move the camera write it; sound, selection,
 * puppet and pathing code read it. Turning freecam off also forgets the camera position, so a later
 * session starts from a fresh position. The map is concurrent because readers also run outside
 * the packet work queue.
 */
package minelio.hundred_years_war.main.utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class FreecamStateManager {
    /** Only players in freecam have an entry; position is null until the first one is stored. */
    private static final Map<UUID, Vec3[]> STATES = new ConcurrentHashMap<>();

    private FreecamStateManager() {
    }

    public static boolean isPlayerInFreecam(ServerPlayer player) {
        return player != null && isPlayerInFreecam(player.getUUID());
    }

    public static boolean isPlayerInFreecam(UUID playerId) {
        return playerId != null && STATES.containsKey(playerId);
    }

    public static void setPlayerFreecamState(ServerPlayer player, boolean enabled) {
        if (player == null) {
            return;
        }
        if (enabled) {
            STATES.putIfAbsent(player.getUUID(), new Vec3[1]);
        } else {
            STATES.remove(player.getUUID());
        }
    }

    /** Ignored for a player not in freecam, so a late position packet cannot re-enable it. */
    public static void setPlayerFreecamPosition(ServerPlayer player, Vec3 position) {
        if (player == null) {
            return;
        }
        Vec3[] state = STATES.get(player.getUUID());
        if (state != null) {
            state[0] = position;
        }
    }

    /** Null when the player is not in freecam or no position has been stored yet. */
    public static Vec3 getPlayerFreecamPosition(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        Vec3[] state = STATES.get(player.getUUID());
        return state == null ? null : state[0];
    }

    public static void removePlayerState(UUID playerId) {
        if (playerId != null) {
            STATES.remove(playerId);
        }
    }

    public static void clearAllStates() {
        STATES.clear();
    }
}
