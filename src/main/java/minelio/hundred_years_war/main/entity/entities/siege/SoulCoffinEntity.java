/*
 * Defines a slow, heavily armoured siege unit that lobs volleys of bolts in steep arcs at a living
 * target or at a fixed map position. Targeting checks, firing checks and the attack itself all
 * rely on the same geometry: a target must sit between 7 and 186 blocks away horizontally and must
 * admit a launch velocity from launchVelocity. Both the entity attack and the position attack end
 * in PerformRangedAttackBoth, which fires five bolts around the aim point and splits the ranged
 * damage between them. Siege mode and the presence of a position target are kept in synched entity
 * data and written to save data. The siege audio controller is ticked with the entity and stopped
 * before removal.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.SiegeModeAction;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.SoulCoffinBoltEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.SkyExposedTargetGoal;
import minelio.hundred_years_war.main.entity.utils.ProjectileVisibilityUtils;
import minelio.hundred_years_war.main.entity.utils.SiegeAudioController;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AirTrajectory;
import minelio.hundred_years_war.main.utils.PuppetUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class SoulCoffinEntity extends BaseCombatEntity implements SiegeUnit, SiegeMode, RangedAttackMob,
        PositionAttackable {
    private final SiegeAudioController siegeAudio = new SiegeAudioController(this);
    /**
     * Used both as follow range and as the custom attack reach attribute, so both attributes start
     * at the same value.
     */
    private static final float ATTACK_REACH = 186F;
    /**
     * Upper bound on launch speed per tick; it is applied only to the drag-free estimate in
     * launchVelocity, not to the velocities the search returns.
     */
    private static final float PROJECTILE_SPEED = 3.5F;
    private static final int VOLLEY_SIZE = 5;
    /**
     * About 1.43: every accepted launch must climb at least 55 degrees, so its vertical speed must
     * be at least this multiple of its horizontal speed.
     */
    private static final double MIN_LAUNCH_SLOPE = Math.tan(Math.toRadians(55D));
    /**
     * Minimum height in blocks that the arc must rise above the higher of the launch origin and
     * the landing point.
     */
    private static final double MIN_ARC_RISE = 8D;

    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> POSITION_TARGET = net.minecraft.network.syncher.SynchedEntityData
            .defineId(SoulCoffinEntity.class, net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> SIEGE_MODE = net.minecraft.network.syncher.SynchedEntityData
            .defineId(SoulCoffinEntity.class, net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);
    /**
     * Only whether a position target exists is synched through POSITION_TARGET; the vector itself
     * is kept here and in save data.
     */
    private Vec3 positionTarget;

    public SoulCoffinEntity(EntityType<? extends PathfinderMob> type, Level world) {
        super(type, world);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(POSITION_TARGET, false);
        builder.define(SIEGE_MODE, false);
    }

    public static AttributeSupplier.Builder createSoulCoffinAttributes() {
        // Attack damage is zero because all harm comes from bolts, each of which takes a fifth of
        // RANGED_ATTACK_DAMAGE (34 / 5 = 6.8).
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100D).add(Attributes.FOLLOW_RANGE, ATTACK_REACH)
                .add(Attributes.MOVEMENT_SPEED, 0.16D).add(Attributes.ATTACK_DAMAGE, 0D)
                .add(Attributes.ARMOR, 12D).add(Attributes.ARMOR_TOUGHNESS, 8D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1D).add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 34D);
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        // Reports the entity the way vanilla reports undead mobs, so healing and harming effects
        // act in reverse on it.
        return true;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.SKELETON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WITHER_SKELETON_DEATH;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return false;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return false;
    }

    @Override
    protected boolean allowBetterCombatAttack() {
        return false;
    }

    @Override
    protected boolean allowEpicFightAttack() {
        return false;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 100;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 22;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 50;
    }

    @Override
    public float getRotationLimit() {
        return 0.6F;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 3D;
    }

    @Override
    public boolean allowsAutomaticReturnToHome() {
        // The unit returns home only when nothing holds it in place: there is no position order,
        // and no target it can prepare against within reach. For example, a valid target 200
        // blocks off (40000 > 186 * 186 = 34596) lets it walk home.
        if (!super.allowsAutomaticReturnToHome()) {
            return false;
        }
        if (hasPositionTarget()) {
            return false;
        }
        LivingEntity target = getHywTarget();
        return target == null || !canPrepareRangedAttackAtTarget(target)
                || distanceToSqr(target) > getAttackReach() * getAttackReach();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.70F;
    }

    @Override
    public int getSkinCounts() {
        return 1;
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_SOUL_COFFIN.get();
    }

    @Override
    public void addTargetSelector() {
        // Candidates must pass isValidTarget, so the 7-block minimum and the lob check also filter
        // which targets are acquired.
        this.targetSelector.addGoal(1, new SkyExposedTargetGoal(this,
                LivingEntity.class, 20, true, false, this::isValidTarget));
    }

    @Override
    public boolean isValidTarget(LivingEntity target) {
        return target != null && super.isValidTarget(target) && isValidRangedTargetGeometry(target);
    }

    // Targets must be at least 7 blocks away horizontally and reachable by a lobbed shot.
    private boolean isValidRangedTargetGeometry(LivingEntity target) {
        // 49 is 7 squared. The vertical offset is ignored, so a target directly below the coffin
        // is rejected however far down it is.
        Vec3 delta = target.position().subtract(position());
        return delta.horizontalDistanceSqr() >= 49D && ProjectileVisibilityUtils.canUseLobTrajectory(this, target);
    }

    @Override
    protected boolean canTrackTargetWithoutLineOfSight(LivingEntity target) {
        // A target can be tracked without line of sight whenever a lobbed shot can reach it.
        return ProjectileVisibilityUtils.canUseLobTrajectory(this, target);
    }

    @Override
    public boolean canPrepareRangedAttackAtTarget(LivingEntity target) {
        return target != null && target.isAlive() && isKnownCombatTarget(target)
                && isValidRangedTargetGeometry(target);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        return target != null && target.isAlive() && isValidTarget(target)
                && canFireAtPosition(target.position());
    }

    @Override
    public boolean canFireAtPosition(Vec3 target) {
        // Non-finite coordinates, a dead unit, movement-only or strict move orders, and a refusal
        // from PuppetUtils all block firing before any trajectory work is done.
        if (target == null || !Double.isFinite(target.x) || !Double.isFinite(target.y)
                || !Double.isFinite(target.z) || !this.isAlive()
                || this.isForceMoveOnly() || this.isStrictMoveCommandActive()
                || !PuppetUtils.mayAttack(this)) {
            return false;
        }
        Vec3 delta = target.subtract(this.position());
        // Measured from the feet, while launchVelocity measures from a point straight above them,
        // so both give the same horizontal distance.
        double horizontalDistanceSq = delta.x * delta.x + delta.z * delta.z;
        if (horizontalDistanceSq < 49D || horizontalDistanceSq > getAttackReach() * getAttackReach()) {
            return false;
        }
        // A position in range still fails when no arc passes the launch search, for example when
        // the first 4 blocks of every candidate arc are blocked.
        return launchVelocity(target) != null;
    }

    private Vec3 getLaunchOrigin() {
        // Bolts spawn 2.66875 blocks above the feet, and launchVelocity takes every height
        // difference from this point.
        return position().add(0D, 2.66875D, 0D);
    }

    private Vec3 launchVelocity(Vec3 target) {
        // Aims at a still target with no added flight time; canFireAtPosition uses it as a yes/no
        // test.
        return launchVelocity(target, 0, Vec3.ZERO);
    }

    private Vec3 launchVelocity(Vec3 target, int extraFlightTicks, Vec3 motion) {
        Vec3 origin = getLaunchOrigin();
        Vec3 delta = target.subtract(origin);
        double distance = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // A landing point almost straight above or below the origin gives no usable horizontal
        // direction, so no arc is offered.
        if (distance < 0.01D) {
            return null;
        }

        double gravity = 0.05D;
        // Smallest tick count n for which a drag-free shot, whose vertical launch speed is dy/n +
        // g(n-1)/2, climbs at least MIN_LAUNCH_SLOPE times its horizontal speed d/n. Solving dy +
        // g n(n-1)/2 >= slope * d gives this root. For d = 30 and dy = 0: (1 + sqrt(1 + 8 * 42.85
        // / 0.05)) / 2 is about 41.9.
        double slopeTicks = (1D + Math.sqrt(Math.max(0D,
                1D + 8D * (MIN_LAUNCH_SLOPE * distance - delta.y) / gravity))) / 2D;
        double apexRise = Math.max(MIN_ARC_RISE, delta.y + MIN_ARC_RISE);
        // Time to rise apexRise and then fall apexRise - dy under continuous gravity. For dy = 0
        // and apexRise = 8 this is 2 * sqrt(0.8) / 0.05, about 35.8 ticks.
        double apexTicks = (Math.sqrt(2D * gravity * apexRise)
                + Math.sqrt(2D * gravity * (apexRise - delta.y))) / gravity;
        // Takes the longer of the two estimates plus the caller's extra ticks; the example gives
        // ceil(41.9) = 42.
        int flightTicks = (int) Math.ceil(Math.max(slopeTicks, apexTicks)) + extraFlightTicks;
        double nominalY = delta.y / flightTicks + gravity * (flightTicks - 1) / 2D;
        // Drag-free speed check: with 42 ticks over 30 blocks, (30/42)^2 + 1.025^2 is about 1.56,
        // below 3.5^2 = 12.25, so the search continues. Targets too far to reach are dropped here.
        if (distance * distance / (flightTicks * flightTicks) + nominalY * nominalY
                > PROJECTILE_SPEED * PROJECTILE_SPEED) {
            return null;
        }
        // Tries flight times in steps of 3 up to 180 ticks and returns the first that passes every
        // check, so the shortest acceptable flight wins.
        for (; flightTicks <= 180; flightTicks += 3) {
            // The aim point is shifted by motion times the flight time, which leads a moving
            // target horizontally; with Vec3.ZERO this is plain aiming.
            Vec3 velocity = AirTrajectory.velocity(
                    delta.x + motion.x * flightTicks, delta.y,
                    delta.z + motion.z * flightTicks, gravity, flightTicks);
            // The slope rule is checked again on the actual launch vector, not on the drag-free
            // estimate.
            if (velocity.y < MIN_LAUNCH_SLOPE * velocity.horizontalDistance()) {
                continue;
            }

            // Binary search for the tick at which the projectile stops rising.
            int low = 0;
            // When the search ends, low is the last tick that passes the rising test and high is
            // the first that fails. The search assumes the test passes up to some tick and fails
            // after it.
            int high = flightTicks;
            while (high - low > 1) {
                int mid = (low + high) >>> 1;
                double travel = AirTrajectory.travel(mid);
                if (velocity.y * (1D - 0.009999990463256836D * travel) > gravity * travel) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
            // Rejects arcs whose top falls on or after the landing tick, and arcs whose height at
            // that tick, built from AirTrajectory's travel and fall terms, stays under apexRise.
            if (high >= flightTicks || velocity.y * AirTrajectory.travel(high)
                    - gravity * AirTrajectory.fall(high) < apexRise) {
                continue;
            }
            // Traces the first 4 blocks along the launch direction against block collision shapes,
            // ignoring fluids. A hit means nearby terrain is in the way, so the next flight time
            // is tried.
            if (level().clip(new ClipContext(origin, origin.add(velocity.normalize().scale(4D)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .getType() != HitResult.Type.MISS) {
                continue;
            }
            return velocity;
        }
        // Every flight time up to 180 failed, so no shot is possible.
        return null;
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Aims at where the target stands now; the target is passed as well so its motion can be
        // led and its validity checked again.
        PerformRangedAttackBoth(target.position(), target);
    }

    @Override
    public void performPositionAttack(Vec3 target, float pullProgress) {
        PerformRangedAttackBoth(target, null);
    }

    @Override
    public void PerformRangedAttackBoth(Vec3 position, LivingEntity target) {
        // Only the server fires. The range and trajectory checks run again here, and an entity
        // target must still be alive and valid.
        if (level().isClientSide || !canFireAtPosition(position)
                || target != null && (!target.isAlive() || !isValidTarget(target))) {
            return;
        }
        Vec3 origin = getLaunchOrigin();
        // This horizontal velocity feeds the motion term of launchVelocity, which leads each bolt.
        Vec3 motion = TargetPredictionUtils.getHorizontalVelocity(target, 1D);
        // A random turn of the whole ring, so successive volleys land in different patterns.
        double rotation = getRandom().nextDouble() * Math.PI * 2D;
        boolean fired = false;
        for (int i = 0; i < VOLLEY_SIZE; i++) {
            // For i = 1 to 4 the angles are rotation plus 0, 90, 180 and 270 degrees. For i = 0
            // the radius is 0, so its angle does not matter and that bolt lands on the aim point.
            double angle = rotation + (i - 1) * Math.PI * 2D / (VOLLEY_SIZE - 1);
            double radius = i == 0 ? 0D : 1.5D + getRandom().nextDouble() * 1.5D;
            // Outer landing points sit 1.5 to 3 blocks from the aim point and 0.15 blocks above
            // it.
            Vec3 landing = position.add(Math.cos(angle) * radius, 0.15D, Math.sin(angle) * radius);
            // Each later bolt gets 2 more ticks of flight (0, 2, 4, 6, 8), so the impacts arrive
            // staggered. A bolt with no valid arc is skipped and the rest of the volley still
            // fires.
            Vec3 velocity = launchVelocity(landing, i * 2, motion);
            if (velocity == null) {
                continue;
            }
            SoulCoffinBoltEntity bolt = HywEntityRegistry.SOUL_COFFIN_BOLT.get().create(level());
            if (bolt == null) {
                continue;
            }
            bolt.setOwner(this);
            bolt.setPos(origin);
            // Damage is split across the full volley size, so skipped bolts lower the total damage
            // instead of raising the share of the others.
            bolt.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE) / VOLLEY_SIZE);
            // Block breaking follows the siege mode at the moment of firing.
            bolt.setCanBreakBlocks(isSiegeModeEnabled());
            bolt.setDeltaMovement(velocity);
            // Records whether any bolt entered the world, so the sound plays only when at least
            // one bolt actually launched.
            fired |= level().addFreshEntity(bolt);
        }
        if (fired) {
            playSound(SoundEvents.SOUL_ESCAPE.value(), 4F, 0.70F);
        }
    }

    @Override
    public boolean isSiegeModeEnabled() {
        return this.entityData.get(SIEGE_MODE);
    }

    @Override
    public void setSiegeModeEnabled(boolean enabled) {
        this.entityData.set(SIEGE_MODE, enabled);
    }

    @Override
    public List<Action> getActions() {
        // Copies the parent list before adding to it, so the parent's list is never changed. The
        // action carries the current siege-mode state.
        List<Action> actions = new ArrayList<>(super.getActions());
        actions.add(new SiegeModeAction(this.isSiegeModeEnabled()));
        return actions;
    }

    @Override
    public boolean hasPositionTarget() {
        return this.entityData.get(POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return this.positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 target) {
        // Any null or non-finite vector clears the target, and the synched flag is always set from
        // the stored field, so the two always agree.
        this.positionTarget = target != null && Double.isFinite(target.x)
                && Double.isFinite(target.y) && Double.isFinite(target.z) ? target : null;
        this.entityData.set(POSITION_TARGET, this.positionTarget != null);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Siege mode is always written; coordinates are written only when a position target
        // exists.
        tag.putBoolean("SoulCoffinSiegeMode", this.isSiegeModeEnabled());
        if (this.positionTarget != null) {
            tag.putDouble("SoulCoffinTargetX", this.positionTarget.x);
            tag.putDouble("SoulCoffinTargetY", this.positionTarget.y);
            tag.putDouble("SoulCoffinTargetZ", this.positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.setSiegeModeEnabled(tag.getBoolean("SoulCoffinSiegeMode"));
        // All three coordinate keys must be present; otherwise the position target is cleared,
        // which also resets the synched flag.
        this.setPositionTarget(tag.contains("SoulCoffinTargetX")
                && tag.contains("SoulCoffinTargetY") && tag.contains("SoulCoffinTargetZ")
                ? new Vec3(tag.getDouble("SoulCoffinTargetX"), tag.getDouble("SoulCoffinTargetY"),
                tag.getDouble("SoulCoffinTargetZ"))
                : null);
    }

    @Override
    public void tick() {
        super.tick();
        // The audio controller is updated after the parent tick, once per tick.
        siegeAudio.tick();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Sounds are stopped before the parent removes the entity.
        siegeAudio.stopAll();
        super.remove(reason);
    }
}
