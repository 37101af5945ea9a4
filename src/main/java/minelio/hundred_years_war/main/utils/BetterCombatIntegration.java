/*
 * The mod's side of the optional Better Combat mod, whose attack animations HYW melee units play
 * when the compat option is on. Whether the mod is present is asked through ModList, and
 * BaseCombatEntity.usingBetterCombat() adds the config switch. cancelCurrentAttack ends a unit's
 * running Better Combat swing, as skills that take over the unit need: the players tracking the
 * unit are sent the stop animation. Without the mod, or with the compat off, it does nothing.
 */
package minelio.hundred_years_war.main.utils;

import net.neoforged.fml.ModList;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public final class BetterCombatIntegration {
    private static final boolean LOADED = ModList.get().isLoaded("bettercombat");
    /** Fade-out of the stopped animation, in ticks. */
    private static final float STOP_FADE_TICKS = 2.0F;

    private BetterCombatIntegration() {
    }

    public static void cancelCurrentAttack(BaseCombatEntity entity) {
        if (!LOADED || entity == null || entity.level().isClientSide() || !entity.usingBetterCombat()) {
            return;
        }
        ServerPacketHandler.sendBetterCombatAttackAnimationStop(entity, STOP_FADE_TICKS);
    }
}
