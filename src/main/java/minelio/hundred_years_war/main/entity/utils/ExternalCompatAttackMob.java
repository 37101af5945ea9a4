package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.entity.LivingEntity;

/**
 * Mobs whose attacks can be started through an external compatibility layer.
 */
public interface ExternalCompatAttackMob {
    boolean usesExternalCompatAttack();

    boolean tryStartExternalCompatAttack(LivingEntity target);
}
