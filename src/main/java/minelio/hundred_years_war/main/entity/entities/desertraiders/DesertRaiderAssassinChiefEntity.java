/*
 * Desert raider assassin chief: an assassin with a long-handled blade that it carries on its back
 * until it has a target. Its special move is a spinning dash: when a target stands 5 to 14 blocks
 * away and the cooldown has run out, it launches itself at the target for up to a second, like a
 * riptide, and the first enemy it reaches takes one and a half times its damage and is knocked
 * back. The synced dash flag drives the dash pose and spin.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class DesertRaiderAssassinChiefEntity extends DesertRaiderAssassinEntity {
    /**
     * Synced dash flag, set only on the server and read through isDashing; it starts false.
     */
    private static final EntityDataAccessor<Boolean> DASHING =
            SynchedEntityData.defineId(DesertRaiderAssassinChiefEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced flag that starts true, so a new entity shows the blade stowed until a server tick
     * finds a live target.
     */
    private static final EntityDataAccessor<Boolean> WEAPON_ON_BACK =
            SynchedEntityData.defineId(DesertRaiderAssassinChiefEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The dash may start only at distances from 5 to 14 blocks inclusive; at 1.2 blocks per tick
     * for at most 20 ticks it covers up to 24 blocks, enough to close the whole window.
     */
    private static final double DASH_MIN_DISTANCE = 5.0D;
    private static final double DASH_MAX_DISTANCE = 14.0D;
    private static final double DASH_SPEED = 1.2D;
    private static final int DASH_MAX_TICKS = 20;
    /**
     * Cooldown of 160 ticks, which is 8 seconds at 20 ticks per second, counted only on ticks that
     * are not frozen by an army recall.
     */
    private static final int DASH_COOLDOWN_TICKS = 160;

    /**
     * Remaining ticks of the current dash; zero means no dash is running.
     */
    private int dashTicks;
    /**
     * Starts at half the cooldown, 80 ticks, so the first dash comes no sooner than about 4
     * seconds of unfrozen time after the entity is created.
     */
    private int dashCooldown = DASH_COOLDOWN_TICKS / 2;

    public DesertRaiderAssassinChiefEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createDesertRaiderAssassinChiefAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.MAX_HEALTH, 80.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
                .add(HywAttributes.ATTACK_REACH, 3.2);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Both flags are defined after the parent's entries; each needs a default here before
        // entityData.get can read it.
        super.defineSynchedData(builder);
        builder.define(DASHING, false);
        builder.define(WEAPON_ON_BACK, true);
    }

    public boolean isDashing() {
        return this.entityData.get(DASHING);
    }

    public boolean isWeaponOnBack() {
        return this.entityData.get(WEAPON_ON_BACK);
    }

    @Override
    public void tick() {
        super.tick();
        // All dash and flag logic runs on the server only; clients see the result through the two
        // synced flags.
        if (this.level().isClientSide) {
            return;
        }
        LivingEntity target = getHywTarget();
        boolean armed = target != null && target.isAlive();
        // The flag is written only when it disagrees with the target state: a live target with the
        // blade still on the back sets it to false, and losing the target sets it back to true.
        if (isWeaponOnBack() == armed) {
            this.entityData.set(WEAPON_ON_BACK, !armed);
        }
        // The freeze check comes after the weapon flag update but before the cooldown, so while
        // frozen the cooldown does not count down and a running dash does not advance.
        if (isArmyRecallFrozen()) {
            return;
        }
        if (dashCooldown > 0) {
            dashCooldown--;
        }
        // A running dash uses the whole tick, so no new dash can start until endDash resets
        // dashTicks.
        if (dashTicks > 0) {
            tickDash(target);
            return;
        }
        // The entity must be on the ground, so a dash cannot start in mid-air, including right
        // after an earlier dash ends in the air.
        if (armed && dashCooldown == 0 && canExecuteCombatLogic() && this.onGround()) {
            double distance = this.distanceTo(target);
            // The entity must be on the ground, so a dash cannot start in mid-air, including right
            // after an earlier dash ends in the air.
            if (distance >= DASH_MIN_DISTANCE && distance <= DASH_MAX_DISTANCE && this.hasLineOfSight(target)) {
                dashTicks = DASH_MAX_TICKS;
                this.entityData.set(DASHING, true);
                cancelAttackCycle();
                this.playSound(SoundEvents.TRIDENT_RIPTIDE_1.value(), 1.0F, 1.0F);
            }
        }
    }

    /**
     * Flies straight at the target's body; the dash ends on the first hit, when the target is
     * gone, or after DASH_MAX_TICKS.
     */
    private void tickDash(LivingEntity target) {
        // The counter is decremented first, so a dash started at 20 runs at most 20 ticks, timing
        // out on the tick that reaches 0.
        dashTicks--;
        // A dead or missing target still goes through endDash, so the full cooldown applies even
        // though nothing was hit.
        if (target == null || !target.isAlive()) {
            endDash();
            return;
        }
        // The vector runs from this entity's mid-height to the target's mid-height, so the dash
        // aims at the body rather than the feet.
        Vec3 toTarget = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D)
                .subtract(this.position().add(0.0D, this.getBbHeight() * 0.5D, 0.0D));
        // Very short vectors are skipped so a near-zero length is never normalized; the hit check
        // below still runs on those ticks.
        if (toTarget.lengthSqr() > 1.0E-6) {
            Vec3 velocity = toTarget.normalize().scale(DASH_SPEED);
            this.setDeltaMovement(velocity);
            // Pitch follows the velocity; for example, y = 0.6 with a horizontal length of about
            // 1.04 gives atan2 ≈ 30°, so the pitch is -30 and the entity tilts upward toward a
            // higher target.
            this.setXRot((float) -Math.toDegrees(Math.atan2(velocity.y, velocity.horizontalDistance())));
            // hasImpulse marks the new velocity to be sent to clients on this tick.
            this.hasImpulse = true;
        }
        // The own box is grown by 0.6 on every side, so contact counts slightly before the boxes
        // touch.
        if (this.getBoundingBox().inflate(0.6D).intersects(target.getBoundingBox())) {
            // Clearing invulnerableTime lets the dash hit land even if the target was hurt moments
            // earlier.
            target.invulnerableTime = 0;
            // Dash damage is 1.5 times attack damage: with the base 8 the hit deals 12 before
            // armour.
            if (target.hurt(this.damageSources().mobAttack(this),
                    (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.5F)) {
                // Knockback is applied only when hurt accepted the damage; with this entity's
                // position minus the target's as the direction, it pushes the target away from the
                // attacker at strength 1.
                target.knockback(1.0D, this.getX() - target.getX(), this.getZ() - target.getZ());
            }
            // The dash ends on contact even when hurt rejected the damage.
            endDash();
            return;
        }
        if (dashTicks == 0) {
            endDash();
        }
    }

    private void endDash() {
        // Every exit from a dash, whether hit, lost target or timeout, goes through here and
        // restarts the full 160-tick cooldown.
        dashTicks = 0;
        dashCooldown = DASH_COOLDOWN_TICKS;
        this.entityData.set(DASHING, false);
        // Pitch is reset to level because tickDash tilted it along the flight path.
        this.setXRot(0.0F);
        // Horizontal speed is cut to 20% while vertical speed is kept, so a dash at 1.2 slows to
        // 0.24 at once and the entity still falls normally.
        this.setDeltaMovement(this.getDeltaMovement().multiply(0.2D, 1.0D, 0.2D));
    }

    @Override
    protected void setDefaultEquipment() {
        // The long-handled blade is created from the item registry; the synced WEAPON_ON_BACK
        // flag, not the slot, records whether it is drawn.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.LONG_HANDLED_BLADE.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_DESERT_RAIDER_ASSASSIN_CHIEF.get();
    }

    @Override
    public int getSkinCounts() {
        // Returns 1, like the war hound.
        return 1;
    }
}
