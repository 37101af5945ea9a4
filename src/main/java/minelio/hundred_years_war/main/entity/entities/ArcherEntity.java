/*
 * Defines a bow-armed combat unit that shoots arrows at a living target, at a fixed world
 * position, or at both, choosing between a high lobbed arc and a low flat arc. Every shot goes
 * through performRangedAttackInternal, which raises arrow speed from 2.5 to 3.5, asks
 * ProjectileMathUtils for the two launch angles at each speed, and picks one by attack mode, using
 * a 5-block ray from the eyes to reject blocked arcs. The chosen arc is written to the synced
 * USE_ANGLE value. The attack mode and the position-target flag also live in synced entity data
 * and are saved to and loaded from NBT. Target selection and fire checks reuse the same
 * obstruction and lob tests, and the action list always holds the attack-mode and position-attack
 * actions, with the mode index kept in step.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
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
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.ArcherAttackModeAction;
import minelio.hundred_years_war.main.entity.action.PositionAttackAction;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.goals.SkyExposedTargetGoal;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.entity.utils.ProjectileVisibilityUtils;
import minelio.hundred_years_war.main.entity.utils.RangedAttackMode;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AirTrajectory;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.PuppetUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

/**
 * Ranged archer unit that mounts horses and can fire at entities or positions; its shooting logic
 * is self-contained here, and the base class supplies targeting, actions and levelling.
 */
public class ArcherEntity extends BaseCombatEntity implements RangedAttackMob, HorseRider, LightUnit, RangedUnit, CounterLight, Mountable, PositionAttackable {
    /**
     * Registered as the archer's attack reach attribute below, matching its follow range of 100,
     * so a target it can acquire is also within firing distance by default.
     */
    private static final float ATTACK_REACH = 100.0f;
    private static final float MOVEMENT_SPEED = 0.28f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 2.0f;
    private static final float LOB_INACCURACY = 2.0f;
    private static final float DIRECT_INACCURACY = 3.0f;
    /**
     * Arc chosen for the most recent shot: -1 while searching or when no arc was found, 0 for the
     * lobbed arc, 1 for the flat arc; it is synced so clients can read it.
     */
    private static final EntityDataAccessor<Integer> USE_ANGLE =
            SynchedEntityData.defineId(ArcherEntity.class, EntityDataSerializers.INT);
    /**
     * Holds the RangedAttackMode id rather than the enum, so it can use the integer serializer.
     */
    private static final EntityDataAccessor<Integer> ATTACK_MODE =
            SynchedEntityData.defineId(ArcherEntity.class, EntityDataSerializers.INT);
    /**
     * Only this flag is synced; the actual coordinates stay in positionTarget on the side that set
     * them.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET =
            SynchedEntityData.defineId(ArcherEntity.class, EntityDataSerializers.BOOLEAN);

    // Persist last position target
    private Vec3 positionTarget = null;

    // Custom actions
    private ArcherAttackModeAction attackModeAction;

    public ArcherEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts at 1 (flat arc) until the first shot attempt resets it.
        builder.define(USE_ANGLE, 1);
        builder.define(ATTACK_MODE, RangedAttackMode.AUTO.getId());
        builder.define(HAS_POSITION_TARGET, false);
    }

    public static AttributeSupplier.Builder createArcherAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28f)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public double getLightDamageModifier() {
        return 1.1d;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 0.5d;
    }

    @Override
    public double getHorseSpeed() {
        return 0.34D;
    }



    @Override
    public int getBaseAttackAnimationTime() {
        return 15;
    }

    /**
     * Subtracts 0 to 4 from the 15-tick base animation, giving a damage delay of 11 to 15 ticks;
     * the floor of 5 is never reached with these numbers.
     */
    @Override
    public int getAttackDamageTickDelay() {
        Random rand = new Random();
        return Math.max(getBaseAttackAnimationTime() - rand.nextInt(5), 5);
    }

