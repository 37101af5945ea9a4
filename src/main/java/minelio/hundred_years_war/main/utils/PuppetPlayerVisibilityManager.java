/*
 * Hides a player while they ride their puppet in freecam and undoes that afterwards. STATES, keyed
 * by UUID, keeps the player's visibility as it was before the first hide. restore consumes that
 * entry, so repeated hides keep the first snapshot, and clearAll drops every entry without
 * changing any player.
 */
package minelio.hundred_years_war.main.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;

public final class PuppetPlayerVisibilityManager {
    private static final Map<UUID, VisibilityState> STATES = new HashMap<>();

    private PuppetPlayerVisibilityManager() {}

    public static void hideForPuppet(ServerPlayer player) {
        boolean rts = FreecamStateManager.isPlayerInFreecam(player.getUUID());
        if (player.getVehicle() instanceof BaseCombatEntity body && body instanceof IPuppet) {
            body.setPuppetRtsBody(rts);
        }
        // Outside freecam, a hide request turns into a restore.
        if (!rts) {
            restore(player);
            return;
        }
        // Remember the original visibility only once, before hiding the player
        STATES.computeIfAbsent(player.getUUID(), ignored -> new VisibilityState(player.isInvisible(), player.hasEffect(MobEffects.INVISIBILITY)));
        player.setInvisible(true);
    }

    public static void maintainHidden(ServerPlayer player) {
        hideForPuppet(player);
    }

    public static void restore(ServerPlayer player) {
        VisibilityState state = STATES.remove(player.getUUID());
        if (state == null) return;
        // Invisibility that came only from the potion effect is not kept. For example, a player
        // who was hidden only by a potion that has since run out becomes visible again. Spectators
        // stay invisible either way.
        boolean externallyInvisible = state.wasInvisible() && !state.hadVanillaInvisibilityEffect();
        player.setInvisible(externallyInvisible || player.hasEffect(MobEffects.INVISIBILITY) || player.isSpectator());
    }

    public static void clearAll() {
        STATES.clear();
    }

    private record VisibilityState(boolean wasInvisible, boolean hadVanillaInvisibilityEffect) {}
}
