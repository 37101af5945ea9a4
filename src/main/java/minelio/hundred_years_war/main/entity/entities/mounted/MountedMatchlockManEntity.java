/*
 * Defines a ranged cavalry soldier that keeps its own horse through ticks, saves, mount toggles
 * and scroll conversion. The server tick sets movement speed from horseEnabled, spawns a horse
 * when none exists, and re-finds a lost horse by its saved UUID. Horse state is kept in
 * horseSpawned, horseUUID, horseEnabled, needsHorseSpawn and savedHorseData, which all go through
 * NBT; mountedHorse is only an in-memory reference rebuilt from the UUID. Scroll conversion nests
 * the horse's NBT under SavedHorseData inside the rider's tag, and loading that tag makes a later
 * tick respawn the horse from it. Switching to foot discards the horse and starts a 600-tick
 * toggle cooldown.
 */
package minelio.hundred_years_war.main.entity.entities.mounted;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.HorseModeAction;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.MatchlockManEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.goals.HywNearestAttackableTargetGoal;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;

/**
 * Mounted Matchlock Man - ranged cavalry unit that spawns and rides its own horse.
 * When the horse is disabled, the unit fights on foot with a lower movement speed.
 */
public class MountedMatchlockManEntity extends MatchlockManEntity implements CavalryUnit, HorseRider, CavalryMountToggleable, TemplateVehicleAware, ScrollPlacementBounds {


    // Default mounted stats
    private static final float ATTACK_REACH = 80.0f;
    /**
     * Speed the tick and setHorseEnabled apply while mounted; on foot both use 0.28 instead.
     */
    private static final float MOVEMENT_SPEED = 0.3f;
    /**
     * Starting value of the ranged damage attribute, which each level-up raises by 0.1.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 2.0f;

    // Horse-related fields
    private boolean horseSpawned = false;
    /**
     * Live horse reference; it is not saved, so after loading it is null until the tick finds the
     * horse again by horseUUID.
     */
    private AbstractHorse mountedHorse;
    private UUID horseUUID; // Store horse UUID for persistence
    /**
     * Server-side mount toggle; it decides the movement speed and whether the tick may spawn or
     * re-find a horse.
     */
    private boolean horseEnabled = true;
    /**
     * Ticks left before the mount may be toggled again; setHorseEnabled sets it to 600 and tick
     * lowers it by one.
     */
    private int horseToggleCooldownTicks = 0;
    private HorseModeAction horseModeAction;

    // Saved horse data for scroll conversion (stored as NBT)
    private CompoundTag savedHorseData;

    // Flag to track if we need to spawn a horse from saved data
    private boolean needsHorseSpawn = false;

