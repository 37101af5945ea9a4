// Stand-in for com.tacz.guns.api.event.common.GunFireEvent (TaCZ): fired when an entity shoots a gun.
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;

public class GunFireEvent {
    private final LivingEntity shooter;

    public GunFireEvent(LivingEntity shooter) {
        this.shooter = shooter;
    }

    public LivingEntity getShooter() {
        return shooter;
    }
}
