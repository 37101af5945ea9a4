/*
 * Ranged unit that lobs grenades along a computed arc at a moving target. canFireAtTarget, and
 * with it canPrepareRangedAttackAtTarget, only allows an attack when a throw solution exists from
 * the eye-level origin. performRangedAttack then creates the grenade, solves the throw again from
 * the grenade's own spawn point, and launches it with the unit's ranged damage. findThrowVelocity
 * leads the target by its horizontal velocity and searches for the shortest flight time reachable
 * at THROW_SPEED. Equipment is fixed at level 3, the main hand always starts with a grenade, and
 * armor and equipment replacement are turned off.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AirTrajectory;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

/**
 * Grenadier that throws {@link ChineseGrenadeEntity} projectiles at its target.
 */
public class ChineseGrenadierEntity extends BaseCombatEntity
        implements RangedAttackMob, LightUnit, RangedUnit {

    // Maximum release speed of a thrown grenade, in blocks per tick.
    private static final float THROW_SPEED = 1.5f;

    public ChineseGrenadierEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The RANGED_ATTACK_DAMAGE of 6 is copied into every thrown grenade as its base damage.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.ATTACK_DAMAGE, 2.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MAX_HEALTH, 24.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, 24.0D)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 6.0D);
    }

    @Override
    protected void registerGoals() {
        // These goals are added after the base goals with priorities 5 to 7. They only run when no
        // goal with a lower priority number claims the same controls.
        super.registerGoals();
        goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 12;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 6;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 60;
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // Null is rejected first. A target that passes the base check and is not obstructed still
        // fails if no arc reaches it within the flight-time search.
        return target != null
                && super.canFireAtTarget(target)
                && !isObstructed(target)
                && findThrowVelocity(getThrowOrigin(), target) != null;
    }

    @Override
    public boolean canPrepareRangedAttackAtTarget(LivingEntity target) {
        // Preparation uses the same test, so the unit only begins an attack it could complete from
        // its current position.
        return canFireAtTarget(target);
    }

    private Vec3 getThrowOrigin() {
        // Matches the spawn point set by the grenade's owner constructor, so the planning solve
        // and the throwing solve start from the same place.
        return new Vec3(getX(), getEyeY() - 0.1, getZ());
    }

    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        // The power argument is ignored. Nothing is thrown unless EastAsianCombatEffects.canShoot
        // agrees and a grenade is in the main hand.
        if (!EastAsianCombatEffects.canShoot(this, target)
                || !getMainHandItem().is(HywItemRegistry.CHINESE_GRENADE.get())) {
            return;
        }

        ChineseGrenadeEntity grenade = new ChineseGrenadeEntity(level(), this);
        // The throw is solved again from the spawned grenade's position. If the target has moved
        // out of reach since canFireAtTarget, the grenade is never added to the level.
        Vec3 velocity = findThrowVelocity(grenade.position(), target);
        if (velocity == null) {
            return;
        }

        grenade.setBaseDamage((float) getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        // shoot normalizes the direction and scales it by the given speed, so passing the
        // solution's own length reproduces it. The inaccuracy of 1.0 adds a small random spread.
        grenade.shoot(velocity.x, velocity.y, velocity.z, (float) velocity.length(), 1.0f);
        // The swing and sound happen only if the level accepted the grenade.
        if (level().addFreshEntity(grenade)) {
            swing(InteractionHand.MAIN_HAND, true);
            playSound(SoundEvents.SNOWBALL_THROW, 1.0f, 0.75f);
        }
    }

    private Vec3 findThrowVelocity(Vec3 origin, LivingEntity target) {
        // Only horizontal motion is predicted. The aim height is the target's current mid-body.
        Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target, 1.0);
        double dx = target.getX() - origin.x;
        double dy = target.getY(0.5) - origin.y;
        double dz = target.getZ() - origin.z;

        // Scan flight times in half-tick steps and take the first one whose
        // predicted target position is reachable at the release speed.
        for (double ticks = 1.0; ticks <= 60.0; ticks += 0.5) {
            // ticks takes 119 values from 1 to 60 in steps of 0.5. The target's position is
            // extrapolated linearly by that many ticks.
            double predictedX = dx + targetVelocity.x * ticks;
            double predictedZ = dz + targetVelocity.z * ticks;
            // The vertical distance to cover is the height gap raised by 0.03 ×
            // AirTrajectory.fall(ticks).
            double requiredVy = dy + 0.03 * AirTrajectory.fall(ticks);
            double travelTicks = AirTrajectory.travel(ticks);
            // Accepts a time when displacement length divided by travelTicks is at most
            // THROW_SPEED. For example, 12 blocks of displacement with travelTicks 10 needs a
            // speed of 1.2, which is within 1.5, so the vector divided by 10 is returned. Times
            // are scanned upward, so the first match is the shortest feasible flight.
            if (predictedX * predictedX + requiredVy * requiredVy + predictedZ * predictedZ
                    <= THROW_SPEED * THROW_SPEED * travelTicks * travelTicks) {
                return new Vec3(
                        predictedX / travelTicks,
                        requiredVy / travelTicks,
                        predictedZ / travelTicks);
            }
        }
        // Reached when no flight time up to 60 works, for example when the target is too far away
        // or outrunning the throw. Both callers treat null as no attack.
        return null;
    }

    @Override
    protected void setDefaultEquipment() {
        // performRangedAttack requires this grenade in the main hand, so replacing it stops all
        // throwing.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.CHINESE_GRENADE.get()));
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        // Always returns the level 3 scroll, consistent with the equipment level being fixed at 3.
        return HywItemRegistry.SCROLL_CHINESE_GRENADIER_3.get();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // The argument is ignored, and the stored level is always 3.
        super.setEquipmentLevel(3);
    }

    @Override
    public void setEquipment(int level) {
        // As with setEquipmentLevel, any requested level is replaced by 3.
        super.setEquipment(3);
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
