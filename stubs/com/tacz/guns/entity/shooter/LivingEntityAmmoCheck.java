// Stand-in for TaCZ's com.tacz.guns.entity.shooter.LivingEntityAmmoCheck: whether a shooter's reserve ammo is checked (every shooter but a creative player).
package com.tacz.guns.entity.shooter;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class LivingEntityAmmoCheck {
    private final LivingEntity shooter;

    public LivingEntityAmmoCheck(LivingEntity shooter) {
        this.shooter = shooter;
    }

    public boolean needCheckAmmo() {
        return !(shooter instanceof Player player && player.isCreative());
    }
}
