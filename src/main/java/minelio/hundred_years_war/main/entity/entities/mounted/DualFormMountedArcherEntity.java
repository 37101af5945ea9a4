/*
 * Archer unit that rides a mount it creates and manages itself, with a toggle between mounted and
 * on-foot modes. Each server tick sets movement speed from the current mode, spawns a mount when
 * one is due, and re-links a lost mount reference by UUID. Mount state goes into the entity's save
 * tag, and into the scroll item when the unit is converted, so that a fresh mount can be rebuilt
 * from it on the next tick after loading. The toggle action, its cooldown, damage forwarding and
 * death handling all act on the same mountedHorse, horseUUID and horseSpawned fields.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.HorseModeAction;
import minelio.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.goals.HywNearestAttackableTargetGoal;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;

public class DualFormMountedArcherEntity extends DualFormArcherEntity implements HorseRider, CavalryUnit, CavalryMountToggleable, TemplateVehicleAware, ScrollPlacementBounds {

    /**
     * Base value for the custom reach attribute, used while the unit is in ranged mode.
     */
    private static final float ATTACK_REACH = 80.0F;
    /**
     * Speed used while the horse mode is on; on-foot mode uses 0.28 instead, in both tick and
     * setHorseEnabled.
     */
    private static final float MOVEMENT_SPEED = 0.32f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 1.0F;

    /**
     * True once a mount has been created or adopted; with horseUUID it lets tick re-link instead
     * of spawning a second mount.
     */
    private boolean horseSpawned = false;
    /**
     * May be null while horseSpawned is true, for example right after loading, until tick finds
     * the horse by UUID.
     */
    private AbstractHorse mountedHorse;
    private UUID horseUUID;
    /**
     * Serialized mount from a save or a scroll; it is cleared once a restore has been attempted, so
     * the spawned mount is saved and re-linked by UUID from then on.
     */
    private CompoundTag savedHorseData;
    /**
     * Set by readAdditionalSaveData when saved mount data exists; it forces one spawn even if the
     * unit is already a passenger.
     */
    private boolean needsHorseSpawn = false;
    private boolean horseEnabled = true;
    /**
     * Counts down once per unfrozen tick; setHorseEnabled sets it to 600, i.e. 30 seconds at 20
     * ticks per second.
     */
    private int horseToggleCooldownTicks = 0;
    private HorseModeAction horseModeAction;

    public DualFormMountedArcherEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createDualFormMountedArcherAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1)
                .add(Attributes.ARMOR, 0)
                .add(Attributes.MAX_HEALTH, 22)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public void tick() {
        // While frozen by an army recall, only the parent tick runs: the cooldown does not count
        // down and no mount is spawned or re-linked.
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();

        if (horseToggleCooldownTicks > 0) {
            horseToggleCooldownTicks--;
        }

        if (!level().isClientSide) {
            // Reapplied every server tick, so the speed always follows horseEnabled even after
            // loading.
            setAttributeBaseValue(Attributes.MOVEMENT_SPEED, horseEnabled ? MOVEMENT_SPEED : 0.28);
        }

        // The first branch rebuilds a mount from saved data; the second spawns a brand-new one
        // only when none was ever spawned and the unit is not already riding something.
        if (!level().isClientSide && horseEnabled && needsHorseSpawn && isAlive()) {
            spawnHorse();
            needsHorseSpawn = false;
        } else if (!level().isClientSide && horseEnabled && !horseSpawned && isAlive() && !isPassenger()) {
            spawnHorse();
        }

        // Re-link the known horse by UUID when the reference was lost (e.g. after loading)
        if (!level().isClientSide && horseEnabled && horseSpawned && mountedHorse == null && horseUUID != null) {
            // The search is limited to 10 blocks around the unit; if the horse is farther away the
            // reference stays null and the search repeats on the next tick.
            List<AbstractHorse> horses = level().getEntitiesOfClass(AbstractHorse.class, getBoundingBox().inflate(10.0D));
            for (AbstractHorse horse : horses) {
                if (horse.getUUID().equals(horseUUID)) {
                    mountedHorse = horse;
                    ensureHorseSaddled(mountedHorse);
                    if (!isPassenger()) {
                        startRiding(mountedHorse, true);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public float getAttackReach() {
        // Melee mode swaps in the melee reach, so the 80-block reach applies only while shooting.
        if (isUsingRanged()) {
            return super.getAttackReach();
        }
        return getMeleeAttackReach();
    }

    @Override
    public boolean shouldFaceCombatTarget(@Nullable LivingEntity target) {
        // While shooting from horseback, the parent's facing behaviour toward the target is
        // skipped.
        if (isUsingRanged() && getVehicle() instanceof AbstractHorse) {
            return false;
        }
        return super.shouldFaceCombatTarget(target);
    }

    @Override
    protected boolean shouldMountedHorseMatchRiderFacing(@Nullable LivingEntity target) {
        if (isUsingRanged() && getVehicle() instanceof AbstractHorse) {
            return false;
        }
        return super.shouldMountedHorseMatchRiderFacing(target);
    }

    /**
     * Order matters: ownership, equipment and rider link are set and saved data restored before
     * the mount enters the world, then the unit boards it and its UUID is recorded for later
     * re-linking.
     */
    private void spawnHorse() {
        needsHorseSpawn = false;
        mountedHorse = createHorseEntity();

        // createHorseEntity can return null; then nothing is flagged as spawned and the else-if
        // branch in tick tries again next tick.
        if (mountedHorse != null) {
            mountedHorse.setPos(getX(), getY(), getZ());
            if (mountedHorse instanceof BaseCombatSupport support) {
                support.setOwnerUUID(getOwnerUUID());
                support.setEquipment(getEquipmentLevelForMount(support.asLivingEntity().getType()));
            }
            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(this);
                hywHorse.setNpcHorse(true);
            }
            configureSpawnedMount(mountedHorse);

            // Restored data is applied after the default setup, so saved state is laid over the
            // owner and equipment values set above.
            if (savedHorseData != null) {
                try {
                    MountedHorseData.restore(mountedHorse, savedHorseData);
                    savedHorseData = null;
                } catch (Exception e) {
                    System.err.println("Failed to restore horse data: " + e.getMessage());
                    savedHorseData = null;
                }
            }

            initializeSpawnedMountRotation(mountedHorse);
            ensureHorseSaddled(mountedHorse);
            level().addFreshEntity(mountedHorse);
            // Riding is started only after addFreshEntity, so the vehicle is already in the level;
            // the true argument forces the mount.
            startRiding(mountedHorse, true);
            horseSpawned = true;
            horseUUID = mountedHorse.getUUID();
        }
    }

    @Override
    public AABB scrollPlacementBounds() {
        return ScrollMountPlacementBounds.preview(
                this,
                horseEnabled,
                this::createHorseEntity,
                savedHorseData
        );
    }

    /**
     * Overridable factory; spawnHorse and the placement preview both use it, so a subclass changes
     * the mount type in one place.
     */
    protected AbstractHorse createHorseEntity() {
        return (AbstractHorse) HywEntityRegistry.HORSE.get().create(level());
    }

    /**
     * Empty hook called both for freshly spawned mounts and for adopted template vehicles.
     */
    protected void configureSpawnedMount(AbstractHorse mountedHorse) {
    }

    @Override
    public void restoreTemplateVehicle(Entity vehicle) {
        // Adopts an existing vehicle instead of spawning one; the flags set below stop tick from
        // creating a second mount, but this method does not itself start riding.
        if (!(vehicle instanceof AbstractHorse horse)) return;
        this.mountedHorse = horse;
        this.horseUUID = horse.getUUID();
        this.horseSpawned = true;
        this.needsHorseSpawn = false;
        configureSpawnedMount(horse);
        ensureHorseSaddled(horse);
        if (horse instanceof HywHorseEntity hywHorse) {
            hywHorse.setRiderEntity(this);
            hywHorse.setNpcHorse(true);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("HorseSpawned", horseSpawned);
        compound.putBoolean("HorseEnabled", horseEnabled);
        compound.putInt("HorseToggleCooldown", horseToggleCooldownTicks);
        if (horseUUID != null) {
            compound.putUUID("HorseUUID", horseUUID);
        }
        if (savedHorseData != null) {
            compound.put("SavedHorseData", savedHorseData);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        horseSpawned = compound.getBoolean("HorseSpawned");
        // A tag without the HorseEnabled key loads as enabled, matching the field's default.
        horseEnabled = !compound.contains("HorseEnabled") || compound.getBoolean("HorseEnabled");
        horseToggleCooldownTicks = compound.getInt("HorseToggleCooldown");
        if (compound.hasUUID("HorseUUID")) {
            horseUUID = compound.getUUID("HorseUUID");
        }
        // Saved mount data takes precedence over the UUID: horseSpawned is reset so tick rebuilds
        // the mount from the data rather than searching for the old horse.
        if (compound.contains("SavedHorseData")) {
            savedHorseData = compound.getCompound("SavedHorseData");
            needsHorseSpawn = true;
            horseSpawned = false;
        }
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();
        AttributeInstance rangedAttr = getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttr != null) {
            // Each level-up adds 0.1 to ranged damage; from the base of 1.0, five level-ups give
            // 1.5.
            rangedAttr.setBaseValue(rangedAttr.getBaseValue() + 0.1D);
        }
    }

    @Override
    public @NotNull InteractionResult mobInteract(Player player, @NotNull InteractionHand hand) {
        // A sneaking main-hand click never reaches the parent handler: it either converts the unit
        // to a scroll or passes.
        if (player.isShiftKeyDown() && hand == InteractionHand.MAIN_HAND) {
            if (canConvertToScroll(player)) {
                return handleScrollConversion(player);
            }
            return InteractionResult.PASS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public boolean canConvertToScroll(Player player) {
        if (ArmyManager.blocksScroll(this)) return false;
        if (player == null || getScrollType() == null) return false;
        // Recall is allowed by server config, or for a creative player who may control all units.
        return ServerModConfig.INSTANCE.isAllowSoldierRecall()
                || (player.isCreative() && CreativeModeSettings.canControlAllUnits(player));
    }

    private InteractionResult handleScrollConversion(Player player) {
        if (level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        ItemStack scrollStack = new ItemStack(getScrollType());
        CompoundTag entityData = new CompoundTag();

        // The mount is dismounted and unlinked before being saved, then discarded, so it does not
        // remain in the world after the unit is packed.
        if (mountedHorse != null && mountedHorse.isAlive()) {
            CompoundTag horseData = new CompoundTag();
            stopRiding();
            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(null);
            }
            mountedHorse.saveWithoutId(horseData);
            entityData.put("SavedHorseData", horseData);
            mountedHorse.discard();
            mountedHorse = null;
        }
        // The unit's own data is written into the same tag that already holds SavedHorseData, so
        // loading it from the scroll triggers the rebuild path in readAdditionalSaveData.
        this.saveWithoutId(entityData);
        ((BaseScrollItem) scrollStack.getItem()).saveEntityDataToItem(scrollStack, entityData);
        // When the inventory cannot take the scroll, it is dropped at the player instead.
        if (!player.getInventory().add(scrollStack)) {
            player.drop(scrollStack, false);
        }
        spawnDespawnParticles();
        this.discard();
        return InteractionResult.SUCCESS;
    }

    private void spawnDespawnParticles() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        // Forty cloud particles at mid-body height, each with a random spread of up to half a
        // block sideways and 0.5 to 1.0 upward.
        for (int i = 0; i < 40; i++) {
            double dx = (level().random.nextDouble() - 0.5) * 1.0;
            double dy = level().random.nextDouble() * 0.5 + 0.5;
            double dz = (level().random.nextDouble() - 0.5) * 1.0;
            serverLevel.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.5, getZ(), 1, dx, dy, dz, 0.0);
        }
    }

    @Override
    protected void initCustomActions() {
        super.initCustomActions();
        // The action starts in the current mode; getActions keeps it in step afterwards.
        horseModeAction = new HorseModeAction(isHorseEnabled());
        getActions().add(horseModeAction);
    }

    @Override
    public List<Action> getActions() {
        // The action's state is refreshed on every read, so callers always see the current mode,
        // including the client view based on riding.
        if (horseModeAction != null) {
            horseModeAction.setCurrentState(isHorseEnabled());
        }
        return super.getActions();
    }

    @Override
    public boolean isHorseEnabled() {
        // The client only sees whether the unit is riding
        if (level().isClientSide) {
            return isPassenger();
        }
        return horseEnabled;
    }

    @Override
    public int getHorseToggleCooldownTicks() {
        return horseToggleCooldownTicks;
    }

    @Override
    public void setClientHorseToggleCooldownTicks(int ticks) {
        if (level().isClientSide) {
            // Only the client copy is set here, clamped so a negative value shows as zero.
            horseToggleCooldownTicks = Math.max(0, ticks);
        }
    }

    @Override
    public boolean setHorseEnabled(boolean enabled) {
        // Rejected on the client, when the requested mode is already active, or when
        // canToggleHorse refuses; false means nothing changed.
        if (level().isClientSide || horseEnabled == enabled || !canToggleHorse()) {
            return false;
        }
        horseEnabled = enabled;
        resetArrivalDistance();
        horseToggleCooldownTicks = 20 * 30;
        setAttributeBaseValue(Attributes.MOVEMENT_SPEED, horseEnabled ? MOVEMENT_SPEED : 0.28);
        spawnDespawnParticles();
        if (enabled) {
            // The old UUID is cleared so tick cannot re-link a previous horse; if the unit is
            // riding something else, spawning waits until it dismounts.
            horseSpawned = false;
            horseUUID = null;
            if (isAlive() && !isPassenger()) {
                spawnHorse();
            }
        } else {
            dismissMountedHorseForToggle();
        }
        return true;
    }

    private void dismissMountedHorseForToggle() {
        AbstractHorse horse = mountedHorse;
        // Falls back to the current vehicle when the stored reference is null, for example before
        // tick has re-linked it.
        if (horse == null && getVehicle() instanceof AbstractHorse vehicle) {
            horse = vehicle;
        }
        if (horse != null) {
            if (getVehicle() == horse) {
                stopRiding();
            }
            if (horse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(null);
            }
            horse.discard();
        }
        mountedHorse = null;
        horseUUID = null;
        horseSpawned = false;
    }

    @Override
    public void addTargetSelector() {
        Predicate<LivingEntity> unifiedPredicate = this::isValidTarget;
        // A single target goal filtered by isValidTarget.
        targetSelector.addGoal(1, new HywNearestAttackableTargetGoal<>(this, LivingEntity.class, 20, true, false, unifiedPredicate));
    }

    @Override
    public void die(DamageSource damageSource) {
        // The mount is handled before the parent death logic and the reference is dropped so no
        // later code uses it.
        killMountAfterDismount(mountedHorse);
        mountedHorse = null;
        super.die(damageSource);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Suffocation damage taken while riding is ignored completely, and the mount is not hurt
        // either.
        if (shouldIgnoreRidingSuffocationDamage(source)) return false;
        // Damage is passed on to a living mount through the camel or horse helper, chosen by the
        // mount's type, before the rider takes its own damage.
        if (mountedHorse != null && mountedHorse.isAlive()) {
            if (mountedHorse instanceof HywCamelEntity) {
                HywCamelEntity.hurtForMountedDamageSync(mountedHorse, source);
            } else {
                HywHorseEntity.hurtForMountedDamageSync(mountedHorse, source);
            }
        }
        return super.hurt(source, amount);
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        return this.getHywTarget() != null;
    }
}
