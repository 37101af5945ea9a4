/*
 * Drives a ranged soldier that normally rides its own horse, and keeps rider and mount in step
 * across spawning, saving, toggling, scroll recall, damage and death. The server tick spawns a
 * horse when none exists. It re-links a persisted horse by UUID, and it respawns one from saved
 * NBT after the entity is loaded from a scroll. The flags horseSpawned, needsHorseSpawn,
 * horseEnabled and horseUUID together decide which of these paths runs. Turning into a scroll
 * packs the horse's NBT into the rider's data, so a later load rebuilds the same horse under the
 * rider.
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
import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.HorseModeAction;
import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywNearestAttackableTargetGoal;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

/**
 * Mounted Archer Rider Entity
 * Extends ArcherEntity and spawns with a horse as a mount
 */
public class MountedArcherRiderEntity extends ArcherEntity implements CavalryUnit, LightUnit, CounterLight,
        CavalryMountToggleable, TemplateVehicleAware, ScrollPlacementBounds {

    // Attributes
    private static final float ATTACK_REACH = 80.0F;
    private static final float MOVEMENT_SPEED = 0.3F;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 2.0F;

    // Horse mount tracking
    private boolean horseSpawned = false;
    /**
     * Live reference to the current mount; it is lost on reload and rebuilt by the UUID search in
     * tick.
     */
    private AbstractHorse mountedHorse;
    /**
     * Persisted identity of the mount, used to find it again after a chunk or world reload.
     */
    private UUID horseUUID;
    private boolean horseEnabled = true;
    private int horseToggleCooldownTicks = 0;
    /**
     * Kept so getActions can refresh the action's state to the current mount mode.
     */
    private HorseModeAction horseModeAction;

    // Saved horse data for scroll recall/reopen.
    private CompoundTag savedHorseData;
    /**
     * Set when saved horse data is loaded, so the next server tick rebuilds that horse even if the
     * other spawn conditions would not fire.
     */
    private boolean needsHorseSpawn = false;

    public MountedArcherRiderEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createMountedArcherRiderAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    // CounterLight implementation - better against light units
    @Override
    public double getLightDamageModifier() {
        return 1.2; // 20% more effective against light units
    }

    @Override
    public double getHeavyDamageModifier() {
        return 0.8; // 20% less effective against heavy units
    }

    @Override
    public boolean shouldFaceCombatTarget(@Nullable LivingEntity target) {
        // A mounted archer with a bow or crossbow does not turn toward its target, so the horse
        // can keep its own heading while the rider shoots.
        if (isRangedWeaponEquipped() && getVehicle() instanceof net.minecraft.world.entity.animal.horse.AbstractHorse) {
            return false;
        }
        return super.shouldFaceCombatTarget(target);
    }

    @Override
    protected boolean shouldMountedHorseMatchRiderFacing(@Nullable LivingEntity target) {
        // For the same bow-on-horseback case, the horse is not turned to match the rider's facing.
        if (isRangedWeaponEquipped() && getVehicle() instanceof AbstractHorse) {
            return false;
        }
        return super.shouldMountedHorseMatchRiderFacing(target);
    }

    private boolean isRangedWeaponEquipped() {
        ItemStack mainHandItem = getMainHandItem();
        return WeaponTypeHelper.isBowLikeWeapon(mainHandItem)
                || WeaponTypeHelper.isCrossbowLikeWeapon(mainHandItem);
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
        // A missing key counts as enabled, so data saved without this flag still spawns with a
        // horse.
        horseEnabled = !compound.contains("HorseEnabled") || compound.getBoolean("HorseEnabled");
        horseToggleCooldownTicks = compound.getInt("HorseToggleCooldown");

        if (compound.hasUUID("HorseUUID")) {
            horseUUID = compound.getUUID("HorseUUID");
        }
        // Loaded saved horse data forces a respawn: horseSpawned is cleared so the UUID reconnect
        // in tick does not look for a horse that no longer exists in the world.
        if (compound.contains("SavedHorseData")) {
            savedHorseData = compound.getCompound("SavedHorseData");
            needsHorseSpawn = true;
            horseSpawned = false;
        }
    }

    @Override
    public Item getScrollType() {
        // Equipment levels 0 to 3 map to the four scroll tiers; any other level yields null, which
        // makes canConvertToScroll refuse the conversion.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER.get();
            case 1 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_1.get();
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_2.get();
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_3.get();
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // Adds 0.1 ranged damage per level on top of the parent's gains; for example, a base of
        // 2.0 becomes 2.1 after one level and 2.3 after three.
        super.increaseStatsOnLevelUp();

        AttributeInstance rangedDamage = getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedDamage != null) {
            double currentDamage = rangedDamage.getBaseValue();
            rangedDamage.setBaseValue(currentDamage + 0.1);
        }
    }

    @Override
    public void tick() {
        // While frozen by an army recall, only the parent tick runs, so no horse is spawned or
        // re-linked during the freeze.
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }

        super.tick();

        if (horseToggleCooldownTicks > 0) {
            horseToggleCooldownTicks--;
        }

        if (!level().isClientSide) {
            // Speed is reapplied every server tick. The mounted value is the float 0.3 widened to
            // double, the same as MOVEMENT_SPEED, and the dismounted value is 0.28.
            setAttributeBaseValue(Attributes.MOVEMENT_SPEED, horseEnabled ? 0.30000001192092896 : 0.28);
        }

        // The first branch restores a scroll-saved horse and does not require the rider to be
        // unmounted. The second spawns a fresh horse only when none has been spawned and the rider
        // is not already riding something.
        if (!level().isClientSide && horseEnabled && needsHorseSpawn && isAlive()) {
            spawnHorse();
            needsHorseSpawn = false;
        } else if (!level().isClientSide && horseEnabled && !horseSpawned && isAlive() && !isPassenger()) {
            spawnHorse();
        }

        // Reconnect to the persisted horse by UUID when the reference is not yet set.
        if (!level().isClientSide && horseEnabled && horseSpawned && mountedHorse == null && horseUUID != null) {
            // Only horses within 10 blocks of the rider's box are searched; if the horse is
            // farther away, the reference stays null and the search repeats next tick.
            for (Entity entity : level().getEntitiesOfClass(AbstractHorse.class, getBoundingBox().inflate(10.0))) {
                if (entity.getUUID().equals(horseUUID)) {
                    mountedHorse = (AbstractHorse) entity;
                    ensureHorseSaddled(mountedHorse);
                    if (!isPassenger()) {
                        startRiding(mountedHorse, true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Clears the pending flag first, so a failed restore does not cause another spawn attempt on
     * the next tick.
     */
    private void spawnHorse() {
        needsHorseSpawn = false;
        mountedHorse = createHorseEntity();
        if (mountedHorse != null) {
        	// The position is set before restoring, because MountedHorseData.restore copies the
        	// mount's current position over the saved one.
        	mountedHorse.setPos(getX(), getY(), getZ());
            if (mountedHorse instanceof BaseCombatSupport combatSupport) {
                combatSupport.setOwnerUUID(getOwnerUUID());
            }
            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(this);
                hywHorse.setNpcHorse(true);
            }

            // Restore saved horse data if available
            if (savedHorseData != null) {
                try {
                    MountedHorseData.restore(mountedHorse, savedHorseData);
                    // Saved data is dropped once the restore has been attempted. On an exception,
                    // the horse still spawns with its default state.
                    savedHorseData = null;
                } catch (Exception e) {
                    savedHorseData = null;
                    System.err.println("Failed to restore horse data: " + e.getMessage());
                }
            } else if (mountedHorse instanceof BaseCombatSupport combatSupport) {
                // A fresh horse with no saved data gets equipment chosen for its entity type.
                combatSupport.setEquipment(getEquipmentLevelForMount(combatSupport.asLivingEntity().getType()));
            }

            initializeSpawnedMountRotation(mountedHorse);
            ensureHorseSaddled(mountedHorse);
            level().addFreshEntity(mountedHorse);
            // Riding starts only after the horse is in the world, and it is forced so that normal
            // mounting checks do not block it. The UUID is stored for reconnecting after a reload.
            startRiding(mountedHorse, true);
            horseSpawned = true;
            horseUUID = mountedHorse.getUUID();
        }
    }

    @Override
    public AABB scrollPlacementBounds() {
        // Placement preview accounts for the mount: whether the horse is enabled, how one would be
        // created, and any saved horse data.
        return ScrollMountPlacementBounds.preview(this, horseEnabled, this::createHorseEntity, savedHorseData);
    }

    /**
     * Factory method to create the mounted horse entity
     * Override this in subclasses to spawn a different mount type
     */
    protected AbstractHorse createHorseEntity() {
        // Vanilla EntityType.create can return null, which is why spawnHorse checks the result.
        return (AbstractHorse) HywEntityRegistry.HORSE.get().create(level());
    }

    @Override
    public void restoreTemplateVehicle(Entity vehicle) {
        // Adopts a mount that already exists instead of spawning one; any vehicle that is not a
        // horse is ignored and leaves the horse state unchanged.
        if (vehicle instanceof AbstractHorse restoredHorse) {
            mountedHorse = restoredHorse;
            horseUUID = restoredHorse.getUUID();
            horseSpawned = true;
            needsHorseSpawn = false;
            ensureHorseSaddled(restoredHorse);
            if (restoredHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(this);
                hywHorse.setNpcHorse(true);
            }
        }
    }

    @Override
    @NotNull
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // A sneaking main-hand click is reserved for scroll conversion. When conversion is not
        // allowed, it returns PASS without falling through to the parent's interaction.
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
        // An army block always wins. Otherwise conversion needs a player, a scroll tier for the
        // current level, and either server-wide recall permission or a creative player with
        // control over all units.
        if (ArmyManager.blocksScroll(this)) {
            return false;
        }
        return player != null && getScrollType() != null &&
                (ServerModConfig.INSTANCE.isAllowSoldierRecall() ||
                        (player.isCreative() && CreativeModeSettings.canControlAllUnits(player)));
    }

    private InteractionResult handleScrollConversion(Player player) {
        if (level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        ItemStack scrollStack = new ItemStack(getScrollType());
        CompoundTag archerData = new CompoundTag();

        // The rider dismounts and is unlinked before the horse is saved. The horse tag is stored
        // under the key readAdditionalSaveData looks for, so loading the scroll respawns this same
        // horse, and the live horse is then removed.
        if (mountedHorse != null && mountedHorse.isAlive()) {
            CompoundTag horseData = new CompoundTag();
            stopRiding();
            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(null);
            }
            mountedHorse.saveWithoutId(horseData);
            archerData.put("SavedHorseData", horseData);
            mountedHorse.discard();
            mountedHorse = null;
        }

        // The rider's own data is written into the same tag after the horse entry has been added.
        this.saveWithoutId(archerData);
        ((BaseScrollItem) scrollStack.getItem()).saveEntityDataToItem(scrollStack, archerData);

        // A full inventory drops the scroll at the player's position instead of losing it.
        if (!player.getInventory().add(scrollStack)) {
            player.drop(scrollStack, false);
        }
        spawnDespawnParticles();
        this.discard();
        return InteractionResult.SUCCESS;
    }

    private void spawnDespawnParticles() {
        int particleCount = 40;
        if (this.level() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < particleCount; ++i) {
                // Each of the 40 cloud particles gets a random spread: x and z in [-0.5, 0.5) and
                // y in [0.5, 1.0), rising from half a block above the rider.
                double dx = (this.level().random.nextDouble() - 0.5) * 1.0;
                double dy = this.level().random.nextDouble() * 0.5 + 0.5;
                double dz = (this.level().random.nextDouble() - 0.5) * 1.0;
                serverLevel.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.5, this.getZ(), 1, dx, dy, dz, 0.0);
            }
        }
    }

    @Override
    protected void initCustomActions() {
        super.initCustomActions();
        horseModeAction = new HorseModeAction(isHorseEnabled());
        getActions().add(horseModeAction);
    }

    @Override
    public List<Action> getActions() {
        if (horseModeAction != null) {
            // The state is refreshed on every fetch, so callers always see the current mount mode
            // rather than the mode at creation time.
            horseModeAction.setCurrentState(isHorseEnabled());
        }
        return super.getActions();
    }

    @Override
    public boolean isHorseEnabled() {
        // On the client the mode is inferred from whether the rider is riding, because the shown
        // code changes horseEnabled only on the server.
        return level().isClientSide ? isPassenger() : horseEnabled;
    }

    @Override
    public int getHorseToggleCooldownTicks() {
        return horseToggleCooldownTicks;
    }

    @Override
    public void setClientHorseToggleCooldownTicks(int ticks) {
        if (level().isClientSide) {
            // Client-side only, and clamped so a negative value is stored as 0.
            horseToggleCooldownTicks = Math.max(0, ticks);
        }
    }

    @Override
    public boolean setHorseEnabled(boolean enabled) {
        // Returns false and changes nothing on the client, when the mode is already the requested
        // one, or when toggling is not currently allowed.
        if (level().isClientSide || horseEnabled == enabled || !canToggleHorse()) {
            return false;
        }

        horseEnabled = enabled;
        resetArrivalDistance();
        // Starts a 600-tick cooldown before the next toggle, which tick counts down by one per
        // tick.
        horseToggleCooldownTicks = 600;
        setAttributeBaseValue(Attributes.MOVEMENT_SPEED, horseEnabled ? 0.30000001192092896 : 0.28);
        spawnDespawnParticles();
        if (enabled) {
            // Enabling clears the old identity so a fresh horse is made. The horse spawns at once
            // if the rider is free; otherwise the next tick spawns it once the rider is not a
            // passenger.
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
        // Falls back to the current vehicle when the reference has not been re-linked yet, for
        // example right after a reload before tick finds the horse by UUID.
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
        // Target selection at priority 1 uses isValidTarget as its only filter on living entities.
        this.targetSelector.addGoal(1, new HywNearestAttackableTargetGoal<>(this, LivingEntity.class, 20, true, false, unifiedPredicate));
    }

    @Override
    protected String getEquipmentJsonPath() {
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        // Shares the archer equipment directory, with the file name chosen by the server config.
        return "hundred_years_war:hyw/npc/archer/" + equipmentFile;
    }

    @Override
    public void die(DamageSource damageSource) {
        // The mount is handled before the rider's death runs, and the reference is cleared so no
        // later code acts on a dead horse.
        killMountAfterDismount(mountedHorse);
        mountedHorse = null;
        super.die(damageSource);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Suffocation damage that comes from riding is refused outright, and nothing is passed on
        // to the mount.
        if (shouldIgnoreRidingSuffocationDamage(source)) {
            return false;
        }
        // Damage taken by the rider is also sent to a live mount, using the camel helper for
        // camels and the horse helper for all other mounts, before the rider applies its own
        // damage.
        if (mountedHorse != null && mountedHorse.isAlive()) {
            if (mountedHorse instanceof HywCamelEntity) {
                HywCamelEntity.hurtForMountedDamageSync(mountedHorse, source);
            } else {
                HywHorseEntity.hurtForMountedDamageSync(mountedHorse, source);
            }
        }
        return super.hurt(source, amount);
    }
}
