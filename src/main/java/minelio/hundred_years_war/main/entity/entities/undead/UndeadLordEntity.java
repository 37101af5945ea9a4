/*
 * An undead melee unit that adds two timed skills on top of the base combat entity. On the server,
 * tick counts down the blink and pulse cooldowns and, every tenth tick, may start a skill against
 * the current pursuit target. While a skill runs it freezes movement and normal attacks and
 * advances tickSkill. The blink teleports to three spots around the target and strikes from each;
 * the soul pulse heals the lord and hurts valid targets nearby. The skill phase, its countdown and
 * the current action with its start time are kept in synced entity data for the public getters,
 * and only the cooldowns are saved.
 */
package minelio.hundred_years_war.main.entity.entities.undead;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceOrders;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.BetterCombatIntegration;
import minelio.hundred_years_war.main.utils.PuppetUtils;

public class UndeadLordEntity extends BaseCombatEntity implements HeavyUnit {
    /**
     * SKILL is 0 for none, 1 for blink windup, 2 for the wait between blink strikes and 3 for the
     * soul pulse windup.
     */
    private static final EntityDataAccessor<Integer> SKILL = SynchedEntityData.defineId(UndeadLordEntity.class, EntityDataSerializers.INT);
    /**
     * Copy of skillTicks that can be read on clients, rewritten on every skill tick.
     */
    private static final EntityDataAccessor<Integer> SKILL_TICKS = SynchedEntityData.defineId(UndeadLordEntity.class, EntityDataSerializers.INT);
    /**
     * LORD_ACTION is 0 for none, 1 to 3 for the blink strike just made (strike index plus one) and
     * 4 for the pulse; LORD_ACTION_START holds the game time it began.
     */
    private static final EntityDataAccessor<Integer> LORD_ACTION = SynchedEntityData.defineId(UndeadLordEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> LORD_ACTION_START = SynchedEntityData.defineId(UndeadLordEntity.class, EntityDataSerializers.LONG);

    /**
     * All durations are in ticks. A full blink runs 20 windup + 8 + 8 = 36 ticks from start to the
     * third strike.
     */
    private static final int BLINK_WINDUP = 20;
    private static final int BLINK_INTERVAL = 8;
    private static final int BLINK_COOLDOWN = 240;
    private static final int PULSE_WINDUP = 28;
    private static final int PULSE_COOLDOWN = 320;

    /**
     * A freshly created lord waits 80 ticks before it may blink and 120 before it may pulse;
     * loading uses the same values when a save lacks them.
     */
    private int blinkCooldown = 80; private int pulseCooldown = 120;
    /**
     * Server-side countdown of the current skill phase. blinkStrikes and blinkTarget belong to the
     * running blink and are reset by finishSkill.
     */
    private int skillTicks;
    private int blinkStrikes;
    private UUID blinkTarget;

    public UndeadLordEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // The null check skips the step-height change when this entity's attribute map has no such
        // attribute.
        if (getAttribute(Attributes.STEP_HEIGHT) != null) {
            getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.0D);
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SKILL, 0);
        builder.define(SKILL_TICKS, 0);
        builder.define(LORD_ACTION, 0);
        builder.define(LORD_ACTION_START, 0L);
    }

    public static AttributeSupplier.Builder createUndeadLordAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 170.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.27D)
                .add(Attributes.ATTACK_DAMAGE, 3.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8D)
                .add(HywAttributes.ATTACK_REACH, 2.8D);
    }
    @Override protected void setDefaultEquipment() {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
    }
    /**
     * Makes healing and harming effects work the other way round for this entity, as they do for
     * undead.
     */
    @Override public boolean isInvertedHealAndHarm() { return true; }
    @Override protected SoundEvent getAmbientSound() { return SoundEvents.SKELETON_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.SKELETON_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.WITHER_SKELETON_DEATH; }

    @Override
    public void tick() {
        // While recall-frozen, any skill is dropped and only the base tick runs, so cooldowns do
        // not count down either.
        if (isArmyRecallFrozen()) {
            if (!level().isClientSide) endSkill();
            super.tick();
            return;
        }
        // Stopping attacks and movement before super.tick means the base tick starts from a halted
        // navigator while a skill is active.
        if (!level().isClientSide && isUsingLordSkill()) {
            if (!hasLordSkillPermission()) endSkill();
            else {
                cancelAttackCycle();
                BetterCombatIntegration.cancelCurrentAttack(this);
                holdSkillPosition();
            }
        }
        super.tick();
        if (!(level() instanceof ServerLevel server)) return;
        if (blinkCooldown > 0) blinkCooldown--;
        if (pulseCooldown > 0) pulseCooldown--;
        // Losing permission ends any running skill and also keeps a new one from being chosen this
        // tick.
        if (!hasLordSkillPermission()) { endSkill(); return; }
        if (isUsingLordSkill()) {
            cancelAttackCycle();
            holdSkillPosition();
            tickSkill(server);
            return;
        }
        // Skill selection runs only every tenth tick, but the cooldowns above fall by one every
        // server tick.
        if (tickCount % 10 != 0) return;
        LivingEntity target = getHywTargetForPursuitMovement();
        if (target == null || !target.isAlive() || !isValidTarget(target)) return;
        // Pulse has priority. It needs its cooldown at 0, health under 65% of max (below 110.5 of
        // the base 170) and the target within 7 blocks (49 is 7 squared).
        if (pulseCooldown == 0 && getHealth() < getMaxHealth() * 0.65F && distanceToSqr(target) < 49.0D) {
            startSkill(3, PULSE_WINDUP);
            pulseCooldown = PULSE_COOLDOWN;
        } else if (blinkCooldown == 0 && !commandHold() && !isHolding() && distanceToSqr(target) <= 144.0D && CombatSurfaceOrders.mayPursue(this, target)) {
            // The target is kept by UUID and looked up again at each strike, so a despawned or
            // changed target ends the blink.
            blinkTarget = target.getUUID();
            blinkStrikes = 0;
            startSkill(1, BLINK_WINDUP);
            // The cooldown is set when the skill starts, so a blink that later ends early still
            // uses it up.
            blinkCooldown = BLINK_COOLDOWN;
        }
    }

    /**
     * Clears any attack, generic charge and previous action so a new skill starts with no action
     * showing. The skill is not started if permission fails here.
     */
    private void startSkill(int skill, int ticks) {
        if (!hasLordSkillPermission()) return;
        cancelAttackCycle();
        BetterCombatIntegration.cancelCurrentAttack(this);
        endGenericCharge();
        clearLordAction();
        entityData.set(SKILL, skill); skillTicks = ticks; entityData.set(SKILL_TICKS, ticks);
        holdSkillPosition();
    }

    private boolean hasLordSkillPermission() {
        // Hold orders cancel only a blink; a soul pulse keeps its permission while holding.
        return isAlive() && !isRemoved() && !isArmyRecallFrozen() && isEffectiveAi() && !shouldMoveOnly() && PuppetUtils.mayAttack(this) && !isPassenger() && (!isBlinking() || (!commandHold() && !isHolding()));
    }

    /**
     * Pins the entity in place by stopping every movement source and aiming the move control at
     * its own position. Vertical velocity is kept so gravity still applies.
     */
    private void holdSkillPosition() {
        getNavigation().stop();
        stopCrossDomainMovement();
        PathfindingUtil.clearMovement(this);
        getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0.0D);
        setXxa(0.0F); setZza(0.0F); setSpeed(0.0F);
        setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
    }

    private void tickSkill(ServerLevel server) {
        int skill = entityData.get(SKILL);
        // Soul particles appear every fourth tick through the whole skill, windup and waits alike.
        if (tickCount % 4 == 0) server.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1.0D, getZ(), 5, 0.35D, 0.6D, 0.35D, 0.015D);
        if (skillTicks > 0) skillTicks--;
        entityData.set(SKILL_TICKS, skillTicks);
        // Nothing else happens until the countdown reaches 0; SKILL_TICKS has already been updated
        // for clients.
        if (skillTicks > 0) return;
        // finishSkill, unlike endSkill, leaves LORD_ACTION set, so the pulse action stays readable
        // after the skill ends.
        if (skill == 3) { performSoulPulse(server); finishSkill(); return; }
        Entity entity = blinkTarget == null ? null : server.getEntity(blinkTarget);
        LivingEntity permittedTarget = getHywTargetForPursuitMovement();
        // The blink ends if the stored target is gone, dead, invalid or more than 16 blocks away
        // (256 is 16 squared).
        if (!(entity instanceof LivingEntity target) || !target.isAlive() || !isValidTarget(target) || distanceToSqr(target) > 256.0D) {
            endSkill(); return;
        }
        // The blink also ends if the pursuit target is no longer the stored one, for example after
        // a retarget order.
        if (permittedTarget == null || !permittedTarget.getUUID().equals(blinkTarget)) { endSkill(); return; }
        // If no landing spot is found the whole blink ends. A strike that lands out of reach still
        // returns true and counts.
        if (!blinkStrike(server, target, blinkStrikes)) { endSkill(); return; }
        blinkStrikes++;
        if (blinkStrikes >= 3) { finishSkill(); return; }
        // After strike 1 or 2, phase 2 waits BLINK_INTERVAL ticks before the next strike.
        entityData.set(SKILL, 2); skillTicks = BLINK_INTERVAL; entityData.set(SKILL_TICKS, skillTicks);
    }

    private boolean blinkStrike(ServerLevel server, LivingEntity target, int strike) {
        if (!CombatSurfaceOrders.mayPursue(this, target)) return false;
        // Each strike starts from the target's yaw, turned +90° for strike 0, -90° for strike 1
        // and 180° for strike 2, so the three strikes come from different sides.
        double baseAngle = Math.toRadians(target.getYRot()) + (strike == 0 ? Math.PI / 2.0D : strike == 1 ? -Math.PI / 2.0D : Math.PI);
        Vec3 destination = null;
        for (int attempt = 0; attempt < 12 && destination == null; attempt++) {
            // Integer division turns the angle a quarter turn every three attempts, and attempt %
            // 3 picks radius 1.6, 1.95 or 2.3. For example, attempt 4 is base + 90° at 1.95
            // blocks, so all 12 attempts cover four directions at three distances.
            double angle = baseAngle + attempt / 3 * Math.PI * 0.5D;
            double radius = 1.6D + (attempt % 3) * 0.35D;
            int x = Mth.floor(target.getX() + Math.sin(angle) * radius);
            int z = Mth.floor(target.getZ() + Math.cos(angle) * radius);
            int y = Mth.floor(target.getY());
            // The target's level is tried first, then one block up, then one block down; the first
            // spot that passes ends both loops.
            for (int dy : new int[] {0, 1, -1}) {
                BlockPos floor = new BlockPos(x, y + dy - 1, z);
                Vec3 candidate = new Vec3(x + 0.5D, y + dy, z + 0.5D);
                AABB body = getBoundingBox().move(candidate.subtract(position()));
                // The lord's own box, moved to the candidate, must lie in loaded chunks inside the
                // world border and stand on a block with a sturdy top face. It must also hold no
                // liquid, no blocks and no other live non-spectator entity.
                if (isLoadedBody(server, body) && server.getWorldBorder().isWithinBounds(floor)
                        && server.getBlockState(floor).isFaceSturdy(server, floor, Direction.UP)
                        && !server.containsAnyLiquid(body) && server.noCollision(this, body)
                        && server.getEntities(this, body, other -> other.isAlive() && !other.isSpectator()).isEmpty()) {
                    destination = candidate;
                    break;
                }
            }
        }
        if (destination == null) return false;
        server.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1.0D, getZ(), 14, 0.25D, 0.6D, 0.25D, 0.025D);
        teleportTo(destination.x, destination.y, destination.z);
        // Clearing fall distance keeps a blink down a block from adding fall damage later.
        getNavigation().stop(); setDeltaMovement(Vec3.ZERO); fallDistance = 0.0F;
        // Face the target immediately after the teleport.
        float yaw = (float) (Mth.atan2(target.getZ() - getZ(), target.getX() - getX()) * 180.0D / Math.PI) - 90.0F;
        // atan2 measures from the +X axis; subtracting 90° turns that into a yaw where 0 faces +Z.
        setImmediateVisualRotation(yaw, yaw, 0.0F);
        server.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), getY() + 1.0D, getZ(), 10, 0.25D, 0.5D, 0.25D, 0.01D);
        // A target that moved beyond 3.5 blocks (12.25 is 3.5 squared) or is behind an obstruction
        // is not hit, but the strike still counts toward the three.
        if (!target.isAlive() || !isValidTarget(target) || distanceToSqr(target) > 12.25D) return true;
        if (isMeleeAttackObstructed(target)) return true;
        startLordAction(strike + 1);
        swing(InteractionHand.MAIN_HAND, true); playSound(SoundEvents.SKELETON_HURT, 0.7F, 0.7F);
        // Strikes come 8 ticks apart, inside the usual damage-immunity window after a hit;
        // resetting it lets each strike deal damage.
        target.invulnerableTime = 0;
        // Strikes 0 and 1 deal 0.85 × attack damage and strike 2 deals 1.35 ×; at the base 3.0
        // that is 2.55, 2.55 and 4.05.
        boolean hit = target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (strike == 2 ? 1.35F : 0.85F));
        // Only a final strike that actually dealt damage knocks the target back, away from the
        // lord.
        if (hit && strike == 2) target.knockback(0.7D, getX() - target.getX(), getZ() - target.getZ());
        return true;
    }

    private static boolean isLoadedBody(ServerLevel server, AABB body) {
        // The one-block margin makes the chunks next to the landing box count too. >> 4 turns
        // block coordinates into chunk coordinates; floor -1 gives chunk -1.
        AABB collisionQuery = body.inflate(1.0D);
        for (int x = Mth.floor(collisionQuery.minX) >> 4; x <= Mth.floor(collisionQuery.maxX) >> 4; x++) {
            for (int z = Mth.floor(collisionQuery.minZ) >> 4; z <= Mth.floor(collisionQuery.maxZ) >> 4; z++) {
                // getChunkNow only reports chunks already loaded, so an unloaded area fails the
                // spot instead of being loaded by the check.
                if (server.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        return true;
    }

    private void performSoulPulse(ServerLevel server) {
        startLordAction(4);
        heal(5.0F); addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 0));
        // The box finds candidates cheaply; the 36 check (6 squared) then keeps only those within
        // a 6-block sphere from the lord.
        for (LivingEntity target : server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(6.0D), living -> living != this && living.isAlive())) {
            if (distanceToSqr(target) > 36.0D || !isValidTarget(target)) continue;
            // 0.8 × attack damage, 2.4 at base. Weakness and knockback are applied only when the
            // hurt call reports damage dealt.
            if (target.hurt(damageSources().indirectMagic(this, this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.8F)) {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0));
                target.knockback(0.45D, getX() - target.getX(), getZ() - target.getZ());
            }
        }
        server.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), getY() + 0.4D, getZ(), 70, 2.0D, 0.4D, 2.0D, 0.05D);
        playSound(SoundEvents.WITHER_AMBIENT, 0.8F, 1.4F);
    }

    /**
     * The action is stamped with server game time so getLordActionAge can count how long it has
     * run.
     */
    private void startLordAction(int action) {
        entityData.set(LORD_ACTION_START, level().getGameTime());
        entityData.set(LORD_ACTION, action);
    }

    private void clearLordAction() {
        entityData.set(LORD_ACTION, 0);
        entityData.set(LORD_ACTION_START, 0L);
    }

    /**
     * endSkill also clears the action and is used for cancelled skills; a skill that completes
     * calls finishSkill alone.
     */
    private void endSkill() { clearLordAction(); finishSkill(); }

    private void finishSkill() { entityData.set(SKILL, 0); entityData.set(SKILL_TICKS, 0); skillTicks = 0; blinkStrikes = 0; blinkTarget = null; }
    public boolean isUsingLordSkill() { return entityData.get(SKILL) != 0; }
    public boolean isBlinking() { return entityData.get(SKILL) == 1 || entityData.get(SKILL) == 2; }
    public boolean isSoulPulse() { return entityData.get(SKILL) == 3; }
    public int getSkillTicks() { return entityData.get(SKILL_TICKS); }
    public boolean isBlinkWindup() { return entityData.get(SKILL) == 1; }

    public int getLordAction() { return entityData.get(LORD_ACTION); }

    public float getLordActionAge(float partialTicks) {
        // Returns -1 when no action is set. Otherwise, for a start of 1000, a current time of 1003
        // and partialTicks 0.5 it returns 3.5, never below 0.
        if (getLordAction() == 0) return -1.0F;
        return Math.max(0.0F, level().getGameTime() - entityData.get(LORD_ACTION_START) + partialTicks);
    }

    /**
     * While a skill runs, ordinary ranged, melee and Better Combat attacks are refused so they
     * cannot overlap skill strikes.
     */
    @Override public boolean canFireAtTarget(LivingEntity target) { return !isUsingLordSkill() && super.canFireAtTarget(target); }
    @Override public boolean canUseGenericCharge() { return false; }
    @Override public boolean doHurtTarget(Entity target) { return !isUsingLordSkill() && super.doHurtTarget(target); }
    @Override protected boolean allowBetterCombatAttack() { return !isUsingLordSkill(); }
    @Override protected boolean allowEpicFightAttack() { return false; }
    @Override protected boolean allowEquipmentReplacement() { return false; }
    @Override protected boolean showIntrinsicArmorByDefault() { return false; }
    @Override protected boolean allowArmorReplacement() { return true; }
    @Override public int getBaseAttackAnimationTime() { return 12; }
    @Override public int getAttackDamageTickDelay() { return 5; }
    @Override public int getEntityAttackCoolDownDuration() { return 18; }
    @Override public int getSkinCounts() { return 1; }

    @Override public Item getScrollType() { return HywItemRegistry.SCROLL_UNDEAD_LORD.get(); }
    /**
     * Only cooldowns are saved; skill phase, countdown and blink target are not.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("UndeadLordBlinkCooldown", blinkCooldown);
        tag.putInt("UndeadLordPulseCooldown", pulseCooldown);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loaded cooldowns are clamped to 0 up to their maximum; a missing key falls back to the
        // starting values.
        blinkCooldown = tag.contains("UndeadLordBlinkCooldown") ? Mth.clamp(tag.getInt("UndeadLordBlinkCooldown"), 0, BLINK_COOLDOWN) : 80;
        pulseCooldown = tag.contains("UndeadLordPulseCooldown") ? Mth.clamp(tag.getInt("UndeadLordPulseCooldown"), 0, PULSE_COOLDOWN) : 120;
        // Because skill state is not saved, any skill left in synced data is cleared on load.
        endSkill();
    }
}
