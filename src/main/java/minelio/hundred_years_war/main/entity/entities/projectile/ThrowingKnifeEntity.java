/*
 * A thrown knife that flies like an arrow, cannot be picked up, and is shown with the
 * throwing-knife item through ItemSupplier. Each server tick it checks whether the knife is
 * stalled in mid-air, meaning not in the ground and nearly motionless, and removes it after 60
 * such ticks in a row. Arrow impact sounds are swapped for a higher-pitched trident hit.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class ThrowingKnifeEntity extends AbstractArrow implements ItemSupplier {
    private int stuckTicks;

    public ThrowingKnifeEntity(EntityType<? extends ThrowingKnifeEntity> type, Level level) {
        super(type, level);
        // Both constructors disallow pickup. An entity loaded by type alone therefore behaves the
        // same as one thrown by an owner.
        this.pickup = Pickup.DISALLOWED;
    }

    public ThrowingKnifeEntity(Level level, LivingEntity owner) {
        super(HywEntityRegistry.THROWING_KNIFE_PROJECTILE.get(), owner, level, new ItemStack(HywItemRegistry.THROWING_KNIFE.get()), new ItemStack(HywItemRegistry.THROWING_KNIFE.get()));
        this.pickup = Pickup.DISALLOWED;
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(HywItemRegistry.THROWING_KNIFE.get());
    }

    @Override
    public ItemStack getItem() {
        // A new stack is returned on each call, so callers cannot change shared state through it.
        return new ItemStack(HywItemRegistry.THROWING_KNIFE.get());
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide) {
            // A squared speed below 1.0E-4 means under 0.01 blocks per tick. Knives stuck in the
            // ground are excluded here, so they are left to the base arrow's handling.
            if (!this.inGround && this.getDeltaMovement().lengthSqr() < 1.0E-4D) {
                this.stuckTicks++;
                // 60 consecutive stalled ticks is 3 seconds. Any real movement, or landing in the
                // ground, resets the count to zero.
                if (this.stuckTicks >= 60) {
                    this.discard();
                }
            } else {
                this.stuckTicks = 0;
            }
        }
    }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (sound == SoundEvents.ARROW_HIT || sound == SoundEvents.ARROW_HIT_PLAYER) {
            // The pitch is raised by 20%. For example, a requested pitch of 1.0 plays at 1.2.
            super.playSound(SoundEvents.TRIDENT_HIT, volume, pitch * 1.2F);
        } else {
            super.playSound(sound, volume, pitch);
        }
    }
}
