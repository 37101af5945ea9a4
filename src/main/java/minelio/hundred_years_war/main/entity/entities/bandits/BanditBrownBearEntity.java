/*
 * Defines a bandit brown bear that lives for a bounded time, at most 1800 game ticks, and can be
 * enraged for short spells by the beastlord that summoned it. Lifetime is kept as an absolute
 * game-time deadline. On each server tick the remaining ticks are recomputed from that deadline,
 * the bear is discarded once they reach zero, and the enrage state is then resynchronized. Enrage
 * is a second deadline that drives a synced flag and transient damage and speed modifiers. Death
 * or expiry is reported back to the summoner by UUID, and both deadlines are saved and restored.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;

public class BanditBrownBearEntity extends BaseCombatEntity implements HeavyUnit {
    /**
     * Upper bound on lifetime: every remaining-lifetime value is clamped into 0 to 1800, and no
     * expiry can be set further than this from the current game time.
     */
    public static final int DEFAULT_LIFETIME_TICKS = 1800;

    /**
     * Fixed modifier ids let the roar bonuses be looked up and removed later, and stop a second
     * copy from being added.
     */
    private static final ResourceLocation ROAR_DAMAGE_ID =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "brown_bear_roar_damage");
    private static final ResourceLocation ROAR_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "brown_bear_roar_speed");

    /**
     * Synced so that isEnraged gives the same answer on client and server; only server-side code
     * writes it.
     */
    private static final EntityDataAccessor<Boolean> ENRAGED =
            SynchedEntityData.defineId(BanditBrownBearEntity.class, EntityDataSerializers.BOOLEAN);

    private UUID summonerUUID;
    /**
     * Absolute game time at which the bear expires; all lifetime checks derive from this deadline.
     */
    private long expiryGameTime;
    /**
     * Cached copy refreshed on server ticks and on load; getRemainingLifetimeTicks recomputes the
     * live value from expiryGameTime instead of reading this.
     */
    private int remainingLifetimeTicks = DEFAULT_LIFETIME_TICKS;
    /**
     * Game time until which enrage lasts; a value of zero or in the past means calm, and it is
     * never set beyond expiryGameTime.
     */
    private long enrageExpiryGameTime;

    public BanditBrownBearEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Step height 1.0 lets the bear walk up full blocks without jumping.
        this.setAttributeBaseValue(Attributes.STEP_HEIGHT, 1.0);
        // Default deadline, so a bear that never receives initializeTemporarySummon still expires
        // after 1800 ticks.
        this.expiryGameTime = level.getGameTime() + DEFAULT_LIFETIME_TICKS;
        this.setRequiresSupply(false);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ENRAGED, false);
    }

    public boolean hasLimitedLifetime() {
        return true;
    }

    public static AttributeSupplier.Builder createBanditBrownBearAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.MOVEMENT_SPEED, 0.29)
                .add(Attributes.ATTACK_DAMAGE, 9.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.60)
                .add(HywAttributes.ATTACK_REACH, 2.6);
    }

    /**
     * Clamps the requested expiry to between now and now + 1800. For example, at now 1000 an
     * expiry of 5000 becomes 2800, and an expiry of 500 becomes 1000, which leaves 0 ticks so the
     * next server tick discards the bear.
     */
    public void initializeTemporarySummon(UUID summoner, long expiry) {
        if (level().isClientSide) return;
        this.summonerUUID = summoner;
        long now = level().getGameTime();
        this.expiryGameTime = Math.max(now, Math.min(expiry, now + DEFAULT_LIFETIME_TICKS));
        this.remainingLifetimeTicks = getRemainingLifetimeTicks();
    }

    @Override
    public void tick() {
        if (!level().isClientSide) {
            this.remainingLifetimeTicks = getRemainingLifetimeTicks();
            // The expiry check runs before the enrage sync and super.tick, so an expired bear does
            // no further work on that tick.
            if (remainingLifetimeTicks <= 0) {
                discard();
                return;
            }
            synchronizeEnrage();
        }
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();
    }

    /**
     * Ignored on the client, when dead, when frozen by army recall, or once expired.
     */
    public void empowerFromBeastlord(int durationTicks) {
        if (level().isClientSide
                || !isAlive()
                || isArmyRecallFrozen()
                || getRemainingLifetimeTicks() <= 0) {
            return;
        }
        // The duration is clamped to 0..160 ticks. A request for 300 at game time 1000 gives 1160,
        // and a negative duration gives the current time, which leaves enrage inactive.
        long requestedExpiry = level().getGameTime()
                + Math.max(0, Math.min(durationTicks, 160));
        // Never shortens an enrage that is already running, and never lets it outlast the bear's
        // own expiry.
        enrageExpiryGameTime = Math.min(expiryGameTime, Math.max(enrageExpiryGameTime, requestedExpiry));
        synchronizeEnrage();
        heal(10.0F);
    }

    /**
     * Driven only by game time, so enrage lapses by itself on the first server tick after its
     * deadline. While active, ADD_MULTIPLIED_TOTAL scales base damage from 9 to 12.6 and speed
     * from 0.29 to 0.3625.
     */
    private void synchronizeEnrage() {
        boolean active = level().getGameTime() < enrageExpiryGameTime;
        entityData.set(ENRAGED, active);
        updateRoarModifier(
                getAttribute(Attributes.ATTACK_DAMAGE),
                ROAR_DAMAGE_ID,
                0.4,
                active
        );
        updateRoarModifier(
                getAttribute(Attributes.MOVEMENT_SPEED),
                ROAR_SPEED_ID,
                0.25,
                active
        );
    }

    /**
     * Idempotent: a modifier is added only when it is missing and removed only when it is present,
     * so repeated calls on every tick change nothing. A null attribute is skipped.
     */
    private static void updateRoarModifier(AttributeInstance attribute, ResourceLocation id, double amount, boolean active) {
        if (attribute == null) return;
        if (active && attribute.getModifier(id) == null) {
            attribute.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!active && attribute.getModifier(id) != null) {
            attribute.removeModifier(id);
        }
    }

    @Override
    protected void registerGoals() {
        // Idle wandering and looking run at priorities 5 to 7; the goals from the parent class are
        // registered after these.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        // An expired bear deals no damage, even on the tick before it is discarded.
        if (getRemainingLifetimeTicks() <= 0) return false;
        boolean hit = super.doHurtTarget(entity);
        if (hit && entity instanceof LivingEntity living) {
            // Extra knockback that pushes the target away from the bear, stronger while enraged
            // (0.90 against 0.65).
            living.knockback(isEnraged() ? 0.90 : 0.65, getX() - living.getX(), getZ() - living.getZ());
        }
        return hit;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Notifies only when the parent really marked the bear dead.
        if (!level().isClientSide && dead) notifySummonerOfTermination();
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        // A plain discard while lifetime remains does not notify; only a kill, or a discard after
        // expiry, counts as termination.
        if (!level().isClientSide
                && (reason == RemovalReason.KILLED
                || (reason == RemovalReason.DISCARDED && getRemainingLifetimeTicks() <= 0))) {
            notifySummonerOfTermination();
        }
    }

    /**
     * Finds the summoner by UUID in the server level, so nothing is sent if it is not loaded or is
     * not a BanditBeastlordEntity.
     */
    private void notifySummonerOfTermination() {
        if (summonerUUID != null && level() instanceof ServerLevel serverLevel) {
            Entity summoner = serverLevel.getEntity(summonerUUID);
            if (summoner instanceof BanditBeastlordEntity beastlord) {
                beastlord.onSummonedBearTerminated(getUUID());
            }
        }
    }

    public UUID getSummonerUUID() { return summonerUUID; }
    public boolean isConfirmedDead() { return dead; }
    public long getExpiryGameTime() { return expiryGameTime; }
    /**
     * The int cast cannot overflow because of the clamp. With expiry 2800 and now 3000 the result
     * is 0; with now 1000 it is 1800.
     */
    public int getRemainingLifetimeTicks() {
        return (int) Math.max(0L, Math.min(DEFAULT_LIFETIME_TICKS, expiryGameTime - level().getGameTime()));
    }
    public boolean isEnraged() { return entityData.get(ENRAGED); }

    /**
     * The bear has no equipment, scroll, riders, charge or alternate combat-mod attacks, and it
     * uses its own attack timing values.
     */
    @Override protected String getEquipmentJsonPath() { return null; }
    @Override protected boolean allowEquipmentReplacement() { return false; }
    @Override protected boolean allowArmorReplacement() { return false; }
    @Override protected boolean allowBetterCombatAttack() { return false; }
    @Override protected boolean allowEpicFightAttack() { return false; }
    @Override public boolean canUseGenericCharge() { return false; }
    @Override public Item getScrollType() { return null; }
    @Override public boolean canConvertToScroll(Player player) { return false; }
    protected boolean canAddPassenger(Entity passenger) { return false; }
    @Override public int getBaseAttackAnimationTime() { return 12; }
    @Override public int getAttackDamageTickDelay() { return 5; }
    @Override public int getEntityAttackCoolDownDuration() { return 24; }

    /**
     * Reuses the vanilla polar bear sounds.
     */
    @Override protected SoundEvent getAmbientSound() { return SoundEvents.POLAR_BEAR_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.POLAR_BEAR_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.POLAR_BEAR_DEATH; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (summonerUUID != null) tag.putUUID("BrownBearSummoner", summonerUUID);
        tag.putLong("BrownBearExpiry", expiryGameTime);
        // The remaining lifetime is saved alongside the absolute expiry, so it can serve as a
        // fallback if the expiry tag is absent.
        tag.putInt("BrownBearRemainingLifetime", getRemainingLifetimeTicks());
        tag.putLong("BrownBearEnrageExpiry", enrageExpiryGameTime);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.summonerUUID = tag.hasUUID("BrownBearSummoner") ? tag.getUUID("BrownBearSummoner") : null;
        this.remainingLifetimeTicks = tag.contains("BrownBearRemainingLifetime")
                ? Math.max(0, Math.min(DEFAULT_LIFETIME_TICKS, tag.getInt("BrownBearRemainingLifetime")))
                : DEFAULT_LIFETIME_TICKS;
        // Prefers the saved absolute deadline, otherwise rebuilds it from the clamped remaining
        // lifetime.
        this.expiryGameTime = tag.contains("BrownBearExpiry")
                ? tag.getLong("BrownBearExpiry")
                : level().getGameTime() + remainingLifetimeTicks;
        // A missing enrage tag reads as 0 and leaves the bear calm; the value is also capped by
        // the loaded expiry.
        this.enrageExpiryGameTime = Math.min(expiryGameTime, tag.getLong("BrownBearEnrageExpiry"));
        this.setRequiresSupply(false);
        // Transient modifiers are not saved, so the roar bonuses are reapplied here from the
        // restored deadline.
        if (!level().isClientSide) {
            remainingLifetimeTicks = getRemainingLifetimeTicks();
            synchronizeEnrage();
        }
    }
}
