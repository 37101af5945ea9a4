/*
 * Lead ball of handgonnes, matchlocks and organ guns. It flies like an arrow with the damage its
 * shooter sets, never drops an item, and is gone on its first impact instead of sticking in the
 * ground.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BulletEntity extends AbstractArrow {
    public BulletEntity(EntityType<? extends BulletEntity> entityType, LivingEntity shooter, Level level) {
        super(entityType, shooter, level, new ItemStack(HywItemRegistry.BULLET.get()), null);
    }

    public BulletEntity(EntityType<? extends BulletEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        if (!this.level().isClientSide) {
            this.discard();
        }
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return ItemStack.EMPTY;
    }

    @Override
    protected SoundEvent getDefaultHitGroundSoundEvent() {
        return SoundEvents.STONE_HIT;
    }
}
