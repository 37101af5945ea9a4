// Stand-in for com.tacz.guns.api.entity.IGunOperator (TaCZ): the shooter side TaCZ mixes into every LivingEntity; the stand-in LivingEntity implements it, and its state and work are in the entity's ShooterDataHolder.
package com.tacz.guns.api.entity;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IGunOperator {
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        return (IGunOperator) entity;
    }

    ShooterDataHolder getDataHolder();

    private LivingEntity shooter() {
        return (LivingEntity) this;
    }

    default void initialData() {
        getDataHolder().initialData();
    }

    default void draw(Supplier<ItemStack> gunSupplier) {
        getDataHolder().draw(shooter(), gunSupplier);
    }

    default void aim(boolean aiming) {
        getDataHolder().aiming = aiming;
    }

    /** Pitch and yaw in degrees, as the entity's xRot and yRot. */
    default ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw) {
        return getDataHolder().shoot(shooter(), pitch.get(), yaw.get());
    }

    default void reload() {
        getDataHolder().reload(shooter());
    }

    default void bolt() {
        getDataHolder().bolt(shooter());
    }

    /** Milliseconds left before the next shot. */
    default long getSynShootCoolDown() {
        return getDataHolder().millisLeft(shooter(), getDataHolder().nextShotAt);
    }

    /** Milliseconds left of the draw. */
    default long getSynDrawCoolDown() {
        return getDataHolder().millisLeft(shooter(), getDataHolder().drawDoneAt);
    }

    default boolean getSynIsAiming() {
        return getDataHolder().aiming;
    }
}
