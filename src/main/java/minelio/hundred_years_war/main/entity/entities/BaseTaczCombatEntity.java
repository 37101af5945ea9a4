/*
 * Drives a mob that fights with a TaCZ gun held in its main hand, firing in random bursts
 * separated by random pauses. On the server, each tick prepares the held gun stack and counts down
 * the pause. It then sets the aiming flag and compares the gun's tracking key with the stored one,
 * resetting burst state when they differ. Ranged attack requests go through
 * tryStartExternalCompatAttack, which hands the shot to TaczIntegration and turns its result into
 * cooldowns and burst counts. Burst state, the setup flag and the tracked key are saved to NBT,
 * and an empty main hand is refilled from intrinsic or fallback equipment.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.entity.utils.ExternalCompatAttackMob;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;
import minelio.hundred_years_war.main.utils.TaczIntegration;

public abstract class BaseTaczCombatEntity extends BaseCombatEntity implements RangedAttackMob, ExternalCompatAttackMob {

    /**
     * Ticks left in the pause after a burst. While it is positive, attack attempts only refresh
     * the cooldown. The server tick lowers it by one per tick.
     */
    private int burstPauseTicks;
    /**
     * Shots left in the current burst. At zero or below, the next fired shot samples a fresh burst
     * length first.
     */
    private int burstShotsRemaining;
    /**
     * Passed to performNpcGunAttack and cleared after the first handled attack. A gun change, a
     * state reset, or a save without this key sets it again.
     */
    private boolean needsGunSetup = true;
    /**
     * Tracking key of the last main-hand gun seen. refreshTrackedGunState compares it with the
     * current key on every server tick, and resetTaczAttackState clears it.
     */
    private String trackedGunKey = "";

    protected BaseTaczCombatEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public boolean usesDecoupledVisualRotation() {
        return true;
    }

    @Override
    protected float getDecoupledVisualHeadTurnSpeed() {
        return 14.0F;
    }

    @Override
    protected float getDecoupledVisualPitchTurnSpeed() {
        return 10.0F;
    }

    @Override
    protected float getDecoupledVisualHeadYawLimit() {
        return 85.0F;
    }

    @Override
    @Nullable
    protected Vec3 getDecoupledVisualTargetPosition() {
        // Aims the decoupled head at the target's eye height. It returns null, meaning no visual
        // target, when the target is missing, dead, removed, or not one the mob should face.
        LivingEntity target = getHywTarget();
        if (target == null || !target.isAlive() || target.isRemoved() || !shouldFaceCombatTarget(target)) {
            return null;
        }
        return new Vec3(target.getX(), target.getEyeY(), target.getZ());
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 8;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 4;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 10;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public float getAttackReach() {
        // Reach comes from the held gun when there is one, otherwise from the base class.
        return TaczIntegration.isGunItem(this.getMainHandItem())
                ? TaczIntegration.getAttackReach(this.getMainHandItem())
                : super.getAttackReach();
    }

    @Override
    public void tick() {
        // While frozen by army recall only the base tick runs, so gun preparation, aiming and the
        // pause countdown all stop and the burst timers hold their values.
        if (this.isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        if (!this.level().isClientSide) {
            // Server only, and done before the base tick on every unfrozen tick.
            TaczIntegration.prepareNpcGunStack(this.getMainHandItem());
        }

        super.tick();
        if (this.level().isClientSide) {
            return;
        }

        // Example: a pause of 12 blocks gun attacks for 12 server ticks. Any attempt during that
        // time sets the cooldown to the ticks that remain.
        if (this.burstPauseTicks > 0) {
            this.burstPauseTicks--;
        }
        if (this.getStartAttacking() && this.getAttackAnimationTime() > 0) {
            this.setAttackAnimationTime(this.getAttackAnimationTime() - 1);
            this.setStartAttacking(this.getAttackAnimationTime() > 0);
        }
        TaczIntegration.setNpcAiming(this, this.shouldAimGun());
        // Runs after aiming so that a weapon swap found this tick resets burst state before the
        // next attack.
        this.refreshTrackedGunState();
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Vanilla ranged attack requests are redirected into the gun attack path. Its result is
        // ignored here.
        this.tryStartExternalCompatAttack(target);
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if (potentialTarget == null) {
            return false;
        }
        // An obstructed target is still accepted if the mob can approach it as a naval combat
        // target.
        if (this.isObstructed(potentialTarget) && !this.canApproachNavalCombatTarget(potentialTarget)) {
            return false;
        }
        return super.isValidTarget(potentialTarget);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        if (target == null) {
            return false;
        }
        // This check has no naval exception, so a target can stay valid while never being fired at
        // until the obstruction clears.
        if (this.isObstructed(target)) {
            return false;
        }
        return super.canFireAtTarget(target);
    }

    @Override
    public boolean usesExternalCompatAttack() {
        // The external gun attack path is used only when TaCZ is loaded.
        return TaczIntegration.isModLoaded();
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // Replaces the base level-up growth with health growth alone. The base method is not
        // called.
        this.increaseHealthOnLevelUp();
    }

    @Override
    public void setEquipment(int level) {
        super.setEquipment(level);
        // If the base equipment leaves the main hand empty, a gun is restored from intrinsic or
        // fallback equipment.
        this.restoreVisibleTaczMainhandIfMissing();
    }

    @Override
    public boolean tryStartExternalCompatAttack(LivingEntity target) {
        // Always returns true. A null target just waits 10 ticks without shooting.
        if (target == null) {
            this.setAttackCoolDown(10);
            return true;
        }
        if (this.burstPauseTicks > 0) {
            // During a pause the cooldown matches the remaining pause, with a floor of 1, and no
            // shot is tried.
            this.setAttackCoolDown(Math.max(1, this.burstPauseTicks));
            return true;
        }

        TaczIntegration.AttackResult result = TaczIntegration.performNpcGunAttack(
                this,
                target,
                this.getCurrentGunSpreadMultiplier(),
                this.needsGunSetup
        );
        // An unhandled result leaves all state unchanged. Example: a burst of 4 is sampled on the
        // first shot and ends on the fourth. Then a 5–30 tick pause starts, and the cooldown is
        // raised to at least that pause.
        if (result.handled()) {
            this.needsGunSetup = false;
            this.setAttackCoolDown(Math.max(1, result.cooldownTicks()));
            if (result.shotFired()) {
                // The shot starts the attack animation on the clients, as the attack cycle does (a
                // running one starts over); tick counts its time down and ends it.
                this.setStartAttacking(false);
                this.setStartAttacking(true);
                this.setAttackAnimationTime(this.resolveAttackAnimationTime());
                if (this.burstShotsRemaining <= 0) {
                    this.burstShotsRemaining = this.sampleBurstShots();
                }
                this.burstShotsRemaining--;
                if (this.burstShotsRemaining <= 0) {
                    this.burstPauseTicks = this.sampleBurstPauseTicks();
                    this.setAttackCoolDown(Math.max(this.getAttackCoolDown(), this.burstPauseTicks));
                }
            }
        }
        return true;
    }

    @Override
    public boolean tryReplaceEquipment(Player player) {
        // Requires a sneaking player, a server config that allows equipment changes, and the
        // player's control over this mob.
        if (player == null || !player.isShiftKeyDown() || !ServerModConfig.INSTANCE.isAllowEquipmentChange()
                || !ServerRelationHelper.hasControlOver(player, this)) {
            return false;
        }

        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!this.canUseEquipmentInteraction(playerItem)) {
            return false;
        }
        if (playerItem.isEmpty()) {
            // An empty hand is handled entirely by the base class.
            return super.tryReplaceEquipment(player);
        }
        if (TaczIntegration.isGunItem(playerItem)) {
            // A gun goes into the main hand through managed replacement. On success the burst
            // state is reset so the new gun gets set up.
            boolean replaced = this.replaceManagedEquipmentInSlot(player, EquipmentSlot.MAINHAND, playerItem, false);
            if (replaced) {
                this.resetTaczAttackState();
            }
            return replaced;
        }
        return super.tryReplaceEquipment(player);
    }

    @Override
    public EquipmentInteractionHintAction getEquipmentInteractionHintAction(Player player) {
        if (player == null) {
            return EquipmentInteractionHintAction.NONE;
        }

        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!this.canUseEquipmentInteraction(playerItem)) {
            return EquipmentInteractionHintAction.NONE;
        }
        if (playerItem.isEmpty()) {
            return super.getEquipmentInteractionHintAction(player);
        }
        if (TaczIntegration.isGunItem(playerItem)) {
            // Mirrors tryReplaceEquipment: REPLACE is shown only when managed equipment would
            // accept the gun.
            return this.canUseManagedEquipmentForReplacement(playerItem)
                    ? EquipmentInteractionHintAction.REPLACE
                    : EquipmentInteractionHintAction.NONE;
        }
        return super.getEquipmentInteractionHintAction(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("TaczBurstPauseTicks", this.burstPauseTicks);
        compound.putInt("TaczBurstShotsRemaining", this.burstShotsRemaining);
        compound.putBoolean("TaczNeedsGunSetup", this.needsGunSetup);
        compound.putString("TaczTrackedGunKey", this.trackedGunKey);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.burstPauseTicks = compound.getInt("TaczBurstPauseTicks");
        this.burstShotsRemaining = compound.getInt("TaczBurstShotsRemaining");
        // If the key is missing, the flag defaults to true, so entities saved without it run gun
        // setup on their first attack.
        this.needsGunSetup = !compound.contains("TaczNeedsGunSetup") || compound.getBoolean("TaczNeedsGunSetup");
        this.trackedGunKey = compound.getString("TaczTrackedGunKey");
        // Refills an empty main hand after loading, which also resets the just-loaded attack
        // state.
        this.restoreVisibleTaczMainhandIfMissing();
    }

    /**
     * Subclasses override this to supply a default weapon. The empty default means no fallback is
     * equipped.
     */
    protected ItemStack createFallbackTaczMainhand() {
        return ItemStack.EMPTY;
    }

    private void restoreVisibleTaczMainhandIfMissing() {
        if (!this.getMainHandItem().isEmpty()) {
            return;
        }

        // Order: a non-empty main hand is kept. Otherwise the intrinsic main-hand item is used. If
        // that is empty too, the fallback is stored as intrinsic and read back. Whichever item is
        // non-empty is equipped, and the attack state is reset.
        ItemStack intrinsicMainhand = this.getIntrinsicEquipment(EquipmentSlot.MAINHAND);
        if (intrinsicMainhand.isEmpty()) {
            ItemStack fallbackMainhand = this.createFallbackTaczMainhand();
            if (!fallbackMainhand.isEmpty()) {
                this.setIntrinsicEquipment(EquipmentSlot.MAINHAND, fallbackMainhand);
                intrinsicMainhand = this.getIntrinsicEquipment(EquipmentSlot.MAINHAND);
            }
        }
        if (!intrinsicMainhand.isEmpty()) {
            this.setItemSlot(EquipmentSlot.MAINHAND, intrinsicMainhand);
            this.resetTaczAttackState();
        }
    }

    /**
     * The min/max pairs are inclusive bounds for sampleBurstShots and sampleBurstPauseTicks. Each
     * max must be at least its min, since nextInt needs a positive bound.
     */
    protected int getMinBurstShots() {
        return 2;
    }

    protected int getMaxBurstShots() {
        return 6;
    }

    protected int getMinBurstPauseTicks() {
        return 5;
    }

    protected int getMaxBurstPauseTicks() {
        return 30;
    }

    /**
     * Passed with the shotgun multiplier to resolveNpcSpreadMultiplier, which picks the spread for
     * the held gun.
     */
    protected float getUnitSpreadMultiplier() {
        return 15.0F;
    }

    protected float getShotgunSpreadMultiplier() {
        return 1.0F;
    }

    protected void resetTaczAttackState() {
        this.needsGunSetup = true;
        this.trackedGunKey = "";
        this.burstPauseTicks = 0;
        this.burstShotsRemaining = 0;
    }

    protected boolean shouldAimGun() {
        // Aims only while holding a gun and having a living target.
        if (!TaczIntegration.isGunItem(this.getMainHandItem())) {
            return false;
        }
        LivingEntity target = this.getHywTarget();
        return target != null && target.isAlive();
    }

    private int sampleBurstShots() {
        // Inclusive range: nextInt(6 - 2 + 1) gives 0..4, and adding 2 gives 2..6 shots.
        return this.getRandom().nextInt(this.getMaxBurstShots() - this.getMinBurstShots() + 1) + this.getMinBurstShots();
    }

    private int sampleBurstPauseTicks() {
        // The same scheme gives 5..30 ticks with the default bounds.
        return this.getRandom().nextInt(this.getMaxBurstPauseTicks() - this.getMinBurstPauseTicks() + 1) + this.getMinBurstPauseTicks();
    }

    private float getCurrentGunSpreadMultiplier() {
        return TaczIntegration.resolveNpcSpreadMultiplier(
                this.getMainHandItem(),
                this.getUnitSpreadMultiplier(),
                this.getShotgunSpreadMultiplier()
        );
    }

    private void refreshTrackedGunState() {
        String currentGunKey = TaczIntegration.getGunTrackingKey(this.getMainHandItem());
        // On any key change the burst counters are zeroed and setup is requested. Nothing changes
        // while the key stays equal.
        if (!currentGunKey.equals(this.trackedGunKey)) {
            this.needsGunSetup = true;
            this.burstPauseTicks = 0;
            this.burstShotsRemaining = 0;
            this.trackedGunKey = currentGunKey;
        }
    }
}
