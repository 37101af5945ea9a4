// Stand-in for com.tacz.guns.api.entity.IGunOperator (TaCZ): the shooter side TaCZ mixes into every LivingEntity; here no entity carries it.
package com.tacz.guns.api.entity;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IGunOperator {
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        return (IGunOperator) entity;
    }

    void initialData();

    void draw(Supplier<ItemStack> gunSupplier);

    void aim(boolean aiming);

    ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw);

    void reload();

    void bolt();

    long getSynShootCoolDown();

    long getSynDrawCoolDown();

    boolean getSynIsAiming();
}
