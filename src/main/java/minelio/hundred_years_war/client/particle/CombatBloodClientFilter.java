/*
 * Client-side gates for blood effects, based on ClientModConfig. allowsScope checks the global
 * toggle and the setting that limits blood to flagged units; allowsVictim adds checks on the
 * entity itself.
 */
package minelio.hundred_years_war.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.client.models.HywSkeletonModel;
import minelio.hundred_years_war.client.models.HywSkeletonSiegeEngineerModel;
import minelio.hundred_years_war.main.utils.CombatBloodEffects;

public final class CombatBloodClientFilter {
    private CombatBloodClientFilter() { }

    public static boolean allowsScope(boolean hywUnit) {
        var config = ClientModConfig.INSTANCE;
        // For example, with blood on and the flagged-units-only setting on, an unflagged call
        // returns false.
        return config.enableCombatBloodParticles
                && (!config.combatBloodOnlyHywUnits || hywUnit);
    }

    public static boolean allowsVictim(LivingEntity victim, boolean hywUnit) {
        if (!allowsScope(hywUnit)) return false;
        // Checks run in order, and the cheaper config check rejects first.
        if (CombatBloodEffects.hasNoBlood(victim)) return false;
        // Entities rendered with a skeleton model do not bleed.
        EntityRenderer<? super LivingEntity> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(victim);
        // Entities without a living renderer skip the model check and are allowed.
        if (renderer instanceof LivingEntityRenderer<?, ?> livingRenderer) {
            Object model = livingRenderer.getModel();
            if (model instanceof SkeletonModel<?>
                    || model instanceof HywSkeletonModel
                    || model instanceof HywSkeletonSiegeEngineerModel) return false;
        }
        return true;
    }
}
