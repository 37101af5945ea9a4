// Stand-in for com.tacz.guns.resource.pojo.data.gun.GunData (TaCZ): a gun's data from its gun pack.
package com.tacz.guns.resource.pojo.data.gun;

import java.util.List;

import com.tacz.guns.api.item.gun.FireMode;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public abstract class GunData {
    public abstract List<FireMode> getFireModeSet();

    /** Milliseconds between two shots. */
    public abstract long getShootInterval(LivingEntity shooter, FireMode fireMode, ItemStack gun);

    public abstract int getAmmoAmount();

    public abstract float getInaccuracy(InaccuracyType type);

    /** Seconds. */
    public abstract float getDrawTime();

    /** Seconds. */
    public abstract float getBoltActionTime();
}
