/*
 * Undead giant, twelve blocks tall: a slow zombie-like colossus that smashes whatever stands in
 * reach and, ordered to bombard a position, hurls boulders at it. A boulder is a trebuchet shot
 * thrown from the giant's shoulder on a high arc; it breaks blocks where it lands, and the attack
 * cycle throws one per cycle while the order stands. The giant raises its arms while it has a
 * target or a position to bombard.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.projectile.TrebuchetsBulletEntity;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AirTrajectory;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;

/**
 * Implements PositionAttackable so an order can give the giant a point to bombard. The point
 * itself lives only in positionTarget; entity data carries just whether one is set, so
 * hasPositionTarget answers the same on both sides while getPositionTarget returns whatever was
 * set on the calling side.
 */
public class HywGiantEntity extends BaseCombatEntity implements HeavyUnit, CounterSiege, PositionAttackable {
    /**
     * Mirrors positionTarget != null; it is defined false in defineSynchedData and written only by
     * setPositionTarget.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET =
            SynchedEntityData.defineId(HywGiantEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Boulders are thrown up to this far; closer than MIN_THROW_DISTANCE the giant would hit
     * itself.
     */
    private static final double MAX_THROW_DISTANCE = 64.0D;
    /**
     * Both bounds are inclusive in canFireAtPosition and are measured in 3D from the giant's feet,
     * not from the shoulder the boulder leaves from.
     */
    private static final double MIN_THROW_DISTANCE = 8.0D;
    /**
     * Set as the base damage of every boulder thrown; how it is dealt on impact is up to the
     * projectile.
     */
    private static final double BOULDER_DAMAGE = 20.0D;

    /**
     * Null means no bombard order. It is saved as three doubles and restored through
     * setPositionTarget so that the synced flag follows it.
     */
    private Vec3 positionTarget;

    public HywGiantEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Knockback resistance 1.0 is the attribute's maximum, so hits do not push the giant. Step
     * height 2.0 lets it walk up two-block ledges without jumping.
     */
    public static AttributeSupplier.Builder createHywGiantAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ATTACK_DAMAGE, 25.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.MAX_HEALTH, 400.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 2.0)
                .add(HywAttributes.ATTACK_REACH, 6.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts false, so a freshly spawned giant has no order until setPositionTarget is called
        // with a non-null point.
        builder.define(HAS_POSITION_TARGET, false);
    }

    @Override
    public boolean hasPositionTarget() {
        // Reads the synced flag rather than testing the field, because on the client the field may
        // never have been set.
        return this.entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 targetPosition) {
        // Field first, then flag; passing null clears both, which is how an order is cancelled.
        this.positionTarget = targetPosition;
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        // This guard also covers PerformRangedAttackBoth when both its arguments are null.
        if (targetPosition == null) {
            return false;
        }
        // Example: a point 40 blocks away horizontally and 10 below gives sqrt(1600 + 100) ≈ 41.2,
        // inside 8..64, so it is allowed. A point 5 blocks away is refused.
        double distance = this.position().distanceTo(targetPosition);
        return distance >= MIN_THROW_DISTANCE && distance <= MAX_THROW_DISTANCE;
    }

    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        // pullProgress is ignored; the position is passed with no entity, so it is used as given.
        PerformRangedAttackBoth(targetPosition, null);
    }

    /**
     * Throws one boulder from shoulder height at the position, or at the entity's feet, on the
     * high arc of the slowest speed (2 to 6 blocks per tick) that reaches it.
     */
    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        // An entity is used only when no position was given; if both are given, the position wins.
        if (targetPosition == null && target != null) {
            targetPosition = target.position();
        }
        // Out of range or null means nothing happens: no boulder is built, and there is no swing
        // and no sound.
        if (!canFireAtPosition(targetPosition)) {
            return;
        }
        // A fresh boulder is made on each call; it reaches the world only if some speed in the
        // loop below yields a velocity.
        TrebuchetsBulletEntity boulder = new TrebuchetsBulletEntity(HywEntityRegistry.TREBUCHETS_BULLET_ENTITY.get(), this, this.level());
        boulder.setBaseDamage(BOULDER_DAMAGE);
        boulder.setCanBreakBlocks(true);
        // Spawned at 85% of the bounding-box height; for a box 12 blocks tall that is 10.2 blocks
        // above the feet.
        boulder.setPos(this.getX(), this.getY() + this.getBbHeight() * 0.85D, this.getZ());
        // The offsets are taken from the spawn point, not the feet, so on level ground dy is
        // negative. distance is horizontal only, as the launch-angle solver expects.
        double dx = targetPosition.x - boulder.getX();
        double dy = targetPosition.y - boulder.getY();
        double dz = targetPosition.z - boulder.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // The solver and aimedVelocity get this same value so that the angle and the velocity
        // describe one arc.
        double gravity = 0.05D;
        // Tries 2.0, 2.25, … 6.0, which is 17 speeds; 0.25 is exact in float, so 6.0 is reached.
        // The first speed that gives both an angle and a velocity is used, so the slowest reaching
        // speed wins. If none does, nothing is thrown.
        for (float speed = 2.0F; speed <= 6.0F; speed += 0.25F) {
            // Takes the first angle the solver returns; NaN means this speed cannot reach the
            // point.
            double angle = ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, dy)[0];
            if (Double.isNaN(angle)) {
                continue;
            }
            Vec3 velocity = AirTrajectory.aimedVelocity(dx, dy, dz, speed, angle, gravity, Vec3.ZERO);
            if (velocity == null) {
                continue;
            }
            // Passing the vector's own length as the power keeps its speed. The 2.0 inaccuracy
            // adds random spread, so boulders scatter around the point.
            boulder.shoot(velocity.x, velocity.y, velocity.z, (float) velocity.length(), 2.0F);
            this.swing(InteractionHand.MAIN_HAND);
            this.playSound(SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 2.0F, 0.5F);
            // Added to the level last, after its position and velocity are set, so it enters
            // already in flight.
            this.level().addFreshEntity(boulder);
            return;
        }
    }

    @Override
    public int getBaseAttackAnimationTime() {
        // The attack animation lasts 20 ticks, and the hit lands at tick 12 of it.
        return 20;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 12;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // nextInt(10) gives 0..9, so the cooldown is 30 to 39 ticks.
        return 30 + getRandom().nextInt(10);
    }

    @Override
    protected void setDefaultEquipment() {
        // Empties the hand and humanoid armour slots; slots of any other type are left as they
        // are.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() == EquipmentSlot.Type.HAND || slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
                this.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Adds only random looking around at priority 7 on top of the base goals.
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        // With this true, instant healing harms the giant and instant damage heals it, as for
        // vanilla undead.
        return true;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ZOMBIE_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.ZOMBIE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ZOMBIE_DEATH;
    }

    @Override
    public Item getScrollType() {
        // One scroll for every equipment level, unlike the levelled skeleton units.
        return HywItemRegistry.SCROLL_GIANT_4.get();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Keys are written only when an order stands; their absence on load means no order.
        if (positionTarget != null) {
            compound.putDouble("PositionTargetX", positionTarget.x);
            compound.putDouble("PositionTargetY", positionTarget.y);
            compound.putDouble("PositionTargetZ", positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // The X key alone decides. Going through setPositionTarget restores the synced flag, and a
        // save without the key clears any target already held.
        setPositionTarget(compound.contains("PositionTargetX")
                ? new Vec3(compound.getDouble("PositionTargetX"), compound.getDouble("PositionTargetY"),
                compound.getDouble("PositionTargetZ"))
                : null);
    }
}
