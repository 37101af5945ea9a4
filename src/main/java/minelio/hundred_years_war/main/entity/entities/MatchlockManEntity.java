/*
 * Defines a ranged gunpowder unit that fires BulletEntity projectiles on a ballistic arc, with a
 * matchlock and full chainmail as default equipment. performRangedAttack reads the ranged damage
 * attribute and solves a launch angle with ProjectileMathUtils. It turns that angle into a
 * velocity that leads the target with AirTrajectory, then spawns the bullet. Muzzle effects are
 * sent and a sound is played only if the bullet spawns. Targeting rejects obstructed targets
 * unless a naval approach is possible, and firing rejects them outright. A level-up adds to the
 * base stats a small ranged damage increase.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CounterCavalry;
import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AirTrajectory;
import minelio.hundred_years_war.main.utils.GunpowderMuzzleProfile;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.SiegeSoundProfile;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class MatchlockManEntity extends BaseCombatEntity implements RangedAttackMob, UseCrossbow, LightUnit, RangedUnit, CounterHeavy, CounterCavalry, Mountable {

    /**
     * Reach of 100 matches the FOLLOW_RANGE of 100 set in the attribute builder.
     */
    private static final float ATTACK_REACH = 100;
    private static final float MOVEMENT_SPEED = 0.28f;
    /**
     * Becomes the default value of HywAttributes.RANGED_ATTACK_DAMAGE, which performRangedAttack
     * reads for each bullet.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 2f;
    /**
     * Synced integer key registered on this class, with its default value of 1 supplied in
     * defineSynchedData.
     */
    private static final EntityDataAccessor<Integer> USE_ANGLE =
            SynchedEntityData.defineId(MatchlockManEntity.class, EntityDataSerializers.INT);

    public MatchlockManEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The key must be defined here, after the parent's entries, before any get or set on the
        // entity data.
        builder.define(USE_ANGLE, 1);
    }

    public static AttributeSupplier.Builder createMatchlockManAttributes() {
        return createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public double getLightDamageModifier() {
        return 1;
    }

    @Override
    public double getHeavyDamageModifier() {
        // 1.2 against heavy units, matching the cavalry value below, while light units get no
        // bonus at 1.
        return 1.2;
    }

    @Override
    public double getCavalryDamageModifier() {
        return 1.2;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        int baseCooldown = 20;
        return baseCooldown;
    }

    @Override
    public int getAttackDamageTickDelay() {
        Random random = new Random();
        // nextInt(15) gives 0 to 14, so the delay ranges from 20 − 14 = 6 up to 20 ticks.
        return Math.max(getBaseAttackAnimationTime() - random.nextInt(15),5);
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        Random random = new Random();
        // Reload-like cooldown of 100 to 139 ticks, roughly five to seven seconds.
        return 100 + random.nextInt(40);
    }

    @Override
    public void tick() {
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();
    }

    @Override
    protected void setDefaultEquipment(){
        // The main hand gets the registered matchlock item and the off hand is cleared. The four
        // armor slots get chainmail.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.MATCHLOCK.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.CHAINMAIL_LEGGINGS));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.CHAINMAIL_BOOTS));
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Speed 12 and gravity 0.05 are the inputs to both the angle solver and aimedVelocity.
        // Inaccuracy 1 adds spread in shoot.
        float speed = 12.0F;
        float inaccuracy = 1.0f;
        BulletEntity bulletEntity = new BulletEntity(HywEntityRegistry.BULLET.get(), this, this.level());

        double baseDamage = 2.0;
        AttributeInstance rangedDamageAttr = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedDamageAttr != null) {
            // The attribute value, including level-up increases, replaces the 2.0 fallback. The
            // fallback is used only when the attribute is absent.
            baseDamage = rangedDamageAttr.getValue();
        }
        bulletEntity.setBaseDamage(baseDamage);

        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // dx and dz are measured between the two entities' positions. dy runs from the bullet's Y
        // to the target's mid-height.
        double dy = target.getY(0.5D) - bulletEntity.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);

        // A horizontal distance of zero returns before anything is spawned, so no bullet or
        // effects appear.
        if (distance == 0) return; // Avoid division by zero if entity is directly on top of the target

        double gravity = 0.05D;

        // Only angles[1] is used below. The solver can report NaN there when no arc reaches the
        // target at this speed.
        double[] angles = this.calculateLaunchAngles(speed, gravity, distance, dy);

        // Fires when the solved angle is a number and isPathClear agrees. It also fires within 5
        // blocks regardless of the angle check.
        if ((!Double.isNaN(angles[1]) && isPathClear(bulletEntity, angles[1], speed, dx, dy, dz, distance, target)) || distance < 5) {
            double angle = angles[1];
            // The target's horizontal velocity is passed in so the returned velocity leads a
            // moving target.
            Vec3 velocity = AirTrajectory.aimedVelocity(dx, dy, dz, speed, angle, gravity,
                    TargetPredictionUtils.getHorizontalVelocity(target, 1.0D));
            // A null velocity aborts the shot without spawning the bullet or calling
            // stopUsingItem.
            if (velocity == null) {
                return;
            }

            // The velocity's own length is passed as the speed, so the aimed direction and
            // magnitude are kept apart from the inaccuracy spread.
            bulletEntity.shoot(velocity.x, velocity.y, velocity.z, (float)velocity.length(), inaccuracy);

            // Muzzle particles and sound happen only if the world accepted the bullet.
            if (this.level().addFreshEntity(bulletEntity)) {
                Vec3 shotDirection = bulletEntity.getDeltaMovement().normalize();
                // The muzzle point is 0.15 below the eyes and 1.5 blocks along the normalized shot
                // direction.
                Vec3 muzzle = this.getEyePosition()
                        .add(0.0D, -0.15D, 0.0D)
                        .add(shotDirection.scale(1.5D));
                ServerPacketHandler.sendGunpowderMuzzle(
                        this.level(),
                        GunpowderMuzzleProfile.MATCHLOCK,
                        muzzle,
                        shotDirection);
                SiegeSoundProfile.MATCHLOCK.playShot(this, muzzle);
            }

            // Stop using the item
            this.stopUsingItem();
        }
    }

    /**
     * Always returns true, so the check in performRangedAttack passes whenever angles[1] is a
     * number.
     */
    private boolean isPathClear(Entity entity, double angle, float velocity, double dx, double dy, double dz, double distance, LivingEntity target) {
        return true;
    }

    /**
     * Delegates to ProjectileMathUtils with speed, gravity, horizontal distance and height
     * difference.
     */
    private double[] calculateLaunchAngles(double velocity, double g, double d, double deltaH) {
        return ProjectileMathUtils.calculateLaunchAngles(velocity, g, d, deltaH);
    }


    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    public Item getScrollType() {
        // Only equipment levels 2 and 3 have a scroll, and every other level returns null.
        return switch (this.getEquipmentLevel()) {
            case 2 ->  HywItemRegistry.SCROLL_MATCHLOCK_MAN_2.get();
            case 3 ->  HywItemRegistry.SCROLL_MATCHLOCK_MAN_3.get();
            default -> null;
        };
    }

    @Override
    protected void registerGoals() {
        // Base goals come first, then stroll at 0.75 speed, look-at-player and look-around at
        // priorities 5 to 7.
        super.registerGoals();
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }


    @Override
    protected void increaseStatsOnLevelUp() {
        // The base level-up runs first, then 0.1 is added to ranged damage, so one level takes 2.0
        // to 2.1.
        super.increaseStatsOnLevelUp();
        var rangedAttackDamage = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            rangedAttackDamage.setBaseValue(rangedAttackDamage.getBaseValue() + 0.1);
        }
    }

    // Wall blocking checks delegated to BaseCombatEntity.isObstructed().
    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        // An obstructed target stays valid only when canApproachNavalCombatTarget allows it.
        // Otherwise it is rejected before the base checks run.
        if (this.isObstructed(potentialTarget) && !this.canApproachNavalCombatTarget(potentialTarget)) {
            return false;
        }
        return super.isValidTarget(potentialTarget);
    }

    // Block firing when the target is obstructed.
    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // Obstruction blocks firing even for a target kept valid by the naval exception above. The
        // unit can then close in without shooting through the obstruction.
        if (this.isObstructed(target)) {
            return false;
        }
        return super.canFireAtTarget(target);
    }

}
