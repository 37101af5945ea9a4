/*
 * Each time it is called, the method syncs a speed modifier on the horse being ridden. It works
 * only when the implementer is also a HorseRider. The horse is frozen while charging at a valid
 * target and released otherwise.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;

/**
 * 当单位骑在马上时，通过此接口根据冲锋状态动态修改马的移速属性。
 */
public interface Chargeable {
    boolean isCharging();

    default UUID getChargeSpeedModifierUUID() {
        // A fixed id, so that every call finds, adds or removes the same modifier rather than
        // stacking new ones.
        return UUID.fromString("550e8400-e29b-41d4-a716-446655440010");
    }

    /**
     * 当骑在马上时，根据是否冲锋动态修改马的移速属性。
     * 逻辑：isCharging() 且 有有效目标 → 给马挂 -100% 移速（不可移动）
     *       否则（不冲锋，或冲锋但无目标） → 移除修饰，马正常跑
     */
    default void manageHorseChargeSpeed() {
        if (this instanceof HorseRider horseRider) {
            if (horseRider.asLivingEntity().getVehicle() instanceof AbstractHorse horse) {
                AttributeInstance speedAttr = horse.getAttribute(Attributes.MOVEMENT_SPEED);
                if (speedAttr == null) return;
                // Charging without a valid target counts as not stopped, so the horse keeps
                // moving.
                boolean shouldBeStopped = isCharging() && horseRider.hasValidTarget();
                UUID modId = getChargeSpeedModifierUUID();
                AttributeModifier existing = speedAttr.getModifier(AttributeModifierIdUtil.id(modId));
                if (shouldBeStopped) {
                    // Adding only when absent keeps the call idempotent from one tick to the next.
                    // A multiplier of -1.0 on ADD_MULTIPLIED_TOTAL scales the final speed by 0.
                    if (existing == null) {
                        speedAttr.addTransientModifier(new AttributeModifier(AttributeModifierIdUtil.id(modId),
                                -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                    }
                } else {
                    // The modifier is transient, so it is not saved with the horse. Removal
                    // happens here, or when the rider leaves the horse (the implementer's
                    // removeVehicle), since this method finds no horse once the rider is off.
                    if (existing != null) {
                        speedAttr.removeModifier(AttributeModifierIdUtil.id(modId));
                    }
                }
            }
        }
    }

}
