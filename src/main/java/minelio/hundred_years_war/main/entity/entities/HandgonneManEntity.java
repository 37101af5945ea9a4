/*
 * Defines a ranged infantry mob that fires bullet entities along a ballistic arc and leads moving
 * targets. performRangedAttack builds a BulletEntity that carries the ranged-damage attribute. It
 * asks ProjectileMathUtils for a launch angle, then asks AirTrajectory for a velocity that allows
 * for the target's horizontal motion. Only when the bullet spawns does it send muzzle particles
 * and play the shot sound. Attack timing is re-randomized on every call, level-ups raise ranged
 * damage, and both target selection and firing reject obstructed targets.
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
import net.minecraft.world.entity.Mob;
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

public class HandgonneManEntity extends BaseCombatEntity
        implements RangedAttackMob, UseCrossbow, LightUnit, RangedUnit, CounterHeavy, CounterCavalry, Mountable {
    private static final float ATTACK_REACH = 80.0f;
    private static final float MOVEMENT_SPEED = 0.28f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 1.5f;
    /**
     * Synced integer registered with a default of 1 in defineSynchedData, which must run before
     * anything reads or writes it.
     */
    private static final EntityDataAccessor<Integer> USE_ANGLE = SynchedEntityData.defineId(HandgonneManEntity.class,
            EntityDataSerializers.INT);

    public HandgonneManEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(USE_ANGLE, 1);
    }

    /**
     * Follow range and attack reach are both 80, so the mob can track a target as far as it can
     * shoot. Bullet damage comes from the separate ranged-damage attribute (1.5), not from
     * ATTACK_DAMAGE.
     */
    public static AttributeSupplier.Builder createHandgonneManAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28F)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public double getLightDamageModifier() {
        return 1.0;
    }

    @Override
    public double getHeavyDamageModifier() {
        // Multiplier against heavy targets, 20% above the multiplier against light targets.
        return 1.2;
    }

    @Override
    public double getCavalryDamageModifier() {
        return 1.2;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        int baseCooldown = 20;
        return baseCooldown * 1;
    }

    @Override
    public int getAttackDamageTickDelay() {
        Random random = new Random();
        // nextInt(15) yields 0 to 14, so with a base of 20 the delay falls between 6 and 20 ticks.
        // The floor of 5 only takes effect if the base time drops below 19.
        return Math.max(getBaseAttackAnimationTime() - random.nextInt(15), 5);
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        Random random = new Random();
        // Yields a cooldown between 70 and 99 ticks, drawn again on every call.
        return 70 + random.nextInt(30);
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
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.HANDGONNE.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.CHAINMAIL_LEGGINGS));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.CHAINMAIL_BOOTS));
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // The speed seeds the angle solver and the velocity builder, and the inaccuracy is passed
        // to shoot as spread.
        float speed = 10.0f;
        float inaccuracy = 2.5f;

        BulletEntity bulletEntity = new BulletEntity(HywEntityRegistry.BULLET.get(), this, this.level());
        bulletEntity.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));

        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Height is measured from the bullet's own starting Y to the target's mid-height, so the
        // solver works from where the shot leaves.
        double dy = target.getY(0.5D) - bulletEntity.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);

        // Zero horizontal distance means the target is straight above or below; no bullet is
        // spawned.
        if (distance == 0) return;

        double gravity = 0.05D;

        // Only angles[1] is used, and it may be NaN when no angle reaches the target.
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);

        // && binds tighter than ||, so any target closer than 5 blocks is fired at even when
        // angles[1] is NaN. For example, at a distance of 3 with no solution the branch still
        // runs.
        if (!Double.isNaN(angles[1]) && isPathClear(bulletEntity, angles[1], speed, dx, dy, dz, distance, target) || distance < 5) {
            double angle = angles[1];

            Vec3 velocity = AirTrajectory.aimedVelocity(
                    dx,
                    dy,
                    dz,
                    speed,
                    angle,
                    gravity,
                    TargetPredictionUtils.getHorizontalVelocity(target, 1.0)
            );

            // A null velocity means no firing solution: the bullet is dropped and stopUsingItem is
            // not called.
            if (velocity == null) {
                return;
            }

            // Passing the velocity's own length as the power keeps the solved magnitude, so only
            // the inaccuracy scatter is added.
            bulletEntity.shoot(velocity.x, velocity.y, velocity.z, (float) velocity.length(), inaccuracy);
            // Effects are sent only when the world accepts the bullet.
            if (this.level().addFreshEntity(bulletEntity)) {
                Vec3 shotDirection = bulletEntity.getDeltaMovement().normalize();
                // The muzzle point is placed 0.15 below the eyes and 1.5 blocks along the actual
                // shot direction, spread included, so the flash lines up with the bullet.
                Vec3 muzzle = getEyePosition().add(0.0, -0.15, 0.0).add(shotDirection.scale(1.5));
                ServerPacketHandler.sendGunpowderMuzzle(this.level(), GunpowderMuzzleProfile.HANDGONNE,
                        muzzle, shotDirection);
                SiegeSoundProfile.HANDGONNE.playShot(this, muzzle);
            }
            // Runs after every shot attempt that reaches this point, whether or not the bullet
            // spawned.
            this.stopUsingItem();
        }
    }

    // The trajectory check is disabled; every path counts as clear.
    private boolean isPathClear(Entity entity, double angle, float speed, double dx, double dy, double dz, double distance, LivingEntity target) {
        return true;
    }

    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    public Item getScrollType() {
        // Only equipment levels 0, 1 and 4 map to a scroll; any other level, including 2 and 3,
        // returns null.
        return switch (this.getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_HANDGONNE_MAN.get();
            case 1 -> HywItemRegistry.SCROLL_HANDGONNE_MAN_1.get();
            case 4 -> HywItemRegistry.SCROLL_HANDGONNE_MAN_LEATHER.get();
            default -> null;
        };
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // These goals are added at priorities 5 to 7, after whatever the superclass registers.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();

        AttributeInstance rangedAttackDamage = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            // Each level adds 0.1 to base ranged damage; for example, 1.5 becomes 1.6 after one
            // level and 2.0 after five.
            rangedAttackDamage.setBaseValue(rangedAttackDamage.getBaseValue() + 0.1);
        }
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        // An obstructed target stays valid only when a naval approach to it is possible.
        if (isObstructed(potentialTarget) && !canApproachNavalCombatTarget(potentialTarget)) {
            return false;

        }
        return super.isValidTarget(potentialTarget);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // Firing requires an unobstructed target even when the naval exception kept it valid as a
        // target.
        if (isObstructed(target)) {
            return false;
        }
        return super.canFireAtTarget(target);
    }
}