    /**
     * Gives a cooldown of 10 to 17 ticks, drawn fresh on each call.
     */
    @Override
    public int getEntityAttackCoolDownDuration() {
        Random rand = new Random();
        return (10 + rand.nextInt(8));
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
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.CHAINMAIL_LEGGINGS));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.CHAINMAIL_BOOTS));
    }

    /**
     * The coordinates are written only when both the synced flag is set and the field holds a
     * vector, so the flag and the coordinates are read back as a pair.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Save attack mode
        compound.putInt("AttackMode", getAttackMode().getId());
        // Persist last position target
        compound.putBoolean("HasPositionTarget", hasPositionTarget());
        if (hasPositionTarget() && positionTarget != null) {
            compound.putDouble("PositionTargetX", positionTarget.x);
            compound.putDouble("PositionTargetY", positionTarget.y);
            compound.putDouble("PositionTargetZ", positionTarget.z);
        }
    }

    /**
     * A tag without HasPositionTarget reads as false and clears any position target, and a missing
     * AttackMode key leaves the mode at its current value.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Load attack mode
        if (compound.contains("AttackMode")) {
            setAttackMode(RangedAttackMode.fromId(compound.getInt("AttackMode")));
        }
        // Restore last position target
        if (compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            setPositionTarget(new Vec3(x, y, z));
        } else {
            setPositionTarget(null);
        }
    }


    /**
     * Entity attacks use the archer's chosen mode and lead the target's horizontal motion.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        performRangedAttackInternal(null, target, getAttackMode(), true, pullProgress);
    }

    /**
     * Position attacks always lob and never predict motion, because there is no entity to measure
     * velocity from.
     */
    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        performRangedAttackInternal(targetPosition, null, RangedAttackMode.LOB, false, pullProgress);
    }

    /**
     * Compares squared distances to avoid a square root; with the default reach of 100, a point up
     * to 10000 squared blocks away, that is 100 blocks, can be fired at.
     */
    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        if (targetPosition == null) return false;
        double distanceSq = distanceToSqr(targetPosition.x, targetPosition.y, targetPosition.z);
        double attackReach = getAttackReach();
        return distanceSq <= (attackReach * attackReach);
    }

    @Override
    public boolean hasPositionTarget() {
        return entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return positionTarget;
    }

    /**
     * Updates the local vector and the synced flag together, so passing null both clears the
     * target and tells clients there is none.
     */
    @Override
    public void setPositionTarget(Vec3 targetPosition) {
        this.positionTarget = targetPosition;
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
    }

    /**
     * Falls back to the entity's mid-body point when no position is given, predicts only when an
     * entity exists, and fires as if the bow were fully drawn.
     */
    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        if (targetPosition == null && target != null) {
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }
        performRangedAttackInternal(targetPosition, target, getAttackMode(), target != null, 1.0f);
    }

    /**
     * Internal method for ranged attack logic
     *
     * @param targetPosition Target position coordinates, can be null
     * @param target Target entity, can be null
     * @param mode Specified attack mode
     * @param predictTarget Whether to predict target's movement
     * @param pullProgress Bow draw progress (0.0 - 1.0)
     */
    private void performRangedAttackInternal(Vec3 targetPosition, LivingEntity target, RangedAttackMode mode, boolean predictTarget, float pullProgress) {
        // Bails out before any arrow is built, so a blocked archer plays no sound and sets no arc.
        if (!PuppetUtils.mayAttack(this)) return;
        mode = getEffectiveAttackMode(mode);

        // If there is no target position, but there is a target entity, use the target entity's position
        if (targetPosition == null && target != null) {
            targetPosition = new Vec3(
                    target.getX(),
                    target.getY(0.5),
                    target.getZ()
            );
        }

        // Verify target position
        if (targetPosition == null) {
            return; // No target position, exit
        }

        // If in FLAT mode and obstacle check is required
        if (mode == RangedAttackMode.FLAT && target != null && isObstructed(target)) {
            return;
        }

        // Calculate the position offset between target position and the arrow's starting position
        ItemStack bowStack = getItemInHand(InteractionHand.MAIN_HAND);
        // The arrow is built here so its spawn height can serve as the origin for dy and it can
        // act as the entity in ray checks; it joins the world only at the end, if an arc is found.
        AbstractArrow arrow = ProjectileUtil.getMobArrow(ArcherEntity.this, new ItemStack(Items.ARROW), pullProgress, bowStack.isEmpty() ? null : bowStack);
        // The attribute is tripled, so a fresh archer with 2.0 ranged damage makes a 6.0 arrow
        // before any flat-arc reduction.
        arrow.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE) * 3);

        // Horizontal offsets are taken from the archer's feet position, while the vertical offset
        // is taken from the arrow's spawn height, because the angle solver needs the drop from
        // where the arrow actually starts.
        double dx = targetPosition.x - getX();
        double dz = targetPosition.z - getZ();
        double targetY = target != null ? target.getY(0.5) : targetPosition.y;
        double dy = targetY - arrow.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);

        // If distance is 0, cannot shoot
        if (distance == 0) {
            return;
        }

        // The search starts at 2.5 and adds 0.25 per pass, so at most five speeds are tried: 2.5,
        // 2.75, 3.0, 3.25 and 3.5.
        float velocity = 2.5f;
        double gravity = 0.05;
        double useAngle = Double.NaN;

        // Maximum arrow speed limit
        float maxArrowSpeed = 3.5f;
        // Spread passed to shoot for lobbed arcs; flat arcs replace it with DIRECT_INACCURACY
        // below.
        float miss = 2.0f;
        // Marks that no arc has been found yet; the check after the loop relies on this -1 to
        // detect failure.
        setUseAngle(-1); // Reset angle selection

        // Try to find an appropriate arrow speed and angle
        while (velocity <= maxArrowSpeed) {
            // Index 0 is the high arc and index 1 the low arc; NaN means that speed cannot reach
            // the target on that arc.
            double[] angles = calculateLaunchAngles(velocity, gravity, distance, dy);

            // Selection logic for different modes
            if (mode == RangedAttackMode.LOB) {
                // Lob mode prioritizes high arc
                if (!Double.isNaN(angles[0])) {
                    useAngle = angles[0];
                    setUseAngle(0);
                    break;
                }
            } else if (mode == RangedAttackMode.FLAT) {
                // Direct mode prioritizes flat arc and path detection
                if (!Double.isNaN(angles[1])) {
                    // Check path obstacles
                    if (isPathClear(arrow, angles[1], velocity, dx, dy, dz, distance, target)) {
                        useAngle = angles[1];
                        setUseAngle(1);
                        break;
                    }
                }
            } else { // AUTO mode
                // Auto mode tries flat arc first, then high arc when necessary
                if (target == null || isObstructed(target)) {
                    // Only lob arc when no target or obstacles
                    if (!Double.isNaN(angles[0])) {
                        // Check high arc path obstacles
                        if (isPathClear(arrow, angles[0], velocity, dx, dy, dz, distance, target)) {
                            useAngle = angles[0];
                            setUseAngle(0);
                            break;
                        }
                    }
                } else if (!Double.isNaN(angles[1]) || distance < 5) {
                    useAngle = angles[1];
                    setUseAngle(1);
                    break;
                } else if (!Double.isNaN(angles[0])) {
                    // Fallback option: if flat arc fails and high arc path is clear
                    if (isPathClear(arrow, angles[0], velocity, dx, dy, dz, distance, target)) {
                        useAngle = angles[0];
                        setUseAngle(0);
                        break;
                    }
                }
            }

            // Reached only when this speed gave no usable arc; a faster arrow widens the set of
            // reachable angles.
            velocity += 0.25f; // Increase arrow speed and try again
        }

        // If no suitable angle is found, exit
        if (getUseAngle() == -1) {
            return;
        }

        // Calculate target velocity
        Vec3 targetVector = AirTrajectory.aimedVelocity(dx, dy, dz, velocity, useAngle, gravity,
                predictTarget ? TargetPredictionUtils.getHorizontalVelocity(target, 1.0) : Vec3.ZERO);

        // If target vector cannot be calculated, exit
        if (targetVector == null) {
            return;
        }

        // Adjust damage and accuracy based on shooting mode
        if (getUseAngle() == 1) {
            miss = DIRECT_INACCURACY;
            arrow.setBaseDamage(arrow.getBaseDamage() * 0.33);
        }

        // shoot
        arrow.shoot(targetVector.x, targetVector.y, targetVector.z, (float) targetVector.length(), miss);
        playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (getRandom().nextFloat() * 0.4F + 0.8F));
        level().addFreshEntity(arrow);
        // Ends the bow draw so the archer's use state resets after each shot.
        stopUsingItem();
    }

    /**
     * Check if the first blocks of the ballistic path from the eye position are clear
     */
    private boolean isPathClear(AbstractArrow arrow, double angle, float velocity,
                                double dx, double dy, double dz, double distance, LivingEntity target) {
        // Use eye height instead of chest height for path checking
        Vec3 startPos = getEyePosition();

        // Pre-calculate target direction
        Vec3 targetVector = AirTrajectory.aimedVelocity(dx, dy, dz, velocity, angle, 0.05, Vec3.ZERO);
        if (targetVector == null) return false;

        // Calculate endpoint position (only constant 5 blocks length)
        Vec3 direction = targetVector.normalize();
        // Only the first 5 blocks are checked, so obstacles later along the curve do not reject an
        // arc.
        Vec3 endPos = startPos.add(direction.scale(5.0));

        // Use level().clip method for raytrace
        BlockHitResult hitResult = level().clip(new net.minecraft.world.level.ClipContext(
                startPos,
                endPos,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                arrow
        ));

        // Simply check if hit blocks
        return hitResult.getType() == HitResult.Type.MISS;
    }

    /**
     * Calculates the launch angles for an arrow
     * @param velocity arrow velocity
     * @param gravity gravity force (blocks/tick^2)
     * @param horizontalDistance horizontal distance to target
     * @param heightDifference height displacement of arrow to target
     * @return high angle for lobbing at index 0, lower angle for direct fire at index 1
     */
    private double[] calculateLaunchAngles(double velocity, double gravity, double horizontalDistance, double heightDifference) {
        // Callers treat a NaN entry as an angle that cannot be reached at that speed.
        return ProjectileMathUtils.calculateLaunchAngles(velocity, gravity, horizontalDistance, heightDifference);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // These wandering and looking goals sit at priorities 5 to 7, after the goals the base
        // class registers.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected void initCustomActions() {
        // The action starts at the mode index read at this point; getActions keeps it matching
        // later mode changes.
        attackModeAction = new ArcherAttackModeAction(getAttackMode().getId());
        super.getActions().add(attackModeAction);
    }

    /**
     * Each call first adds any missing actions and then copies the synced attack mode into the
     * mode action, so a mode loaded from NBT or set elsewhere shows correctly.
     */
    @Override
    public List<Action> getActions() {
        // Make sure custom actions are present and the attack mode state is in sync
        updateActionVisibility();
        if (attackModeAction != null) {
            attackModeAction.setStateIndex(getAttackMode().getId());
        }
        return super.getActions();
    }

    @Override
    public void addTargetSelector() {
        Predicate<LivingEntity> unifiedPredicate = this::isValidTarget;
        // Candidates are filtered through isValidTarget, so only entities this archer can hit by
        // some arc, or reach for naval combat, are picked.
        targetSelector.addGoal(1, new SkyExposedTargetGoal(this, LivingEntity.class, 10, true, false, unifiedPredicate));
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if (!super.isValidTarget(potentialTarget)) return false;
        // Uses any trajectory regardless of the current mode, so a flat-mode archer may still
        // select a target it could only lob at; canFireAtTarget applies the mode.
        return canAttackTargetWithAnyTrajectory(potentialTarget) || canApproachNavalCombatTarget(potentialTarget);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        if (!super.canFireAtTarget(target)) return false;
        return canAttackTargetWithMode(target, getEffectiveAttackMode(this.getAttackMode()));
    }

    /**
     * Maps each mode to its feasibility test: flat needs a clear line, lob needs a clear lob arc,
     * and auto accepts either.
     */
    private boolean canAttackTargetWithMode(LivingEntity target, RangedAttackMode mode) {
        if (target == null) return false;

        // Try different attack methods based on mode
        if (mode == RangedAttackMode.FLAT) {
            return canDirectAttackTarget(target);
        } else if (mode == RangedAttackMode.LOB) {
            return canLobAttackTarget(target);
        } else { // AUTO mode
            return canAttackTargetWithAnyTrajectory(target);
        }
    }

    /**
     * The cheap line check runs first; the lob search, which builds an arrow and casts rays, runs
     * only when the line is blocked.
     */
    private boolean canAttackTargetWithAnyTrajectory(LivingEntity target) {
        if (target == null) return false;

        // Check direct attack
        if (canDirectAttackTarget(target)) {
            return true;
        }

        // Check lob attack
        return canLobAttackTarget(target);
    }

    private boolean canDirectAttackTarget(LivingEntity target) {
        if (target == null) return false;

        // Check if there is a direct path
        if (!isObstructed(target)) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean canTrackTargetWithoutLineOfSight(LivingEntity target) {
        // Only non-flat modes keep tracking an unseen target, and only while a lob trajectory to
        // it is allowed.
        return getEffectiveAttackMode(getAttackMode()) != RangedAttackMode.FLAT
                && ProjectileVisibilityUtils.canUseLobTrajectory(this, target);
    }

    /**
     * Repeats the shooting speed search for the high arc alone, answering whether any speed from
     * 2.5 to 3.5 gives a lob whose first 5 blocks are clear.
     */
    private boolean canLobAttackTarget(LivingEntity target) {
        if (target == null) return false;
        if (!ProjectileVisibilityUtils.canUseLobTrajectory(this, target)) return false;

        // Check lob path
        // Calculate the position offset between target position and the arrow's starting position
        AbstractArrow arrow = ProjectileUtil.getMobArrow(ArcherEntity.this, new ItemStack(Items.ARROW), 1.0f, getItemInHand(InteractionHand.MAIN_HAND).isEmpty() ? null : getItemInHand(InteractionHand.MAIN_HAND) );
        Vec3 targetPosition = new Vec3(
                target.getX(),
                target.getY(0.5),
                target.getZ()
        );

        double dx = targetPosition.x - getX();
        double dz = targetPosition.z - getZ();
        double dy = targetPosition.y - arrow.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);

        // If distance is 0, cannot shoot
        if (distance == 0) {
            return false;
        }

        // Maximum arrow speed limit
        float maxArrowSpeed = 3.5f;
        double gravity = 0.05;

        // Try to find an appropriate arrow speed and angle
        for (float velocity = 2.5f; velocity <= maxArrowSpeed; velocity += 0.25f) {
            double[] angles = calculateLaunchAngles(velocity, gravity, distance, dy);

            // Check the lob angle and its path
            if (!Double.isNaN(angles[0])) {
                if (isPathClear(arrow, angles[0], velocity, dx, dy, dz, distance, target)) {
                    return true; // Found a clear lob attack path
                }
            }
        }
        return false;
    }

    /**
     * Decodes the synced id, so the mode reads the same on client and server.
     */
    public RangedAttackMode getAttackMode() {
        return RangedAttackMode.fromId(entityData.get(ATTACK_MODE));
    }

    /**
     * Null is stored as AUTO, so the synced id always names a real mode.
     */
    public void setAttackMode(RangedAttackMode mode) {
        if (mode == null) {
            mode = RangedAttackMode.AUTO;
        }
        entityData.set(ATTACK_MODE, mode.getId());
    }

    public int getUseAngle() {
        return entityData.get(USE_ANGLE);
    }

    public void setUseAngle(int useAngle) {
        this.entityData.set(USE_ANGLE, useAngle);
    }

    /**
     * Treats a missing mode as AUTO, so the shooting and fire checks can branch on a non-null
     * value.
     */
    private RangedAttackMode getEffectiveAttackMode(RangedAttackMode mode) {
        if (mode == null) return RangedAttackMode.AUTO;
        return mode;
    }

    /**
     * Update the visibility of custom actions
     * Archer uses custom action filtering logic
     */
    private void updateActionVisibility() {
        // Edits the base list in place; the contains check and the instanceof scan stop repeated
        // calls from adding duplicates.
        List<Action> actions = super.getActions();

        // Archer-specific logic: always show attack mode actions
        if (attackModeAction != null && !actions.contains(attackModeAction)) {
            actions.add(attackModeAction);
        }

        // Check if position attack action exists, if not, add it
        boolean hasPositionAttack = actions.stream()
            .anyMatch(action -> action instanceof PositionAttackAction);
        if (!hasPositionAttack) {
            actions.add(new PositionAttackAction());
        }
    }

    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    public Item getScrollType() {
        Item scroll;
        // Equipment levels 0 to 3 map to the numbered archer scrolls and 4 to the leather scroll;
        // any other level gives null.
        switch (getEquipmentLevel()) {
            case 0:
                scroll = HywItemRegistry.SCROLL_ARCHER.get();
                break;
            case 1:
                scroll = HywItemRegistry.SCROLL_ARCHER_1.get();
                break;
            case 2:
                scroll = HywItemRegistry.SCROLL_ARCHER_2.get();
                break;
            case 3:
                scroll = HywItemRegistry.SCROLL_ARCHER_3.get();
                break;
            case 4:
                scroll = HywItemRegistry.SCROLL_ARCHER_LEATHER.get();
                break;
            default:
                scroll = null;
        }
        return scroll;
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();
        // Each level adds 0.1 to base ranged damage, for example 2.0 to 2.1, which the tripling in
        // a shot turns into 6.3.
        AttributeInstance rangedAttack = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttack != null) {
            rangedAttack.setBaseValue(rangedAttack.getBaseValue() + 0.1);
        }
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    /**
     * True only while the base class's target reference is set; it does not check that the target
     * is alive or in range.
     */
    @Override
    public boolean hasValidTarget() {
        return this.getHywTarget() != null;
    }
}