    public MountedMatchlockManEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Attribute set registered for this entity type; the speed 0.30000001192092896 is the float
     * 0.3 widened to double, so it matches the mounted MOVEMENT_SPEED.
     */
    public static AttributeSupplier.Builder createMountedMatchlockManAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30000001192092896) // Default mounted speed
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 80.0)
                // Base ranged attack damage
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    /**
     * Override horse speed to be slightly faster for cavalry
     */
    @Override
    public double getHorseSpeed() {
        return 0.34; // Slightly faster than base horse speed
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // HorseSpawned and HorseUUID together let the tick re-find an existing horse after reload
        // instead of spawning a second one.
        compound.putBoolean("HorseSpawned", horseSpawned);
        compound.putBoolean("HorseEnabled", horseEnabled);
        compound.putInt("HorseToggleCooldown", horseToggleCooldownTicks);
        if (horseUUID != null) {
            compound.putUUID("HorseUUID", horseUUID);
        }
        // savedHorseData is non-null only between loading a scroll tag and the first spawnHorse
        // that uses it.
        if (savedHorseData != null) {
            compound.put("SavedHorseData", savedHorseData);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.horseSpawned = compound.getBoolean("HorseSpawned");
        // A tag without HorseEnabled loads as mounted: !false gives true, so older or scroll-made
        // tags keep the horse.
        this.horseEnabled = !compound.contains("HorseEnabled") || compound.getBoolean("HorseEnabled");
        this.horseToggleCooldownTicks = compound.getInt("HorseToggleCooldown");
        if (compound.hasUUID("HorseUUID")) {
            this.horseUUID = compound.getUUID("HorseUUID");
        }
        // Saved horse data forces a fresh spawn from that data, so horseSpawned is cleared and the
        // UUID search in tick is skipped.
        if (compound.contains("SavedHorseData")) {
            this.savedHorseData = compound.getCompound("SavedHorseData");
            // Mark that we need to spawn horse - will be done once entity is fully in world
            // Also reset horseSpawned so the horse is spawned from the saved data
            needsHorseSpawn = true;
            horseSpawned = false;
        }
    }

    @Override
    public Item getScrollType() {
        // Only equipment levels 2 and 3 have a scroll item; the null for other levels makes
        // canConvertToScroll refuse.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_MATCHLOCKMAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_MATCHLOCKMAN_3.get();
            default -> null; // Other levels cannot convert to scroll
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();

        // 马上火枪兵等级提升时额外增加远程攻击力。
        AttributeInstance rangedAttackDamage = getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            // Adds 0.1 on top of the parent's level-up gains, e.g. a base of 2.0 becomes 2.1 after
            // one level.
            rangedAttackDamage.setBaseValue(rangedAttackDamage.getBaseValue() + 0.1);
        }
    }

    @Override
    public void tick() {
        // A recall-frozen unit runs only the parent tick, so the cooldown pauses and no horse is
        // spawned or re-found.
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();
        if (this.horseToggleCooldownTicks > 0) {
            this.horseToggleCooldownTicks--;
        }
        // Speed is reset every server tick, so any other change to the base movement speed is
        // overwritten with 0.3 or 0.28.
        if (!this.level().isClientSide) {
            this.setAttributeBaseValue(Attributes.MOVEMENT_SPEED,
                    this.horseEnabled ? MOVEMENT_SPEED : 0.28);
        }

        // Spawn horse from saved data if needed (after loading from NBT)
        if (!this.level().isClientSide && this.horseEnabled && this.needsHorseSpawn && this.isAlive()) {
            // Unlike the branch below, this one does not check isPassenger, so saved data is used
            // even if the unit is already riding something.
            spawnHorse();
            needsHorseSpawn = false;
        }
        // Spawn regular horse if no saved data
        else if (!this.level().isClientSide && this.horseEnabled && !this.horseSpawned && this.isAlive() && !this.isPassenger()) {
            // A unit that is already a passenger, for example placed on a vehicle from a template,
            // does not get its own horse.
            spawnHorse();
        }
        // If we've spawned a horse before but lost it, try to find it again
        if (!this.level().isClientSide && this.horseEnabled && this.horseSpawned && this.mountedHorse == null && this.horseUUID != null) {
            // Searches horses within ten blocks of the bounding box for the saved UUID; this
            // repeats every tick until the horse is found or the fields are cleared.
            for (Entity entity : this.level().getEntitiesOfClass(AbstractHorse.class, this.getBoundingBox().inflate(10))) {
                if (entity.getUUID().equals(this.horseUUID)) {
                    this.mountedHorse = (AbstractHorse) entity;
                    ensureHorseSaddled(this.mountedHorse);
                    if (!this.isPassenger()) {
                        // The second argument forces the mount even when the horse would normally
                        // refuse a rider.
                        this.startRiding(this.mountedHorse, true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Spawn and mount a horse
     */
    private void spawnHorse() {
        // Cleared first so that a failed or null creation does not make the tick retry from saved
        // data.
        this.needsHorseSpawn = false;
        this.mountedHorse = createHorseEntity();
        // createHorseEntity can return null, in which case nothing changes and the else-if in tick
        // tries again next tick while horseSpawned stays false.
        if (this.mountedHorse != null) {
            // Position horse first before mounting
            this.mountedHorse.setPos(this.getX(), this.getY(), this.getZ());

            // Set owner before mounting
            if (this.mountedHorse instanceof BaseCombatSupport support) {
                support.setOwnerUUID(this.getOwnerUUID());
            }

            // Set owner rider (for NPC horse following)
            if (this.mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(this);
                hywHorse.setNpcHorse(true);
            }

            // Restore saved horse data if available (from scroll conversion)
            if (savedHorseData != null) {
                try {
                    // Restored data replaces the horse's state, so the equipment step in the else
                    // branch is skipped for scroll-restored horses.
                    MountedHorseData.restore(this.mountedHorse, savedHorseData);
                    this.savedHorseData = null; // Clear after use
                } catch (Exception e) {
                    // If restoration fails, just spawn normal horse
                    System.err.println("Failed to restore horse data: " + e.getMessage());
                    this.savedHorseData = null;
                }
            } else if (this.mountedHorse instanceof BaseCombatSupport equipSupport) {
                // Normal horse spawn - set equipment level
                equipSupport.setEquipment(getEquipmentLevelForMount(equipSupport.asLivingEntity().getType()));
            }

            // Rotation and saddle are set before addFreshEntity so the horse joins the world
            // already facing the rider's way and saddled.
            initializeSpawnedMountRotation(this.mountedHorse);
            ensureHorseSaddled(this.mountedHorse);

            // Spawn the horse into the world before mounting.
            this.level().addFreshEntity(this.mountedHorse);

            // Mount after the horse has been added to the world.
            this.startRiding(this.mountedHorse, true);
            // Both flags are set only after mounting, so the tick's spawn branch stops and its
            // UUID search can recover this horse after a reload.
            this.horseSpawned = true;

            this.horseUUID = this.mountedHorse.getUUID();
        }
    }

    /**
     * Placement bounds covering the rider and, when enabled, its horse.
     */
    @Override
    public AABB scrollPlacementBounds() {
        // Passes a factory, not the live horse, so the preview works on a separate unspawned horse
        // and never touches mountedHorse.
        return ScrollMountPlacementBounds.preview(this, horseEnabled, this::createHorseEntity, savedHorseData);
    }

    protected AbstractHorse createHorseEntity() {
        // Each call creates a new, unspawned registry horse in this level; both spawnHorse and the
        // placement preview rely on that.
        return HywEntityRegistry.HORSE.get().create(this.level());
    }

    @Override
    public void restoreTemplateVehicle(Entity vehicle) {
        // Only horse vehicles are adopted; any other vehicle leaves the horse fields unchanged.
        if (!(vehicle instanceof AbstractHorse restoredHorse)) {
            return;
        }
        this.mountedHorse = restoredHorse;
        this.horseUUID = restoredHorse.getUUID();
        // Marking the horse as spawned and clearing needsHorseSpawn stops the next tick from
        // spawning a second horse beside the restored one.
        this.horseSpawned = true;
        this.needsHorseSpawn = false;
        ensureHorseSaddled(restoredHorse);
        if (restoredHorse instanceof HywHorseEntity hywHorse) {
            hywHorse.setRiderEntity(this);
            hywHorse.setNpcHorse(true);
        }
    }

    /**
     * Override interaction to handle shift+right-click for scroll conversion
     */
    @Override
    @NotNull
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Sneak-clicking with the main hand is kept for scroll conversion; returning PASS when it
        // is not allowed keeps the parent's interaction from running.
        if (player.isShiftKeyDown() && hand == InteractionHand.MAIN_HAND) {
            // 玩家有权召回时直接兑换为卷轴，否则跳过
            if (canConvertToScroll(player)) {
                return handleScrollConversion(player);
            }
            return InteractionResult.PASS;
        }

        // For all other interactions, use parent behavior
        return super.mobInteract(player, hand);
    }

    /**
     * Check if this mounted matchlock man can be converted to a scroll
     */
    @Override
    public boolean canConvertToScroll(Player player) {
        // Units blocked by their army cannot become scrolls.
        if (ArmyManager.blocksScroll(this)) {
            // The army check comes first, so an army block wins even over creative control.
            return false;
        }
        // Needs a player, a level with a scroll item, and either server-wide recall or a creative
        // player who may control all units.
        return player != null && getScrollType() != null
                && (ServerModConfig.INSTANCE.isAllowSoldierRecall()
                || (player.isCreative() && CreativeModeSettings.canControlAllUnits(player)));
    }

    /**
     * Handle converting this mounted matchlock man to a scroll
     */
    private InteractionResult handleScrollConversion(Player player) {
        if (this.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // Create the scroll item
        ItemStack stack = new ItemStack(getScrollType());

        // Save entity data before removing (including horse data)
        CompoundTag entityData = new CompoundTag();

        // Save horse data first if mounted
        if (mountedHorse != null && mountedHorse.isAlive()) {
            // The rider dismounts and the rider link is cleared before the horse is saved, so the
            // horse's NBT holds no passenger and no rider link.
            CompoundTag horseData = new CompoundTag();
            this.stopRiding();
            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(null);
            }
            mountedHorse.saveWithoutId(horseData);
            // readAdditionalSaveData later finds this key in the scroll's tag and queues a respawn
            // of this exact horse.
            entityData.put("SavedHorseData", horseData);
            // The horse leaves the world with the rider, so no riderless horse is left behind.
            mountedHorse.discard();
            mountedHorse = null;
        }

        // Save rider data
        this.saveWithoutId(entityData);

        // Save entity data to scroll
        ((BaseScrollItem) stack.getItem()).saveEntityDataToItem(stack, entityData);

        // Give scroll to player
        if (!player.getInventory().add(stack)) {
            // A full inventory drops the scroll at the player instead of losing it.
            player.drop(stack, false);
        }

        // Spawn despawn particles
        spawnDespawnParticles();

        // Discard the entity
        this.discard();

        // SUCCESS is returned after the entity is discarded, so no further interaction runs on it.
        return InteractionResult.SUCCESS;
    }

    /**
     * Spawn cloud particles when entity is despawned
     */
    private void spawnDespawnParticles() {
        // Sent one particle at a time so that each can get its own random offset.
        int particleCount = 40;

        // Use level().random to calculate random offsets and send particles from server to all clients
        if (this.level() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < particleCount; i++) {
                // Random spread around the entity
                double offsetX = (this.level().random.nextDouble() - 0.5) * 1.0;
                double offsetY = this.level().random.nextDouble() * 0.5 + 0.5;
                double offsetZ = (this.level().random.nextDouble() - 0.5) * 1.0;

                // Send particles from server to all nearby clients
                serverLevel.sendParticles(
                        ParticleTypes.CLOUD,
                        this.getX(),                    // x
                        this.getY() + 0.5,              // y
                        this.getZ(),                    // z
                        1,                              // particle count
                        offsetX,                        // offsetX
                        offsetY,                        // offsetY
                        offsetZ,                        // offsetZ
                        0.0                             // speed
                );
            }
        }
    }

    // ===================== Custom Actions =====================

    @Override
    protected void initCustomActions() {
        super.initCustomActions();
        // The action starts from the current mount state; getActions keeps it in step afterwards.
        this.horseModeAction = new HorseModeAction(this.isHorseEnabled());
        this.getActions().add(this.horseModeAction);
    }

    @Override
    public List<Action> getActions() {
        // 动作状态与当前上马/下马状态保持同步。
        if (this.horseModeAction != null) {
            // Refreshed on every read, because the mount state can change through setHorseEnabled,
            // loading or client vehicle changes.
            this.horseModeAction.setCurrentState(this.isHorseEnabled());
        }
        return super.getActions();
    }

    // ==================== CavalryMountToggleable ====================

    @Override
    public boolean isHorseEnabled() {
        // Clients mirror the vehicle state.
        if (this.level().isClientSide) return this.isPassenger();
        // On the server the stored toggle is the answer, even while the horse is missing or has
        // not been found again yet.
        return this.horseEnabled;
    }

    @Override
    public int getHorseToggleCooldownTicks() {
        return this.horseToggleCooldownTicks;
    }

    @Override
    public void setClientHorseToggleCooldownTicks(int ticks) {
        // Only the client takes a pushed value, and negative values are clamped to 0.
        if (this.level().isClientSide) this.horseToggleCooldownTicks = Math.max(0, ticks);
    }

    @Override
    public boolean setHorseEnabled(boolean enabled) {
        // Returns false without effect on the client, when the state is already as asked, or while
        // canToggleHorse refuses.
        if (this.level().isClientSide || this.horseEnabled == enabled || !this.canToggleHorse()) return false;
        // Starts the 600-tick cooldown at once, so a second toggle right away is refused.
        this.horseEnabled = enabled; this.resetArrivalDistance(); this.horseToggleCooldownTicks = 600;
        this.setAttributeBaseValue(Attributes.MOVEMENT_SPEED,
                enabled ? MOVEMENT_SPEED : 0.28);
        this.spawnDespawnParticles();
        if (enabled) {
            // Clearing the old UUID stops the tick from re-finding a discarded horse; if the unit
            // is riding or dead now, the tick's spawn branch spawns a horse later.
            this.horseSpawned = false; this.horseUUID = null;
            if (this.isAlive() && !this.isPassenger()) this.spawnHorse();
        } else dismissMountedHorseForToggle();
        return true;
    }

    private void dismissMountedHorseForToggle() {
        AbstractHorse mount = this.mountedHorse;
        // Falls back to the current vehicle when the reference is not yet rebuilt after loading,
        // so that horse is removed too.
        if (mount == null && this.getVehicle() instanceof AbstractHorse vehicle) mount = vehicle;
        if (mount != null) {
            // Dismounts only when riding this mount, and only then discards the horse.
            if (this.getVehicle() == mount) this.stopRiding();
            if (mount instanceof HywHorseEntity hywHorse) hywHorse.setRiderEntity(null);
            mount.discard();
        }
        // Clearing all three fields keeps the tick from re-finding or respawning a horse while on
        // foot.
        this.mountedHorse = null; this.horseUUID = null; this.horseSpawned = false;
    }

    @Override
    public void addTargetSelector() {
        // Unified targeting for all enemies
        Predicate<LivingEntity> unifiedPredicate = this::isValidTarget;
        // One target goal covers every LivingEntity, with isValidTarget as the only filter.
        this.targetSelector.addGoal(1, new HywNearestAttackableTargetGoal<>(
                this, LivingEntity.class, 20, true, false, unifiedPredicate));
    }

    @Override
    protected String getEquipmentJsonPath() {
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        // Reads from the foot matchlock man's equipment folder, with the file name chosen by the
        // server config.
        return "hundred_years_war:hyw/npc/matchlock_man/" + equipmentFile;
    }

    @Override
    public void die(DamageSource damageSource) {
        // The horse is handled before the parent's death logic, and the reference is dropped so no
        // later code reaches a dead horse.
        killMountAfterDismount(this.mountedHorse);
        this.mountedHorse = null;
        super.die(damageSource);
    }

    /**
     * Skip riding suffocation damage and sync damage to the mounted horse
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Ignore suffocation damage caused by riding.
        if (shouldIgnoreRidingSuffocationDamage(source))
            return false;
        // The horse gets the same damage source as the rider; the amount is not passed on, and
        // suffocation already ignored above never reaches this point.
        if (this.mountedHorse != null && this.mountedHorse.isAlive()) {
            HywHorseEntity.hurtForMountedDamageSync(this.mountedHorse, source);
        }
        return super.hurt(source, amount);
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        // Counts only the unit's own Hyw target, not the vanilla mob target.
        return this.getHywTarget() != null;
    }
}
