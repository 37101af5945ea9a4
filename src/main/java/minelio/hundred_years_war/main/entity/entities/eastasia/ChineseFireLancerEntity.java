/*
 * Mounted lancer that only charges while it actually holds its fire lance. When it does, the
 * charge gains flat powder damage and each hit causes a small area burst. hasUsableFireLance is
 * the shared gate used by canCharge, performChargeAttack, getChargeBaseDamage and
 * onChargeAttackHit. Losing the lance, or having it stowed for repair, therefore turns off
 * charging and every bonus together. On a hit, the base class resolves the charge first, and then
 * this class adds flame and smoke particles, a sound and splash damage around the target.
 * Equipment tiers are held to 2..3, and equipment replacement is disabled.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Mounted lancer whose fire lance adds powder damage and a small splash on charge hits.
 */
public class ChineseFireLancerEntity extends MountedLancerRiderEntity {

    /**
     * Added to the charge's base damage, and also dealt unscaled to each splash victim.
     */
    private static final float POWDER_DAMAGE = 3.0f;
    /**
     * Used both to grow the entity search box and as the exact center-to-center cutoff.
     */
    private static final double SPLASH_RADIUS = 2.0;

    public ChineseFireLancerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMountedLancerRiderAttributes();
    }

    @Override
    protected ItemStack getDefaultChargeWeapon() {
        return new ItemStack(HywItemRegistry.CHINESE_FIRE_LANCE.get());
    }

    /**
     * All four conditions must hold: the unit is using its charge weapon, the main hand holds the
     * lance, the charge weapon is the lance, and it is not stowed for repair. A lance held in the
     * main hand while another item is the charge weapon does not count.
     */
    private boolean hasUsableFireLance() {
        return isUsingChargeWeapon()
                && getMainHandItem().is(HywItemRegistry.CHINESE_FIRE_LANCE.get())
                && getChargeWeapon().is(HywItemRegistry.CHINESE_FIRE_LANCE.get())
                && !isRepairStowedEquipment(getChargeWeapon());
    }

    @Override
    protected boolean canCharge() {
        return hasUsableFireLance() && super.canCharge();
    }

    @Override
    protected void performChargeAttack() {
        LivingEntity target = getHywTarget();
        // These guards run before the base charge: server side only, AI active, not move-only, not
        // frozen by army recall, lance usable, a target present, and damage allowed by
        // EastAsianCombatEffects. Failing any one of them skips the attack entirely.
        if (!level().isClientSide && !isNoAi() && !shouldMoveOnly() && !isArmyRecallFrozen()
                && hasUsableFireLance() && target != null
                && EastAsianCombatEffects.canDamage(this, target)) {
            super.performChargeAttack();
        }
    }

    @Override
    protected float getChargeBaseDamage() {
        // Example: a base of 8 becomes 11 with a usable lance and stays 8 without one.
        return super.getChargeBaseDamage() + (hasUsableFireLance() ? POWDER_DAMAGE : 0.0f);
    }

    @Override
    protected void onChargeAttackHit(LivingEntity target) {
        super.onChargeAttackHit(target);
        // Checked again after the base hit, so the burst only follows while the lance is still
        // usable. Particles and splash damage need the server level.
        if (!hasUsableFireLance() || !(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        Vec3 center = target.getBoundingBox().getCenter();
        serverLevel.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z,
                28, 0.65, 0.35, 0.65, 0.035);
        serverLevel.sendParticles(ParticleTypes.SMOKE, center.x, center.y, center.z,
                14, 0.4, 0.3, 0.4, 0.02);
        playSound(SoundEvents.FIRECHARGE_USE, 1.0f, 0.9f);

        // Splash damage to other living entities near the struck target.
        for (LivingEntity nearby : serverLevel.getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(SPLASH_RADIUS))) {
            // The inflated box is only a coarse search. This squared test keeps entities whose
            // centers lie within 2 blocks (squared distance 4) of the impact center. The struck
            // target is skipped so it is not hit twice, and each victim also needs damage
            // permission and a clear splash path.
            if (nearby == target || nearby.getBoundingBox().getCenter().distanceToSqr(center)
                    > SPLASH_RADIUS * SPLASH_RADIUS
                    || !EastAsianCombatEffects.canDamage(this, nearby)
                    || !EastAsianCombatEffects.hasClearSplashPath(this, center, nearby)) {
                continue;
            }
            nearby.hurt(damageSources().mobAttack(this), POWDER_DAMAGE);
        }
    }

    @Override
    public Item getScrollType() {
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_CHINESE_FIRE_LANCER_2.get();
            case 3 -> HywItemRegistry.SCROLL_CHINESE_FIRE_LANCER_3.get();
            default -> HywItemRegistry.SCROLL_CHINESE_FIRE_LANCER_2.get();
        };
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Clamps into 2..3. For example, 1 becomes 2 and 5 becomes 3.
        super.setEquipmentLevel(Math.max(2, Math.min(3, level)));
    }

    @Override
    public void setEquipment(int level) {
        // Uses the same 2..3 clamp as setEquipmentLevel, so both entry points agree on the tier.
        super.setEquipment(Math.max(2, Math.min(3, level)));
    }

    @Override
    public int getSkinCounts() {
        return 3;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    protected boolean showIntrinsicArmorByDefault() {
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return false;
    }

    @Override
    protected boolean allowArmorVisibilityToggle() {
        return false;
    }
}
