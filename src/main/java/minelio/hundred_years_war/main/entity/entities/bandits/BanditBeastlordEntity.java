/*
 * A heavy bandit melee unit that, on the server, switches between its inherited combat and two
 * timed skills: summoning one temporary brown bear next to itself, and roaring to empower that
 * bear. tick runs a small state machine kept in synced entity data (SKILL and SKILL_TICKS), so
 * clients can read the wind-up. Cooldowns and the bear's UUID and expiry are plain server fields
 * saved to NBT. A skill starts only after a throttled check finds a valid target, winds up while
 * the unit is pinned in place, and resolves when its counter reaches zero.
 * onSummonedBearTerminated, called here and public for outside callers, frees the single summon
 * slot.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.BetterCombatIntegration;
import minelio.hundred_years_war.main.utils.PuppetUtils;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class BanditBeastlordEntity extends BaseCombatEntity implements HeavyUnit {
    /**
     * Skill ids stored in the SKILL value; 0 means idle, and readAdditionalSaveData turns any
     * other unknown id back into idle.
     */
    private static final int SKILL_NONE = 0;
    private static final int SKILL_SUMMON = 1;
    private static final int SKILL_ROAR = 2;

    /**
     * All durations are game ticks, so the 30-tick summon wind-up takes 1.5 seconds at 20 ticks
     * per second. The 100-tick failure cooldown is reused when a roar fails or is cancelled.
     */
    private static final int SUMMON_WINDUP_TICKS = 30;
    private static final int SUMMON_COOLDOWN_TICKS = 500;
    private static final int SUMMON_FAILURE_COOLDOWN_TICKS = 100;
    private static final int ROAR_WINDUP_TICKS = 20;
    private static final int ROAR_COOLDOWN_TICKS = 320;
    private static final int ROAR_DURATION_TICKS = 160;
    private static final double ROAR_RANGE = 12.0D;
    /**
     * Copied from the beastlord onto its bear in summonBear, so the bear carries the same marker.
     */
    private static final String SPAWN_POINT_SOURCE_TAG = "hundred_years_war.spawn_point_spawned";

    /**
     * SKILL holds one of the SKILL_ ids; SKILL_TICKS holds the wind-up ticks left.
     */
    private static final EntityDataAccessor<Integer> SKILL =
            SynchedEntityData.defineId(BanditBeastlordEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SKILL_TICKS =
            SynchedEntityData.defineId(BanditBeastlordEntity.class, EntityDataSerializers.INT);

    /**
     * Non-null while a summoned bear holds the only summon slot; a new summon is tried only when
     * it is null. The expiry is an absolute game time, after which refreshSummonSlot frees the
     * slot even if the bear still exists.
     */
    private UUID activeBearUUID;
    private long activeBearExpiryGameTime;
    /**
     * Each cooldown drops by one per unfrozen server tick and stops at 0; a skill can start only
     * at 0.
     */
    private int summonCooldown;
    private int roarCooldown;
    /**
     * Throttle for skill checks. It is reset to 10 and counts 10 down to 0 over ten ticks that
     * each return early, so a check runs every 11th tick.
     */
    private int nextSkillCheckTicks;

    public BanditBeastlordEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        // A step height of one block lets this unit walk up full blocks without jumping.
        this.setAttributeBaseValue(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SKILL, SKILL_NONE);
        builder.define(SKILL_TICKS, 0);
    }

    /**
     * High health (160) and knockback resistance (0.85) with modest base damage; the cleave in
     * doHurtTarget scales from the ATTACK_DAMAGE value.
     */
    public static AttributeSupplier.Builder createBanditBeastlordAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.ATTACK_DAMAGE, 3.6D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 0.0D)
                .add(Attributes.MAX_HEALTH, 160.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.85D)
                .add(HywAttributes.ATTACK_REACH, 3.2D);
    }

    @Override
    protected void setDefaultEquipment() {
        // The war horn set here is also restored by migrateLegacyHeldItems when the intrinsic
        // offhand is empty.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.BEASTLORD_GREATAXE.get()));
        setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(HywItemRegistry.BEASTLORD_WAR_HORN.get()));
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.LEATHER_LEGGINGS));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS));
    }

    @Override
    protected void registerGoals() {
        // These goals use priorities 5 to 7 and are added before the base class's goals; in the
        // goal selector lower numbers win.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.65D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    public void tick() {
        // While frozen, any skill in progress is cancelled with a failure cooldown. Because of the
        // early return, the cooldowns do not count down while frozen.
        if (isArmyRecallFrozen()) {
            if (!this.level().isClientSide) cancelSkillWithFailureCooldown();
            super.tick();
            return;
        }

        if (!this.level().isClientSide) {
            if (this.summonCooldown > 0) this.summonCooldown--;
            if (this.roarCooldown > 0) this.roarCooldown--;
        }

        // While a skill winds up, suppress attacks and movement on the server.
        if (!this.level().isClientSide && isUsingBeastSkill()) {
            // Losing the target ends the wind-up. Otherwise the attack cycle is cancelled and the
            // unit is pinned again before super.tick, and then again afterwards, so movement set
            // by goals during super.tick is also zeroed.
            if (getSkillTarget() == null) {
                cancelSkillWithFailureCooldown();
            } else {
                cancelAttackCycle();
                BetterCombatIntegration.cancelCurrentAttack(this);
                holdSkillPosition();
            }
        }

        super.tick();

        // Skill logic below runs only on the server, for a living entity that is still in the
        // world.
        if (!(this.level() instanceof ServerLevel serverLevel) || !this.isAlive() || this.isRemoved()) return;
        // Runs every tick, before the throttle, so a dead or expired bear frees the slot quickly.
        refreshSummonSlot(serverLevel);

        if (!hasBeastSkillPermission()) {
            cancelSkillWithFailureCooldown();
            return;
        }

        // While a skill is active the throttled checks pause, and tickSkill advances the wind-up
        // once per tick.
        if (isUsingBeastSkill()) {
            if (getSkillTarget() == null) {
                cancelSkillWithFailureCooldown();
                return;
            }
            holdSkillPosition();
            tickSkill(serverLevel);
            return;
        }

        if (this.nextSkillCheckTicks > 0) {
            this.nextSkillCheckTicks--;
            return;
        }
        this.nextSkillCheckTicks = 10;
        LivingEntity target = getSkillTarget();
        // No new skill starts in the middle of a melee attack.
        if (target == null || this.isAttacking()) return;

        // Summoning takes priority over roaring, and roaring needs a loaded bear. Example: when a
        // bear dies, onSummonedBearTerminated raises summonCooldown to at least 100, so no new
        // summon starts for at least 100 ticks; a nearby bear can still be roared at in that time.
        if (this.activeBearUUID == null && this.summonCooldown == 0) {
            startSkill(SKILL_SUMMON, SUMMON_WINDUP_TICKS);
            return;
        }

        BanditBrownBearEntity bear = getLoadedActiveBear(serverLevel);
        if (this.roarCooldown == 0 && canEmpowerBear(bear)) {
            startSkill(SKILL_ROAR, ROAR_WINDUP_TICKS);
        }
    }

    /**
     * The target must be alive, in this level, valid, and within 32 blocks; the distances are
     * compared squared, so the limit is 1024.
     */
    private LivingEntity getSkillTarget() {
        if (!hasBeastSkillPermission()) return null;
        LivingEntity target = getHywTargetForPursuitMovement();
        return target != null && target.isAlive() && !target.isRemoved()
                && target.level() == this.level()
                && isValidTarget(target)
                && distanceToSqr(target) <= 32.0D * 32.0D
                ? target : null;
    }

    /**
     * Checks the target again, then clears any melee swing or charge before writing the synced
     * skill state. That is why doHurtTarget and the attack permission overrides see the skill at
     * once.
     */
    private void startSkill(int skill, int ticks) {
        if (getSkillTarget() == null) return;
        cancelAttackCycle();
        BetterCombatIntegration.cancelCurrentAttack(this);
        endGenericCharge();
        this.entityData.set(SKILL, skill);
        this.entityData.set(SKILL_TICKS, ticks);
        holdSkillPosition();
    }

    /**
     * Counts down one tick per call; a summon set to 30 resolves on the 30th call, when remaining
     * reaches 0.
     */
    private void tickSkill(ServerLevel serverLevel) {
        if (getSkillTarget() == null) {
            cancelSkillWithFailureCooldown();
            return;
        }

        int remaining = Math.max(0, getSkillTicks() - 1);
        this.entityData.set(SKILL_TICKS, remaining);
        if (remaining > 0) return;

        if (isSummoning()) {
            // The null check stops a second bear if the slot was filled during the wind-up.
            // Success gives the full 500-tick cooldown; failure gives 100.
            boolean summoned = this.activeBearUUID == null && summonBear(serverLevel);
            this.summonCooldown = summoned ? SUMMON_COOLDOWN_TICKS : SUMMON_FAILURE_COOLDOWN_TICKS;
        } else if (isRoaring()) {
            // The bear is checked again at the moment of the roar, since it may have died, moved
            // away or been frozen during the wind-up; a failed roar costs 100 ticks instead of
            // 320.
            BanditBrownBearEntity bear = getLoadedActiveBear(serverLevel);
            if (canEmpowerBear(bear)) {
                bear.empowerFromBeastlord(ROAR_DURATION_TICKS);
                serverLevel.playSound(null, this.blockPosition(), SoundEvents.RAVAGER_ROAR,
                        SoundSource.HOSTILE, 1.0F, 0.85F);
                serverLevel.sendParticles(ParticleTypes.POOF, this.getX(), this.getY() + this.getBbHeight() * 0.7D,
                        this.getZ(), 12, 0.65D, 0.30D, 0.65D, 0.03D);
                this.roarCooldown = ROAR_COOLDOWN_TICKS;
            } else {
                this.roarCooldown = SUMMON_FAILURE_COOLDOWN_TICKS;
            }
        }
        finishSkill();
    }

    private boolean hasBeastSkillPermission() {
        // Every condition must hold: alive, in the world, not frozen, running its own AI, not in
        // move-only mode, allowed to attack, and not riding anything.
        return this.isAlive() && !this.isRemoved() && !isArmyRecallFrozen()
                && isEffectiveAi() && !shouldMoveOnly()
                && PuppetUtils.mayAttack(this) && !this.isPassenger();
    }

    private void cancelSkillWithFailureCooldown() {
        if (!isUsingBeastSkill()) return;
        // Uses max so a longer cooldown already running is never shortened.
        if (isSummoning()) this.summonCooldown = Math.max(this.summonCooldown, SUMMON_FAILURE_COOLDOWN_TICKS);
        else this.roarCooldown = Math.max(this.roarCooldown, SUMMON_FAILURE_COOLDOWN_TICKS);
        finishSkill();
    }

    private void finishSkill() {
        this.entityData.set(SKILL, SKILL_NONE);
        this.entityData.set(SKILL_TICKS, 0);
        // Resetting the throttle adds a gap of about half a second before the next skill can be
        // chosen.
        this.nextSkillCheckTicks = 10;
    }

    private void holdSkillPosition() {
        // Stops every movement source (navigation, cross-domain travel, path state, move control
        // and input axes) so the unit stands still during the wind-up.
        this.getNavigation().stop();
        stopCrossDomainMovement();
        PathfindingUtil.clearMovement(this);
        this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0D);
        this.setXxa(0.0F);
        this.setZza(0.0F);
        this.setSpeed(0.0F);
        Vec3 movement = this.getDeltaMovement();
        // Horizontal velocity is cleared but vertical velocity is kept, so the unit still falls or
        // lands normally.
        this.setDeltaMovement(0.0D, movement.y, 0.0D);
    }

    private void refreshSummonSlot(ServerLevel serverLevel) {
        // The slot is freed when the expiry time passes, whether or not the bear is loaded. It is
        // also freed early only when a loaded bear that names this unit as summoner reports it is
        // confirmed dead, so an unloaded bear keeps the slot until expiry.
        if (this.activeBearUUID == null) return;
        if (serverLevel.getGameTime() >= this.activeBearExpiryGameTime) {
            onSummonedBearTerminated(this.activeBearUUID);
            return;
        }
        Entity entity = serverLevel.getEntity(this.activeBearUUID);
        if (entity instanceof BanditBrownBearEntity bear
                && this.getUUID().equals(bear.getSummonerUUID()) && bear.isConfirmedDead()) {
            onSummonedBearTerminated(this.activeBearUUID);
        }
    }

    private BanditBrownBearEntity getLoadedActiveBear(ServerLevel serverLevel) {
        // Returns the bear only if it is loaded, alive, summoned by this unit and has lifetime
        // left; otherwise null, which canEmpowerBear rejects.
        if (this.activeBearUUID == null) return null;
        Entity entity = serverLevel.getEntity(this.activeBearUUID);
        return entity instanceof BanditBrownBearEntity bear
                && bear.isAlive() && !bear.isRemoved()
                && this.getUUID().equals(bear.getSummonerUUID())
                && bear.getRemainingLifetimeTicks() > 0
                ? bear : null;
    }

    private boolean canEmpowerBear(BanditBrownBearEntity bear) {
        // The bear must be within 12 blocks (144 squared) and have the same owner UUID, where
        // Objects.equals also treats two null owners as equal. It must also not be frozen or
        // counted as an enemy.
        return bear != null
                && !bear.isArmyRecallFrozen()
                && this.distanceToSqr(bear) <= ROAR_RANGE * ROAR_RANGE
                && Objects.equals(getOwnerUUID(), bear.getOwnerUUID())
                && !ServerRelationHelper.isEnemyRelation(this, bear);
    }

    private boolean summonBear(ServerLevel serverLevel) {
        // The bear is created and placed but is added to the world only after every field is set;
        // on each failure path it is discarded so it never lingers.
        BanditBrownBearEntity bear = HywEntityRegistry.BANDIT_BROWN_BEAR.get().create(serverLevel);
        if (bear == null) return false;
        Vec3 position = findSafeSummonPosition(serverLevel, bear);
        if (position == null) {
            bear.discard();
            return false;
        }
        bear.moveTo(position.x, position.y, position.z, this.getYRot(), 0.0F);
        bear.setImmediateVisualRotation(this.getYRot(), this.getYRot(), 0.0F);
        bear.setOwnerUUID(this.getOwnerUUID());
        bear.setHomePosition(BlockPos.containing(position));
        bear.setRequiresSupply(false);
        bear.setEquipment(0);
        // The bear lives 1800 ticks, 90 seconds; readAdditionalSaveData uses the same value when a
        // save has no expiry.
        long expiry = serverLevel.getGameTime() + 1800L;
        bear.initializeTemporarySummon(this.getUUID(), expiry);

        LivingEntity target = getSkillTarget();
        if (target != null && bear.isValidTarget(target)) bear.setHywTarget(target);
        if (this.getTags().contains(SPAWN_POINT_SOURCE_TAG)) bear.addTag(SPAWN_POINT_SOURCE_TAG);

        // The slot is claimed before addFreshEntity. If adding fails, onSummonedBearTerminated
        // matches this UUID and clears it again, also raising summonCooldown to at least 100.
        this.activeBearUUID = bear.getUUID();
        this.activeBearExpiryGameTime = expiry;
        if (!serverLevel.addFreshEntity(bear)) {
            onSummonedBearTerminated(bear.getUUID());
            bear.discard();
            return false;
        }
        serverLevel.sendParticles(ParticleTypes.CLOUD, position.x, position.y + 0.4D, position.z,
                16, 0.6D, 0.30D, 0.6D, 0.02D);
        serverLevel.playSound(null, this.blockPosition(), SoundEvents.WOLF_HOWL,
                SoundSource.HOSTILE, 0.8F, 0.8F);
        return true;
    }

    /**
     * Tries three rings at 2.5, 3.5 and 4.5 blocks, with eight directions 45 degrees apart from a
     * random starting angle, and five height offsets in the order 0, +1, -1, +2, -2: up to 120
     * candidates, and the first that passes is returned. The bear is moved to each candidate only
     * to measure its bounding box.
     */
    private Vec3 findSafeSummonPosition(ServerLevel level, BanditBrownBearEntity bear) {
        int[] yOffsets = new int[]{0, 1, -1, 2, -2};
        double firstAngle = this.getRandom().nextDouble() * Math.PI * 2.0D;
        for (int ring = 0; ring < 3; ring++) {
            double distance = 2.5D + ring;
            for (int i = 0; i < 8; i++) {
                double angle = firstAngle + Math.PI * 2.0D * i / 8.0D;
                double x = this.getX() + Math.cos(angle) * distance;
                double z = this.getZ() + Math.sin(angle) * distance;
                for (int yOffset : yOffsets) {
                    // supportPos is the block under the candidate's foot level; the bear is first
                    // placed on top of it to check, from its inflated box, that the chunks are
                    // loaded before any block state there is read.
                    BlockPos supportPos = BlockPos.containing(x, this.getY() + yOffset, z).below();
                    bear.moveTo(x, supportPos.getY() + 1.0D, z, this.getYRot(), 0.0F);
                    if (!isLoadedBody(level, bear.getBoundingBox().inflate(1.0D))) continue;
                    VoxelShape support = level.getBlockState(supportPos).getCollisionShape(level, supportPos);
                    if (support.isEmpty()) continue;
                    // The bear stands on the top of the support block's collision shape, so a
                    // bottom slab whose block y is 63 gives y = 63.5.
                    double y = supportPos.getY() + support.max(Direction.Axis.Y);
                    bear.moveTo(x, y, z, this.getYRot(), 0.0F);
                    AABB body = bear.getBoundingBox();
                    // Rejects bodies less than one block above the minimum build height or
                    // reaching the maximum build height.
                    if (body.minY < level.getMinBuildHeight() + 1 || body.maxY >= level.getMaxBuildHeight()) continue;
                    if (!level.getWorldBorder().isWithinBounds(body)) continue;
                    if (!isLoadedBody(level, body.inflate(1.0D))) continue;
                    if (!hasFullFootSupport(level, body)) continue;
                    if (!isDryBody(level, body)) continue;
                    // The body must not overlap any block collision or any living, non-spectator
                    // entity.
                    if (level.getBlockCollisions(bear, body).iterator().hasNext()) continue;
                    if (!level.getEntities(bear, body, entity -> entity.isAlive() && !entity.isSpectator()).isEmpty()) {
                        continue;
                    }
                    return new Vec3(x, y, z);
                }
            }
        }
        return null;
    }

    private static boolean isLoadedBody(ServerLevel level, AABB body) {
        // Shifting right by 4 turns block coordinates into chunk coordinates, 16 blocks per chunk,
        // and floors negatives correctly: block -1 gives chunk -1, block 17 gives chunk 1.
        int minChunkZ = Mth.floor(body.minZ) >> 4;
        int maxChunkZ = Mth.floor(body.maxZ) >> 4;
        int minChunkX = Mth.floor(body.minX) >> 4;
        int maxChunkX = Mth.floor(body.maxX) >> 4;
        for (int z = minChunkZ; z <= maxChunkZ; z++) {
            for (int x = minChunkX; x <= maxChunkX; x++) {
                // getChunkNow returns only chunks that are already loaded, so this check never
                // loads or generates chunks.
                if (level.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        return true;
    }

    /**
     * The whole bottom face of the hitbox must rest on collision shapes in the blocks directly below.
     */
    private static boolean hasFullFootSupport(ServerLevel level, AABB body) {
        double epsilon = 0.001D;
        // epsilon keeps a box edge that lies exactly on a block boundary from pulling in the
        // neighbouring column; y is the block layer just under the feet.
        int y = Mth.floor(body.minY - epsilon);
        for (int x = Mth.floor(body.minX + epsilon); x <= Mth.floor(body.maxX - epsilon); x++) {
            for (int z = Mth.floor(body.minZ + epsilon); z <= Mth.floor(body.maxZ - epsilon); z++) {
                BlockPos supportPos = new BlockPos(x, y, z);
                VoxelShape support = level.getBlockState(supportPos).getCollisionShape(level, supportPos);
                // required is a sheet epsilon thick just under the foot area, clipped to this
                // block's 0 to 1 cell. ONLY_FIRST finds part of it with no collision below.
                // Example: minX 10.2 and maxX 11.6 check columns 10 and 11, and in column 10 the
                // sheet spans x 0.201 to 1.
                VoxelShape required = Shapes.box(
                        Math.max(body.minX + epsilon - x, 0.0D),
                        body.minY - y - epsilon,
                        Math.max(body.minZ + epsilon - z, 0.0D),
                        Math.min(body.maxX - epsilon - x, 1.0D),
                        body.minY - y,
                        Math.min(body.maxZ - epsilon - z, 1.0D));
                if (Shapes.joinIsNotEmpty(required, support, BooleanOp.ONLY_FIRST)) return false;
            }
        }
        return true;
    }

    /**
     * Rejects any slot whose bounding box overlaps a fluid.
     */
    private static boolean isDryBody(ServerLevel level, AABB body) {
        int minX = Mth.floor(body.minX);
        int minY = Mth.floor(body.minY);
        int minZ = Mth.floor(body.minZ);
        // The upper bounds are pulled in by 0.001 so a box ending exactly on a block face leaves
        // out the next block; maxY 65.0 checks only up to block 64.
        int maxX = Mth.floor(body.maxX - 0.001D);
        int maxY = Mth.floor(body.maxY - 0.001D);
        int maxZ = Mth.floor(body.maxZ - 0.001D);
        for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            if (!level.getFluidState(pos).isEmpty()) return false;
        }
        return true;
    }

    public void onSummonedBearTerminated(UUID bearUUID) {
        // Ignored on clients and for any UUID other than the current bear, so a report about an
        // older bear cannot free the slot of a newer one. The freed slot still waits at least 100
        // ticks.
        if (this.level().isClientSide || !Objects.equals(this.activeBearUUID, bearUUID)) return;
        this.activeBearUUID = null;
        this.activeBearExpiryGameTime = 0L;
        this.summonCooldown = Math.max(this.summonCooldown, SUMMON_FAILURE_COOLDOWN_TICKS);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // No melee hits land during a skill wind-up.
        if (isUsingBeastSkill()) return false;
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity livingTarget) {
            // Passing the attacker-minus-target offset pushes the target away from the beastlord.
            livingTarget.knockback(0.55D, this.getX() - livingTarget.getX(), this.getZ() - livingTarget.getZ());
            // Cleave: other valid, non-friendly living entities within 1.4 blocks of the main
            // target's box are also hit, if they are within reach plus 0.5 and unobstructed. Each
            // cleave hit deals 55 percent of attack damage, so 3.6 gives 1.98.
            int extraHits = 0;
            Vec3 attackDirection = livingTarget.position().subtract(this.position()).normalize();
            for (LivingEntity other : this.level().getEntitiesOfClass(LivingEntity.class,
                    livingTarget.getBoundingBox().inflate(1.4D),
                    candidate -> candidate != this && candidate != livingTarget && candidate.isAlive()
                            && isValidTarget(candidate)
                            && !ServerRelationHelper.shouldCancelFriendlyDamage(this, candidate))) {
                Vec3 direction = other.position().subtract(this.position()).normalize();
                if (distanceToSqr(other) <= (this.getAttackReach() + 0.5D) * (this.getAttackReach() + 0.5D)
                        && attackDirection.dot(direction) >= 0.25D
                        && !isMeleeAttackObstructed(other)) {
                    if (other.hurt(this.damageSources().mobAttack(this),
                            (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.55D))) {
                        other.knockback(0.35D, this.getX() - other.getX(), this.getZ() - other.getZ());
                    }
                    // Counts every candidate that passed the checks, even when hurt returned
                    // false, and stops after four.
                    if (++extraHits >= 4) break;
                }
            }
        }
        return hit;
    }

    /**
     * During a skill, ranged fire, generic charges and Better Combat attacks are all refused,
     * together with doHurtTarget.
     */
    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        return !isUsingBeastSkill() && super.canFireAtTarget(target);
    }

    @Override
    public boolean canUseGenericCharge() {
        return !isUsingBeastSkill() && super.canUseGenericCharge();
    }

    @Override
    protected boolean allowBetterCombatAttack() { return !isUsingBeastSkill(); }

    @Override
    protected boolean allowEpicFightAttack() { return false; }

    @Override
    protected boolean allowEquipmentReplacement() { return false; }

    @Override
    protected boolean showIntrinsicArmorByDefault() { return false; }

    @Override
    protected boolean allowArmorReplacement() { return true; }

    @Override
    public Item getScrollType() { return HywItemRegistry.SCROLL_BANDIT_BEASTLORD.get(); }

    /**
     * Melee timings in ticks, read by the base combat class.
     */
    @Override
    public int getBaseAttackAnimationTime() { return 14; }

    @Override
    public int getAttackDamageTickDelay() { return 6; }

    @Override
    public int getEntityAttackCoolDownDuration() { return 26; }

    @Override
    public int getSkinCounts() { return 1; }

    @Override
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    /**
     * These read synced data, so they give the same answer on client and server.
     */
    public boolean isSummoning() { return this.entityData.get(SKILL) == SKILL_SUMMON; }
    public boolean isRoaring() { return this.entityData.get(SKILL) == SKILL_ROAR; }
    public boolean isUsingBeastSkill() { return this.entityData.get(SKILL) != SKILL_NONE; }
    public int getSkillTicks() { return this.entityData.get(SKILL_TICKS); }
    public UUID getActiveBearUUID() { return this.activeBearUUID; }
    public long getActiveBearExpiryGameTime() { return this.activeBearExpiryGameTime; }

    /**
     * Runs for saves without the equipment version key. An intrinsic diamond axe becomes the
     * greataxe: the id is rewritten in its saved tag, so its other saved data carries over. The
     * visible main hand is replaced only if it is empty or shows the intrinsic stack, and an empty
     * intrinsic offhand gets the war horn.
     */
    private void migrateLegacyHeldItems() {
        ItemStack oldAxe = getIntrinsicEquipment(EquipmentSlot.MAINHAND);
        if (!oldAxe.is(Items.DIAMOND_AXE)) return;

        CompoundTag stackTag = (CompoundTag) oldAxe.save(this.registryAccess(), new CompoundTag());
        stackTag.putString("id", "hundred_years_war:beastlord_greataxe");
        setIntrinsicEquipment(EquipmentSlot.MAINHAND, ItemStack.parseOptional(this.registryAccess(), stackTag));
        ItemStack visibleMainHand = this.getMainHandItem();
        if (visibleMainHand.isEmpty() || isIntrinsicEquipmentStack(visibleMainHand)) {
            this.setItemSlot(EquipmentSlot.MAINHAND, getIntrinsicEquipment(EquipmentSlot.MAINHAND));
        }
        if (getIntrinsicEquipment(EquipmentSlot.OFFHAND).isEmpty()) {
            setIntrinsicEquipment(EquipmentSlot.OFFHAND, new ItemStack(HywItemRegistry.BEASTLORD_WAR_HORN.get()));
            if (this.getOffhandItem().isEmpty()) {
                this.setItemSlot(EquipmentSlot.OFFHAND, getIntrinsicEquipment(EquipmentSlot.OFFHAND));
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Version 1 marks equipment as migrated; a missing key reads back as 0, which starts
        // migration.
        tag.putInt("BeastlordEquipmentVersion", 1);
        if (this.activeBearUUID != null) tag.putUUID("BeastlordBearUUID", this.activeBearUUID);
        tag.putLong("BeastlordBearExpiry", this.activeBearExpiryGameTime);
        tag.putInt("BeastlordSummonCooldown", this.summonCooldown);
        tag.putInt("BeastlordRoarCooldown", this.roarCooldown);
        tag.putInt("BeastlordNextSkillCheck", this.nextSkillCheckTicks);
        tag.putInt("BeastlordSkill", this.entityData.get(SKILL));
        tag.putInt("BeastlordSkillTicks", getSkillTicks());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.getInt("BeastlordEquipmentVersion") < 1) migrateLegacyHeldItems();
        // A missing bear UUID also zeroes the expiry. A UUID with no stored expiry gets a fresh
        // 1800-tick lifetime from the current game time.
        this.activeBearUUID = tag.hasUUID("BeastlordBearUUID") ? tag.getUUID("BeastlordBearUUID") : null;
        this.activeBearExpiryGameTime = this.activeBearUUID == null ? 0L
                : tag.contains("BeastlordBearExpiry")
                ? tag.getLong("BeastlordBearExpiry")
                : this.level().getGameTime() + 1800L;
        // Loaded values are clamped into their valid ranges, so a corrupt or edited save cannot
        // give negative or oversized cooldowns.
        this.summonCooldown = Mth.clamp(tag.getInt("BeastlordSummonCooldown"), 0, SUMMON_COOLDOWN_TICKS);
        this.roarCooldown = Mth.clamp(tag.getInt("BeastlordRoarCooldown"), 0, ROAR_COOLDOWN_TICKS);
        this.nextSkillCheckTicks = Mth.clamp(tag.getInt("BeastlordNextSkillCheck"), 0, 10);
        int skill = tag.getInt("BeastlordSkill");
        // Wind-up ticks are capped by the skill's own wind-up length. Zero ticks or an unknown
        // skill id resets to idle, so a saved skill resumes only with time left.
        int skillTicks = Mth.clamp(tag.getInt("BeastlordSkillTicks"), 0,
                skill == SKILL_ROAR ? ROAR_WINDUP_TICKS : SUMMON_WINDUP_TICKS);
        if (skillTicks == 0 || (skill != SKILL_SUMMON && skill != SKILL_ROAR)) {
            skill = SKILL_NONE;
            skillTicks = 0;
        }
        this.entityData.set(SKILL, skill);
        this.entityData.set(SKILL_TICKS, skillTicks);
    }
}
