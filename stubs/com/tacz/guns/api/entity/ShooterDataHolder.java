// Stand-in for TaCZ's per-shooter state (ShooterDataHolder): the drawn gun, when the draw, the bolt and the shot cooldown end (on the level's clock) and the aim flag; draw, shoot, reload and bolt keep the gun stack's rounds; a shot flies a bullet per pellet.
package com.tacz.guns.api.entity;

import java.util.Optional;
import java.util.function.Supplier;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.entity.shooter.LivingEntityAmmoCheck;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

public final class ShooterDataHolder {
    /** The drawn gun; null until draw. */
    private Supplier<ItemStack> currentGun;
    long drawDoneAt;
    long boltDoneAt;
    long nextShotAt;
    boolean aiming;

    private static long now(LivingEntity shooter) {
        return shooter.level().getGameTime() * 50L;
    }

    long millisLeft(LivingEntity shooter, long at) {
        return Math.max(0L, at - now(shooter));
    }

    private static Optional<CommonGunIndex> index(IGun gun, ItemStack stack) {
        return gun == null ? Optional.empty() : TimelessAPI.getCommonGunIndex(gun.getGunId(stack));
    }

    void initialData() {
        currentGun = null;
        drawDoneAt = boltDoneAt = nextShotAt = 0L;
        aiming = false;
    }

    void draw(LivingEntity shooter, Supplier<ItemStack> gunSupplier) {
        currentGun = gunSupplier;
        ItemStack stack = gunSupplier.get();
        float seconds = index(IGun.getIGunOrNull(stack), stack).map(index -> index.getGunData().getDrawTime()).orElse(0.0F);
        drawDoneAt = now(shooter) + (long) (seconds * 1000.0F);
    }

    ShootResult shoot(LivingEntity shooter, float pitch, float yaw) {
        if (currentGun == null) {
            return ShootResult.NOT_DRAW;
        }
        ItemStack stack = currentGun.get();
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) {
            return ShootResult.NOT_GUN;
        }
        Optional<CommonGunIndex> index = index(gun, stack);
        if (index.isEmpty()) {
            return ShootResult.ID_NOT_EXIST;
        }
        long now = now(shooter);
        if (now < drawDoneAt) {
            return ShootResult.IS_DRAWING;
        }
        if (now < boltDoneAt) {
            return ShootResult.IS_BOLTING;
        }
        if (now < nextShotAt) {
            return ShootResult.COOL_DOWN;
        }
        GunData data = index.get().getGunData();
        if (!gun.hasBulletInBarrel(stack)) {
            int ammo = gun.getCurrentAmmoCount(stack);
            if (ammo <= 0) {
                return ShootResult.NO_AMMO;
            }
            if (data.getBoltActionTime() > 0.0F) {
                return ShootResult.NEED_BOLT;
            }
            // A self-loading gun chambers its next round from the magazine.
            gun.setCurrentAmmoCount(stack, ammo - 1);
        }
        gun.setBulletInBarrel(stack, false);
        nextShotAt = now + data.getShootInterval(shooter, gun.getFireMode(stack), stack);
        BulletData bullet = index.get().getBulletData();
        Vec3 from = shooter.getEyePosition();
        Vec3 to = from.add(Vec3.directionFromRotation(pitch, yaw).scale(bullet.getSpeed() * bullet.getLifeSecond()));
        to = shooter.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter)).getLocation();
        for (int pellet = 0; pellet < bullet.getBulletAmount(); pellet++) {
            new EntityKineticBullet(shooter, bullet.getDamageAmount()).fly(to);
        }
        return ShootResult.SUCCESS;
    }

    /**
     * Fills the magazine of the drawn gun once it is out and its bolt is closed. A shooter whose reserve
     * is checked loads only the ammo it carries, and there is no ammo item here, so it loads none.
     */
    void reload(LivingEntity shooter) {
        ItemStack stack = currentGun == null ? ItemStack.EMPTY : currentGun.get();
        IGun gun = IGun.getIGunOrNull(stack);
        long now = now(shooter);
        if (!new LivingEntityAmmoCheck(shooter).needCheckAmmo() && now >= drawDoneAt && now >= boltDoneAt) {
            index(gun, stack).ifPresent(index -> gun.setCurrentAmmoCount(stack, index.getGunData().getAmmoAmount()));
        }
    }

    /** Works the bolt of the drawn gun: a round from the magazine into the empty chamber. */
    void bolt(LivingEntity shooter) {
        ItemStack stack = currentGun == null ? ItemStack.EMPTY : currentGun.get();
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null || gun.hasBulletInBarrel(stack) || gun.getCurrentAmmoCount(stack) <= 0) {
            return;
        }
        index(gun, stack).ifPresent(index -> {
            gun.setCurrentAmmoCount(stack, gun.getCurrentAmmoCount(stack) - 1);
            gun.setBulletInBarrel(stack, true);
            boltDoneAt = now(shooter) + (long) (index.getGunData().getBoltActionTime() * 1000.0F);
        });
    }
}
