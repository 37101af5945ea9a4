/*
 * Shared rider behaviour: default horse speeds and a server-side saddling helper, with
 * implementers supplying their entity and target state.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/**
 * 骑手通用逻辑：马速与给马加鞍。
 */
public interface HorseRider {
    /**
     * 自身作为 LivingEntity。
     */
    LivingEntity asLivingEntity();

    /**
     * 是否有有效目标。
     */
    boolean hasValidTarget();

    /**
     * 原始马速。
     */
    default double getHorseSpeed() {
        return 0.38;
    }

    /**
     * 当前乘坐的马的速度，默认为原始马速。
     */
    default double getMountedSpeed(AbstractHorse mount) {
        // The default ignores which horse is ridden, and implementers can override it per mount.
        return getHorseSpeed();
    }

    /**
     * 给传入的马加鞍（已有鞍则不变；仅在服务端执行）。
     */
    default void ensureHorseSaddled(AbstractHorse horse) {
        // Saddles are only put on server side, and a horse that already has a saddle is left
        // unchanged.
        if (horse == null || horse.level().isClientSide) return;
        if (!horse.isSaddled()) {
            horse.equipSaddle(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SADDLE),
                    net.minecraft.sounds.SoundSource.NEUTRAL);
        }
    }
}
