/*
 * Reports whether a samurai's katana counts as sheathed: the sheathed flag must be set,
 * usingEpicFight() must be false and no attack animation may be running.
 */
package minelio.hundred_years_war.client.models.eastasia;

import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.main.entity.entities.eastasia.JapaneseSamuraiEntity;

public final class SamuraiKatanaVisuals {
    private SamuraiKatanaVisuals() {
    }

    public static boolean isSheathed(LivingEntity entity) {
        return entity instanceof JapaneseSamuraiEntity samurai && samurai.isKatanaSheathed()
                && !samurai.usingEpicFight() && !BetterCombatClientIntegration.hasActiveAttackAnimation(samurai);
    }
}
