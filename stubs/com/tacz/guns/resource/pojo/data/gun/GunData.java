// Stand-in for com.tacz.guns.resource.pojo.data.gun.GunData (TaCZ): a gun's data from its gun pack (rate of fire, magazine, fire modes, spread, draw and bolt times).
package com.tacz.guns.resource.pojo.data.gun;

import java.util.List;

import com.tacz.guns.api.item.gun.FireMode;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * @param getAmmoAmount      rounds a full magazine holds
 * @param aimInaccuracy      degrees of spread when aimed, else {@code inaccuracy}
 * @param getDrawTime        seconds
 * @param getBoltActionTime  seconds to work the bolt; 0 for a gun that chambers its next round by itself
 */
public record GunData(int roundsPerMinute, int getAmmoAmount, List<FireMode> getFireModeSet, float aimInaccuracy, float inaccuracy,
                      float getDrawTime, float getBoltActionTime) {
    /** Milliseconds between two shots, from the rounds per minute. */
    public long getShootInterval(LivingEntity shooter, FireMode fireMode, ItemStack gun) {
        return 60_000L / roundsPerMinute;
    }

    public float getInaccuracy(InaccuracyType type) {
        return type == InaccuracyType.AIM ? aimInaccuracy : inaccuracy;
    }
}
