/*
 * Runs a mounted lancer soldier that spawns, rides and tracks its own horse, and carries two
 * synced weapons (a charge weapon and a main weapon), only one of which is shown in the mainhand.
 * Each server tick counts down the charge timers, then keeps the horse link alive or spawns a
 * mount, and then runs the charge state machine. That state machine builds a ready stance, swaps
 * to the charge weapon, pushes the horse toward the target and strikes once in reach. Each weapon
 * entry is paired with an intrinsic copy held in a field, so that wear, repair, low-durability
 * stowing, player swaps and death drops keep the shown weapon and its copy in step. Turning the
 * unit into a scroll stores the horse's NBT inside the rider's tag, and loading that tag makes the
 * next tick rebuild the horse from it.
 */
package minelio.hundred_years_war.main.entity.entities.mounted;

import java.util.EnumMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.HorseModeAction;
import minelio.hundred_years_war.main.entity.action.ShieldModeAction;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.UseShield;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.CavalryChargeImpact;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.entity.utils.Chargeable;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceOrders;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.item.ChargeDamageProvider;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

/**
 * The MAINHAND slot is never the source of truth here: usesCustomManagedMainhand returns true, and
 * setUsingChargeWeapon rebuilds that slot from the two synced weapon entries whenever it runs.
 */
public class MountedLancerRiderEntity extends BaseCombatEntity implements HorseRider, UseShield, CavalryUnit, HeavyUnit, CounterHeavy, CounterSiege, Chargeable, CavalryMountToggleable, TemplateVehicleAware, ScrollPlacementBounds {
    /**
     * Fallback reach when the ATTACK_REACH attribute is absent. getChargeAttackReach adds 0.5, so
     * the default charge strike range is 3.5 blocks, or 12.25 when squared.
     */
    private static final float ATTACK_REACH = 3.0f;
    /**
     * Returned by getMountedMovementSpeed, which updateRiderMovementSpeedForMountState writes
     * every server tick while the horse is enabled; 0.28 is written instead when it is disabled.
     */
    private static final float MOVEMENT_SPEED = 0.33F;


    // 冲锋相关字段，参数供子类调节
    protected static float BASE_CHARGE_SPEED_MULTIPLIER = 0.18f; // 冲锋时的速度乘数（马速推进）
    protected static float BASE_CHARGE_KNOCKBACK_STRENGTH = 1.5f; // 冲锋攻击的击退强度
    /**
     * Compared with distanceToSqr, so 25 means the target must be at least 5 blocks away for the
     * stance to build and for a charge to start.
     */
    protected static float MIN_CHARGE_DISTANCE_SQUARED = 25.0f; // 冲锋的最小距离（平方）
    /**
     * 2304 is 48 squared, so canCharge refuses targets more than 48 blocks away.
     */
    protected static float MAX_CHARGE_DISTANCE_SQUARED = 2304.0f; // 冲锋的最大距离（平方）
    /**
     * Set by endCharge after every finished charge. startCharge also uses it as the window in
     * which a resumed charge keeps its accumulated duration.
     */
    protected static int BASE_CHARGE_COOLDOWN_TICKS = 240; // 冲锋冷却时间
    /**
     * Counted across all suspended segments of one charge, because chargeDurationCounter is reset
     * only once chargeResetCounter has run out.
     */
    protected static int BASE_MAX_CHARGE_DURATION_TICKS = 160; // 冲锋最大持续时间
    /**
     * readyStanceCounter must exceed this value, so with 40 the charge weapon comes out on the
     * 41st counted tick.
     */
    protected static int BASE_READY_STANCE_DELAY = 40; // 进入冲锋准备姿态的延迟
    /**
     * Half-width in blocks of the box searched around the rider when the UUID lookup in
     * tryReconnectHorse finds nothing.
     */
    private static final int HORSE_SEARCH_RADIUS = 32;
    /**
     * Number of dismounted ticks the rider may go without finding its horse before the horse state
     * is cleared and a fresh horse can be spawned.
     */
    private static final int HORSE_REATTACH_TIMEOUT_TICKS = 200;

    /**
     * Counts down by one per server tick in tickChargeTimers. While it is above zero, no ready
     * stance builds and canCharge returns false.
     */
    protected int chargeCooldownCounter = 0; // 冲锋冷却计数器
    protected int chargeDurationCounter = 0; // 冲锋持续时间计数器
    /**
     * Loaded with the cooldown length when a charge starts and cleared by endCharge. While it is
     * above zero, a charge that was only suspended keeps its chargeDurationCounter when it
     * restarts.
     */
    private int chargeResetCounter = 0; // 用于区分一次完整冲锋的计时器
    /**
     * Reset to zero whenever the charge cooldown is running, or whenever a target is closer than
     * the minimum charge distance and no charge is active.
     */
    protected int readyStanceCounter = 0; // 准备姿态计数器

    private ShieldModeAction shieldModeAction;
    private HorseModeAction horseModeAction;

    /**
     * True once a horse has been spawned or adopted. tick uses it to choose between spawning a
     * horse and checking the existing link.
     */
    private boolean horseSpawned = false;
    protected AbstractHorse mountedHorse;  // 坐骑对象（生成后保持引用）
    private UUID horseUUID;  // 坐骑的 UUID，用于重新连接
    /**
     * Plain field, not synced, which is why isHorseEnabled falls back to isPassenger on the
     * client. A tag without the key loads as true.
     */
    private boolean horseEnabled = true;
    /**
     * Set to 600 by setHorseEnabled and decremented every tick on both sides. The client copy is
     * pushed in through setClientHorseToggleCooldownTicks.
     */
    private int horseToggleCooldownTicks = 0;
    private CompoundTag savedHorseData;  // 保存的坐骑数据（用于变成卷轴时）
    private boolean needsHorseSpawn = false;  // 标记是否需要生成马匹（从卷轴恢复时使用）
    /**
     * Consecutive dismounted ticks spent failing to reconnect. Reaching
     * HORSE_REATTACH_TIMEOUT_TICKS makes the rider forget the horse; the counter is not saved and
     * restarts at zero after a load.
     */
    private int horseMissingTicks = 0;

    // 同步数据：是否正在冲锋
    private static final EntityDataAccessor<Boolean> IS_CHARGING = SynchedEntityData.defineId(MountedLancerRiderEntity.class, EntityDataSerializers.BOOLEAN);
    // 冲锋武器（仅冲锋时使用，如骑枪）
    protected static final EntityDataAccessor<ItemStack> DATA_CHARGE_WEAPON = SynchedEntityData.defineId(MountedLancerRiderEntity.class, EntityDataSerializers.ITEM_STACK);
    // 主武器（近战时使用，如骑兵剑）
    protected static final EntityDataAccessor<ItemStack> DATA_MAIN_WEAPON = SynchedEntityData.defineId(MountedLancerRiderEntity.class, EntityDataSerializers.ITEM_STACK);
    // 是否使用冲锋武器（true=冲锋武器，false=主武器）
    protected static final EntityDataAccessor<Boolean> DATA_IS_USING_CHARGE_WEAPON = SynchedEntityData.defineId(MountedLancerRiderEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Written as true on every save. A loaded tag without it counts as older data, whose current
     * weapons are then converted into intrinsic copies.
     */
    private static final String INTRINSIC_WEAPON_STATE_NBT = "HywMountedLancerIntrinsicWeaponState";
    private static final String INTRINSIC_CHARGE_WEAPON_NBT = "HywMountedLancerIntrinsicChargeWeapon";
    private static final String INTRINSIC_MAIN_WEAPON_NBT = "HywMountedLancerIntrinsicMainWeapon";
    /**
     * Intrinsic copies of the two weapons. dropManagedWeapon falls back to them after an external
     * weapon is removed, they are saved under their own keys, and wear and repair are mirrored
     * into them whenever the matching entry holds an intrinsic item.
     */
    private ItemStack intrinsicChargeWeapon = ItemStack.EMPTY;
    private ItemStack intrinsicMainWeapon = ItemStack.EMPTY;

    /**
     * The synced weapon entries already exist at this point, because the base entity constructor
     * runs defineSynchedData. This fills only the synced entries; the intrinsic copies stay empty
     * until setDefaultEquipment, level data or a load sets them.
     */
    public MountedLancerRiderEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        // 在构造函数中立即初始化武器同步数据
        this.setChargeWeapon(getDefaultChargeWeapon());
        this.setMainWeapon(getDefaultMainWeapon());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // All four entries start as EMPTY or false. The constructor then fills the two weapon
        // entries with the defaults.
        builder.define(DATA_CHARGE_WEAPON, ItemStack.EMPTY);
        builder.define(DATA_MAIN_WEAPON, ItemStack.EMPTY);
        builder.define(DATA_IS_USING_CHARGE_WEAPON, false);
        builder.define(IS_CHARGING, false);
    }

    /**
     * The 0.33 movement speed equals MOVEMENT_SPEED, and the 2.0 attack damage is also the base of
     * a charge hit through getChargeBaseDamage.
     */
    public static AttributeSupplier.Builder createMountedLancerRiderAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.33F)
                .add(Attributes.ATTACK_DAMAGE, 2.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MAX_HEALTH, 35.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public double getLightDamageModifier() {
        return 1;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 1.2;
    }

    @Override
    public double getSiegeDamageModifier() {
        return 1.2;
    }

    @Override
    public double getHorseSpeed() {
        return 0.34;
    }

    protected double getMountedMovementSpeed() {
        return MOVEMENT_SPEED;
    }

    protected double getDismountedMovementSpeed() {
        return 0.28;
    }

    /**
     * Called every server tick and on every toggle, so the speed follows horseEnabled rather than
     * whether the rider is actually seated at that moment.
     */
    protected void updateRiderMovementSpeedForMountState() {
        setAttributeBaseValue(Attributes.MOVEMENT_SPEED, horseEnabled
                ? getMountedMovementSpeed()
                : getDismountedMovementSpeed());
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 15;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    /**
     * Adds 0 to 7 to 5, so the cooldown falls between 5 and 12 ticks inclusive.
     */
    @Override
    public int getEntityAttackCoolDownDuration() {
        Random random = new Random();
        return 5 + random.nextInt(8);
    }

    protected ItemStack getDefaultChargeWeapon() {
        return new ItemStack(HywItemRegistry.WOODEN_LANCE.get());
    }

    /**
     * Hook applied during load both to the intrinsic charge copy and to a synced charge weapon
     * that is intrinsic. The base version returns the stack unchanged.
     */
    protected ItemStack migrateIntrinsicChargeWeapon(ItemStack stack) {
        return stack;
    }

    protected ItemStack getDefaultMainWeapon() {
        return new ItemStack(Items.IRON_SWORD);
    }

    /**
     * The intrinsic weapon copies belong to this class's backup state, so they are cleared
     * together with the inherited backups.
     */
    @Override
    public void clearArmyEquipmentBackups() {
        super.clearArmyEquipmentBackups();
        intrinsicChargeWeapon = ItemStack.EMPTY;
        intrinsicMainWeapon = ItemStack.EMPTY;
    }

    public ItemStack getChargeWeapon() {
        return this.entityData.get(DATA_CHARGE_WEAPON);
    }

    /**
     * Null is stored as EMPTY because the synced entry must always hold a stack. Only the entry
     * changes here; the visible mainhand updates only when setUsingChargeWeapon runs.
     */
    public void setChargeWeapon(ItemStack stack) {
        this.entityData.set(DATA_CHARGE_WEAPON, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getMainWeapon() {
        return this.entityData.get(DATA_MAIN_WEAPON);
    }

    public void setMainWeapon(ItemStack stack) {
        this.entityData.set(DATA_MAIN_WEAPON, stack == null ? ItemStack.EMPTY : stack);
    }

    public boolean isUsingChargeWeapon() {
        return this.entityData.get(DATA_IS_USING_CHARGE_WEAPON);
    }

    /**
     * Stores the flag and rebuilds MAINHAND from the chosen weapon. A stack marked as stowed for
     * repair, or an intrinsic stack while intrinsic equipment is disabled, leaves the hand empty
     * while the weapon stays in its synced entry. Many callers pass isUsingChargeWeapon() back in
     * just to refresh the hand after changing an entry.
     */
    public void setUsingChargeWeapon(boolean usingChargeWeapon) {
        this.entityData.set(DATA_IS_USING_CHARGE_WEAPON, usingChargeWeapon);
        ItemStack activeWeapon = usingChargeWeapon ? getChargeWeapon() : getMainWeapon();
        if (isRepairStowedEquipment(activeWeapon)) {
            activeWeapon = ItemStack.EMPTY;
        } else if (!isIntrinsicEquipmentEnabled() && isIntrinsicEquipmentItem(activeWeapon)) {
            activeWeapon = ItemStack.EMPTY;
        }
        this.setItemSlot(EquipmentSlot.MAINHAND, activeWeapon);
    }

    @Override
    public boolean isCharging() {
        return this.entityData.get(IS_CHARGING);
    }

    /**
     * The charge sound starts only on a change from false to true on the server. Every call with
     * false stops it, and tick makes such a call on each idle tick while dismounted.
     */
    public void setCharging(boolean charging) {
        boolean wasCharging = isCharging();
        this.entityData.set(IS_CHARGING, charging);
        if (!charging) {
            stopCombatChargeSound();
        } else if (!wasCharging && !this.level().isClientSide) {
            playCombatChargeSound();
        }
    }

    /**
     * The weapons go first into the intrinsic fields, and the synced entries then receive the same
     * stacks, so the unit starts out carrying only intrinsic weapons. The flag is set to false
     * afterwards so that MAINHAND ends up showing the main weapon.
     */
    @Override
    protected void setDefaultEquipment() {
        this.setIntrinsicMainWeapon(getDefaultMainWeapon());
        this.setMainWeapon(intrinsicMainWeapon);
        this.setIntrinsicChargeWeapon(getDefaultChargeWeapon());
        this.setChargeWeapon(intrinsicChargeWeapon);
        // 设置默认使用主武器（近战骑兵剑）
        this.setUsingChargeWeapon(false);
        // 副手，盾牌
        ItemStack shield = new ItemStack(Items.SHIELD);
        this.setItemSlot(EquipmentSlot.OFFHAND, shield);
        // 设置盔甲
        ItemStack helmet = new ItemStack(Items.IRON_HELMET);
        this.setItemSlot(EquipmentSlot.HEAD, helmet);

        ItemStack chestplate = new ItemStack(Items.IRON_CHESTPLATE);
        this.setItemSlot(EquipmentSlot.CHEST, chestplate);

        ItemStack leggings = new ItemStack(Items.IRON_LEGGINGS);
        this.setItemSlot(EquipmentSlot.LEGS, leggings);

        ItemStack boots = new ItemStack(Items.IRON_BOOTS);
        this.setItemSlot(EquipmentSlot.FEET, boots);
    }

    /**
     * After the base equipment logic, the intrinsic record for MAINHAND is cleared, because this
     * class tracks held items through its two weapon entries instead. The last call re-derives the
     * hand from whichever weapon is active.
     */
    @Override
    public void setEquipment(int level) {
        super.setEquipment(level);
        this.setIntrinsicEquipment(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        this.setUsingChargeWeapon(this.isUsingChargeWeapon());
    }

    @Override
    protected boolean usesCustomManagedMainhand() {
        return true;
    }

    /**
     * The charge counters and the charging flag are saved as well, so a unit reloaded mid-charge
     * resumes with the same cooldown and duration. Intrinsic copies are written only when
     * non-empty; on load, a missing key reads as EMPTY.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // 保存两种武器
        compound.put("ChargeWeapon", this.getChargeWeapon().saveOptional(this.registryAccess()));
        compound.put("MainWeapon", this.getMainWeapon().saveOptional(this.registryAccess()));
        compound.putBoolean("UsingChargeWeapon", isUsingChargeWeapon());
        compound.putBoolean(INTRINSIC_WEAPON_STATE_NBT, true);
        if (!intrinsicChargeWeapon.isEmpty()) {
            compound.put(INTRINSIC_CHARGE_WEAPON_NBT, intrinsicChargeWeapon.saveOptional(this.registryAccess()));
        }
        if (!intrinsicMainWeapon.isEmpty()) {
            compound.put(INTRINSIC_MAIN_WEAPON_NBT, intrinsicMainWeapon.saveOptional(this.registryAccess()));
        }

        compound.putBoolean("HorseSpawned", horseSpawned);
        compound.putBoolean("HorseEnabled", horseEnabled);
        compound.putInt("HorseToggleCooldown", horseToggleCooldownTicks);
        if (horseUUID != null) {
            compound.putUUID("HorseUUID", horseUUID);
        }
        if (savedHorseData != null) {
            compound.put("SavedHorseData", savedHorseData);
        }
        compound.putBoolean("IsCharging", isCharging());
        compound.putInt("ChargeCooldown", chargeCooldownCounter);
        compound.putInt("ChargeDuration", chargeDurationCounter);
        compound.putInt("ChargeReset", chargeResetCounter);
        compound.putInt("ReadyStance", readyStanceCounter);
    }


    /**
     * Order matters here. Weapons load first, then the intrinsic copies, then older data is
     * migrated, then the intrinsic MAINHAND record is cleared. The using-charge flag is worked out
     * before setUsingChargeWeapon rewrites the hand, because its fallback compares the loaded hand
     * with the charge weapon.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // 读取两种武器
        if (compound.contains("ChargeWeapon")) {
            CompoundTag chargeWeaponTag = compound.getCompound("ChargeWeapon");
            ItemStack chargeWeaponStack = ItemStack.parseOptional(this.registryAccess(), chargeWeaponTag);
            this.setChargeWeapon(loadManagedWeaponStack(chargeWeaponStack));
        }
        if (compound.contains("MainWeapon")) {
            CompoundTag mainWeaponTag = compound.getCompound("MainWeapon");
            ItemStack mainWeaponStack = ItemStack.parseOptional(this.registryAccess(), mainWeaponTag);
            this.setMainWeapon(loadManagedWeaponStack(mainWeaponStack));
        }
        if (compound.contains(INTRINSIC_CHARGE_WEAPON_NBT)) {
            intrinsicChargeWeapon = loadIntrinsicEquipment(ItemStack.parseOptional(this.registryAccess(), compound.getCompound(INTRINSIC_CHARGE_WEAPON_NBT)));
        } else {
            intrinsicChargeWeapon = ItemStack.EMPTY;
        }
        if (compound.contains(INTRINSIC_MAIN_WEAPON_NBT)) {
            intrinsicMainWeapon = loadIntrinsicEquipment(ItemStack.parseOptional(this.registryAccess(), compound.getCompound(INTRINSIC_MAIN_WEAPON_NBT)));
        } else {
            intrinsicMainWeapon = ItemStack.EMPTY;
        }
        // Only data saved without the marker reaches this block. Each non-empty weapon is turned
        // into an intrinsic stack and stored both as the intrinsic copy and in the synced entry.
        if (!compound.getBoolean(INTRINSIC_WEAPON_STATE_NBT)) {
            if (!getChargeWeapon().isEmpty()) {
                ItemStack migratedChargeWeapon = asIntrinsicEquipment(getChargeWeapon());
                intrinsicChargeWeapon = migratedChargeWeapon;
                setChargeWeapon(migratedChargeWeapon);
            }
            if (!getMainWeapon().isEmpty()) {
                ItemStack migratedMainWeapon = asIntrinsicEquipment(getMainWeapon());
                intrinsicMainWeapon = migratedMainWeapon;
                setMainWeapon(migratedMainWeapon);
            }
        }
        // When no intrinsic copy was saved but the synced weapon is itself intrinsic, the copy is
        // rebuilt from that weapon so later drops and repairs have a fallback.
        if (intrinsicChargeWeapon.isEmpty() && isIntrinsicEquipmentItem(getChargeWeapon())) {
            intrinsicChargeWeapon = loadIntrinsicEquipment(getChargeWeapon());
        }
        if (intrinsicMainWeapon.isEmpty() && isIntrinsicEquipmentItem(getMainWeapon())) {
            intrinsicMainWeapon = loadIntrinsicEquipment(getMainWeapon());
        }
        this.setIntrinsicEquipment(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        // For data without the flag, the unit counts as holding the charge weapon only when the
        // loaded mainhand stack matches it in item and components.
        boolean usingChargeWeapon = compound.contains("UsingChargeWeapon")
                ? compound.getBoolean("UsingChargeWeapon")
                : ItemStack.isSameItemSameComponents(this.getItemBySlot(EquipmentSlot.MAINHAND), getChargeWeapon());
        intrinsicChargeWeapon = migrateIntrinsicChargeWeapon(intrinsicChargeWeapon);
        if (isIntrinsicEquipmentItem(getChargeWeapon())) {
            setChargeWeapon(migrateIntrinsicChargeWeapon(getChargeWeapon()));
        }
        this.setUsingChargeWeapon(usingChargeWeapon);
        evaluateManagedWeaponRepairState();

        // 读取坐骑数据
        horseSpawned = compound.getBoolean("HorseSpawned");
        // A missing key means enabled, so data saved before the toggle existed keeps its horse.
        horseEnabled = !compound.contains("HorseEnabled") || compound.getBoolean("HorseEnabled");
        horseToggleCooldownTicks = compound.getInt("HorseToggleCooldown");
        if (compound.hasUUID("HorseUUID")) {
            horseUUID = compound.getUUID("HorseUUID");
        }
        
        // 检查是否有保存的坐骑数据（从卷轴恢复）
        if (compound.contains("SavedHorseData")) {
            // Scroll data carries the horse inside the rider's tag. The old UUID is dropped, and
            // needsHorseSpawn makes the next enabled server tick build a new horse from this tag.
            savedHorseData = compound.getCompound("SavedHorseData");
            needsHorseSpawn = true;  // 标记需要生成马匹
            horseSpawned = false;  // 确保重新生成
            horseUUID = null;  // 清除旧的 UUID
        }

        // A saved true goes through setCharging like a fresh start, so on the server the charge
        // sound plays again.
        setCharging(compound.getBoolean("IsCharging"));
        chargeCooldownCounter = compound.getInt("ChargeCooldown");
        chargeDurationCounter = Math.max(0, compound.getInt("ChargeDuration"));
        // Without a saved reset counter, a unit saved mid-charge gets a full cooldown window so
        // that its duration is kept; otherwise the counter is 0, and the next timer tick clears
        // the duration. Both values are floored at zero.
        chargeResetCounter = compound.contains("ChargeReset")
                ? Math.max(0, compound.getInt("ChargeReset"))
                : (isCharging() ? getChargeCooldownTicks() : 0);
        readyStanceCounter = compound.getInt("ReadyStance");
        // After a load, a tracked horse gets the full 200-tick allowance to be found again.
        horseMissingTicks = 0;
        // Runs last, after all equipment is in place, so a load that left both weapons empty, or
        // the whole loadout empty, is rebuilt from the equipment level.
        restoreLoadoutIfCorrupted();
    }

    /**
     * While army recall is frozen, only the base tick runs: no timers, mount upkeep or charge
     * logic advance. The toggle cooldown is decremented on client and server alike, so the client
     * copy keeps counting down between updates.
     */
    @Override
    public void tick() {
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();

        if (horseToggleCooldownTicks > 0) {
            horseToggleCooldownTicks--;
        }
        if (!this.level().isClientSide) {
            // Server steps run in a fixed order. Timers come first, so an expired reset window
            // clears the duration before handleChargeLogic reads it. Speed and mount upkeep
            // follow, then the loadout check, and finally the charge logic, which needs the mount
            // link settled in the same tick.
            tickChargeTimers();
            updateRiderMovementSpeedForMountState();

            // 检查坐骑是否需要生成（从卷轴恢复）
            if (horseEnabled && needsHorseSpawn && this.isAlive()) {
                // A restore from a scroll spawns the horse even if the rider is already a
                // passenger. An ordinary first spawn waits until the rider is on no vehicle.
                spawnHorse();
                needsHorseSpawn = false;
            } else if (horseEnabled && !horseSpawned && this.isAlive() && !this.isPassenger()) {
                // 确保坐骑已生成（只生成一次，且只在非骑乘状态下）
                spawnHorse();
            } else if (horseEnabled && horseSpawned && this.isAlive()) {
                // 验证坐骑是否仍然存在
                if (mountedHorse != null && mountedHorse.isAlive() && this.getVehicle() == mountedHorse) {
                    // Healthy link: owner, supply flag and rider reference are refreshed on the
                    // horse every tick.
                    horseMissingTicks = 0;
                    ensureHorseLink(mountedHorse);
                } else {
                    // 尝试重新连接坐骑，超时后重置坐骑状态
                    if (tryReconnectHorse()) {
                        horseMissingTicks = 0;
                    } else if (!this.isPassenger()) {
                        horseMissingTicks++;
                        if (horseMissingTicks >= HORSE_REATTACH_TIMEOUT_TICKS) {
                            mountedHorse = null;
                            horseUUID = null;
                            horseSpawned = false;
                            horseMissingTicks = 0;
                        }
                    }
                }
            }

            // Checked on every server tick, not only at load, so a loadout emptied at run time is
            // also rebuilt.
            restoreLoadoutIfCorrupted();

            // 冲锋逻辑 (只有在坐骑启用且骑乘时才进行)
            if (horseEnabled && mountedHorse != null && this.getVehicle() == mountedHorse) {
                // Charging runs only while the rider sits on the tracked horse. In every other
                // case the else branch cancels the charge and shows the main weapon, on every
                // tick.
                handleChargeLogic();
                manageHorseChargeSpeed();
            } else {
                // 未骑乘时取消冲锋并切换回主武器
                setCharging(false); 
                setUsingChargeWeapon(false); 
            }
        }
    }

    /**
     * Places the new mount at the rider's position. It restores the mount from scroll data when
     * present, or otherwise equips it for the rider's level, then links it, adds it to the world
     * and force-mounts the rider. If the forced mount fails, the horse is discarded and all horse
     * state is cleared, so a later tick can try again. needsHorseSpawn is cleared first, so the
     * restore is attempted only once.
     */
    private void spawnHorse() {
        needsHorseSpawn = false;
        mountedHorse = createHorseEntity();

        if (mountedHorse != null) {
            mountedHorse.setPos(this.getX(), this.getY(), this.getZ());
            
            // 如果有保存的坐骑数据，恢复它
            if (savedHorseData != null) {
                // If restoring throws, savedHorseData is dropped, the horse is equipped for the
                // rider's level like a fresh one, and the spawn goes on.
                try {
                    MountedHorseData.restore(mountedHorse, savedHorseData);
                    savedHorseData = null;
                } catch (Exception e) {
                    // 如果恢复失败，使用默认配置
                    System.err.println("Failed to restore horse data: " + e.getMessage());
                    savedHorseData = null;
                    if (mountedHorse instanceof BaseCombatSupport support) {
                        support.setEquipment(getEquipmentLevelForMount(support.asLivingEntity().getType()));
                    }
                }
            } else if (mountedHorse instanceof BaseCombatSupport support) {
                support.setEquipment(getEquipmentLevelForMount(support.asLivingEntity().getType()));
            }
            initializeSpawnedMountRotation(mountedHorse);

            // Linked before addFreshEntity, so the horse already carries the owner, supply flag
            // and rider reference when it joins the level.
            ensureHorseLink(mountedHorse);
            this.level().addFreshEntity(mountedHorse);
            if (!this.startRiding(mountedHorse, true)) {
                mountedHorse.discard();
                mountedHorse = null;
                horseUUID = null;
                horseSpawned = false;
                return;
            }
            horseSpawned = true;
            // 保存 UUID 用于后续重新连接
            horseUUID = mountedHorse.getUUID();
            horseMissingTicks = 0;
        }
    }
    /**
     * First asks the server level for the entity by UUID, then scans horses within 32 blocks of
     * the rider's box for a living one with the same UUID. A found horse becomes mountedHorse and
     * is relinked. A dismounted rider is force-mounted and that result is returned; a rider
     * already on a vehicle reports whether that vehicle is this horse. Returns false on the client
     * or when no UUID is known.
     */
    private boolean tryReconnectHorse() {
        if (!(this.level() instanceof ServerLevel serverLevel) || horseUUID == null) {
            return false;
        }

        AbstractHorse foundHorse = null;
        Entity byUuid = serverLevel.getEntity(horseUUID);
        if (byUuid instanceof AbstractHorse horse && horse.isAlive()) {
            foundHorse = horse;
        }

        if (foundHorse == null) {
            for (AbstractHorse horse : serverLevel.getEntitiesOfClass(
                    AbstractHorse.class,
                    this.getBoundingBox().inflate(HORSE_SEARCH_RADIUS))) {
                if (horse.getUUID().equals(horseUUID) && horse.isAlive()) {
                    foundHorse = horse;
                    break;
                }
            }
        }

        if (foundHorse == null) {
            return false;
        }

        mountedHorse = foundHorse;
        ensureHorseLink(mountedHorse);
        if (!this.isPassenger()) {
            return this.startRiding(mountedHorse, true);
        }
        return this.getVehicle() == mountedHorse;
    }

    /**
     * Copies the owner and the supply requirement from the rider and makes sure the horse is
     * saddled. For this mod's horse type, it also sets this rider as the rider entity and sets the
     * NPC flag. Runs on spawn, reconnect, template restore and every healthy tick.
     */
    private void ensureHorseLink(AbstractHorse horse) {
        if (horse instanceof BaseCombatSupport support) {
            support.setOwnerUUID(this.getOwnerUUID());
            support.setRequiresSupply(this.requiresSupply());
        }
        ensureHorseSaddled(horse);
        if (horse instanceof HywHorseEntity hywHorse) {
            hywHorse.setRiderEntity(this);
            hywHorse.setNpcHorse(true);
        }
    }

    /**
     * Skipped for units that have army inventory data. A rebuild happens only when both weapon
     * entries are empty, or when offhand, all armor and mainhand are empty together. For example,
     * a unit with armor but no weapons is rebuilt, while an unarmored unit with a sword in hand is
     * not. Existing offhand and armor stacks are copied first, setEquipment rebuilds at the
     * current level (floored at zero), and the copies are then put back over the rebuilt items.
     */
    private void restoreLoadoutIfCorrupted() {
        if (!getArmyInventoryData().isEmpty()) {
            return;
        }
        boolean missingMainAndCharge = getMainWeapon().isEmpty() && getChargeWeapon().isEmpty();
        boolean missingArmorAndShield = getItemBySlot(EquipmentSlot.OFFHAND).isEmpty()
                && getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                && getItemBySlot(EquipmentSlot.FEET).isEmpty();
        boolean missingMainHand = this.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty();

        if (!(missingMainAndCharge || (missingArmorAndShield && missingMainHand))) {
            return;
        }

        EnumMap<EquipmentSlot, ItemStack> retainedEquipment = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.OFFHAND, EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = this.getItemBySlot(slot);
            if (!stack.isEmpty()) {
                retainedEquipment.put(slot, stack.copy());
            }
        }

        int level = Math.max(0, getEquipmentLevel());
        setEquipment(level);
        retainedEquipment.forEach((retainedSlot, retainedStack) -> {
            // A retained intrinsic item is recorded as that slot's intrinsic equipment and then
            // shown through getIntrinsicEquipment, so the record and the slot agree.
            if (isIntrinsicEquipmentItem(retainedStack)) {
                setIntrinsicEquipment(retainedSlot, retainedStack);
                this.setItemSlot(retainedSlot, getIntrinsicEquipment(retainedSlot));
            } else {
                this.setItemSlot(retainedSlot, retainedStack);
            }
        });
        this.setUsingChargeWeapon(isUsingChargeWeapon());
    }

    /**
     * Passes the horse factory and any saved horse tag, so the placement preview of this unit's
     * scroll takes the mount into account.
     */
    @Override
    public AABB scrollPlacementBounds() {
        return ScrollMountPlacementBounds.preview(this, horseEnabled, this::createHorseEntity, savedHorseData);
    }

    /**
     * Subclasses may return another mount type. The cast expects the registered type to create an
     * AbstractHorse.
     */
    protected AbstractHorse createHorseEntity() {
        return (AbstractHorse) HywEntityRegistry.HORSE.get().create(this.level());
    }

    /**
     * Adopts an existing horse as if this rider had spawned it, so tick neither spawns another
     * horse nor counts this one as missing. Vehicles that are not horses are ignored.
     */
    @Override
    public void restoreTemplateVehicle(Entity vehicle) {
        if (!(vehicle instanceof AbstractHorse horse)) {
            return;
        }
        this.mountedHorse = horse;
        this.horseUUID = horse.getUUID();
        this.horseSpawned = true;
        this.needsHorseSpawn = false;
        this.horseMissingTicks = 0;
        ensureHorseLink(horse);
    }

    /**
     * Both counters stop at zero. Once the reset window has run out and no charge is active, the
     * accumulated duration is cleared, so the next charge starts fresh.
     */
    private void tickChargeTimers() {
        if (chargeCooldownCounter > 0) {
            chargeCooldownCounter--;
        }
        if (chargeResetCounter > 0) {
            chargeResetCounter--;
        }
        if (chargeResetCounter == 0 && !isCharging()) {
            chargeDurationCounter = 0;
        }
    }

    /**
     * A running charge whose target fails canContinueCharge is only suspended, keeping its
     * duration. The stance then builds only while the cooldown is over, and the charge weapon
     * comes out only after getReadyStanceDelay ticks; because canCharge requires that weapon, no
     * charge can start before the stance is complete. For example, with the cooldown at zero and a
     * target 20 blocks away (400 squared, between 25 and 2304), the lance is up after 41 ticks and
     * startCharge runs.
     */
    private void handleChargeLogic() {
        LivingEntity target = getHywTargetForPursuitMovement();
        if (isCharging() && !canContinueCharge(target)) {
            suspendCharge();
        }

        // 冲锋冷却结束后才累计准备姿态
        if (chargeCooldownCounter <= 0) {
            // 冲锋状态管理:
            // 1. 没有目标时，累计准备姿态并切换到冲锋武器。
            // 2. 有目标且未冲锋时，只有距离足够远才累计准备姿态，否则重置计数器。
            if (target == null) {
                // 没有目标, 累计准备姿态计数器
                readyStanceCounter++;
                if (readyStanceCounter > getReadyStanceDelay() && !this.isUsingChargeWeapon()) {
                    setUsingChargeWeapon(true); // 开始使用冲锋武器准备冲锋
                }
            } else if (!isCharging()) {
                double distanceToTarget = this.distanceToSqr(target);
                if (distanceToTarget >= getMinChargeDistanceSquared()) { // 准备/追击冲锋
                    readyStanceCounter++;
                    if (readyStanceCounter > getReadyStanceDelay() && !this.isUsingChargeWeapon()) {
                        setUsingChargeWeapon(true); 
                    }
                } else {
                    readyStanceCounter = 0;
                }
            }
        } else {
            readyStanceCounter = 0; // 冷却中将重置计数器
        }

        // 冲锋触发时机判断：只有在距离足够远时才触发冲锋
        if (target != null) {
            double distanceToTarget = this.distanceToSqr(target);
            // With a target inside 5 blocks and no charge running, the unit goes back to the main
            // weapon for melee.
            if (!isCharging() && distanceToTarget < getMinChargeDistanceSquared()) {
                setUsingChargeWeapon(false);
            }
            if (canCharge()) {
                if (!isCharging()) {
                    startCharge();
                }
            }
        }

        // 处理冲锋持续逻辑
        if (isCharging()) {
            // Each charging tick adds one to the duration and pushes the horse. At 160 ticks the
            // charge ends without a hit; within reach, the strike lands and the charge ends. With
            // the default reach of 3.5, distanceToSqr must be at most 12.25.
            chargeDurationCounter++;
            applyChargeImpulse();
            if (chargeDurationCounter >= getMaxChargeDurationTicks()) {
                endCharge(false);
            } else if (target != null && distanceToSqr(target) <= getChargeAttackReach() * getChargeAttackReach()) {
                performChargeAttack();
                endCharge(true);
            }
        }
    }

    //  子类可重写的参数获取方法
    protected float getMinChargeDistanceSquared() { return MIN_CHARGE_DISTANCE_SQUARED; }
    /**
     * The charge logic reads these getters rather than the static fields, so subclasses can
     * override the numbers per unit type.
     */
    protected float getMaxChargeDistanceSquared() { return MAX_CHARGE_DISTANCE_SQUARED; }
    protected int getChargeCooldownTicks() { return BASE_CHARGE_COOLDOWN_TICKS; }
    protected int getMaxChargeDurationTicks() { return BASE_MAX_CHARGE_DURATION_TICKS; }
    protected float getChargeSpeedMultiplier() { return BASE_CHARGE_SPEED_MULTIPLIER; }
    protected float getChargeKnockbackStrength() { return BASE_CHARGE_KNOCKBACK_STRENGTH; }
    protected int getReadyStanceDelay() { return BASE_READY_STANCE_DELAY; }

    /**
     * Takes the reach from the attribute, or ATTACK_REACH when the attribute is missing, and adds
     * half a block. For example, an attribute value of 3.0 gives 3.5.
     */
    public float getChargeAttackReach() {
        final AttributeInstance attackReachAttr = this.getAttribute(HywAttributes.ATTACK_REACH);
        final float baseReach = attackReachAttr != null ? (float) attackReachAttr.getValue() : ATTACK_REACH;
        return baseReach + 0.5f;
    }

    /**
     * Every condition must hold. Failing any one of them suspends an active charge in
     * handleChargeLogic, and canCharge runs the same check before a start. The vehicle test
     * accepts any horse, not only mountedHorse.
     */
    private boolean canContinueCharge(LivingEntity target) {
        return target != null
                && target.isAlive()
                && !target.isRemoved()
                && CombatSurfaceOrders.mayPursue(this, target)
                && !this.shouldMoveOnly()
                && !this.isHolding()
                && this.getVehicle() instanceof AbstractHorse horse
                && !horse.isInWaterOrBubble()
                && this.getSensing().hasLineOfSight(target);
    }

    //  子类可重写的冲锋条件检查
    protected boolean canCharge() {
        // Fetches the target again instead of receiving it from handleChargeLogic. The distance
        // window is inclusive at both ends, so exactly 5 or exactly 48 blocks still qualifies.
        final LivingEntity target = getHywTargetForPursuitMovement();
        if (chargeCooldownCounter > 0 || !isUsingChargeWeapon() || !canContinueCharge(target)) {
            return false;
        }
        final double distance = this.distanceToSqr(target);
        return distance >= getMinChargeDistanceSquared() && distance <= getMaxChargeDistanceSquared();
    }

    /**
     * A restart inside the reset window keeps the old duration. For example, a charge runs 100
     * ticks, is suspended on losing sight and restarts 50 ticks later: the duration stays at 100,
     * and endCharge(false) fires after 60 more ticks. The window is reloaded on every start.
     */
    protected void startCharge() {
        if (chargeResetCounter <= 0) {
            chargeDurationCounter = 0;
        }
        chargeResetCounter = getChargeCooldownTicks();
        // 设置冲锋状态为true
        this.setCharging(true);
    }

    /**
     * Clears only the flag. Cooldown, duration and reset window are left as they are, which is
     * what allows startCharge to resume the charge.
     */
    private void suspendCharge() {
        // 仅结束冲锋状态
        setCharging(false);
    }

    protected void playChargeImpactSound() {
        playCombatLanceHitSound();
    }

    /**
     * Uses getHywTarget, which may differ from the pursuit target used for movement. The impact is
     * captured before the hit and applied afterwards even when hurt returns false; the impact
     * sound, the hit hook and one point of wear follow only a landed hit. For example, base attack
     * damage 2.0 plus a provider value of 6 gives an 8-point hit.
     */
    protected void performChargeAttack() {
        final LivingEntity target = getHywTarget();
        if (target == null || !target.isAlive() || target.isRemoved()) {
            return;
        }

        final CavalryChargeImpact impact = CavalryChargeImpact.capture(target);
        playCombatMeleeSound(InteractionHand.MAIN_HAND);
        final float chargeDamage = getChargeBaseDamage() + getChargeWeaponDamage();

        if (target.hurt(this.damageSources().mobAttack(this), chargeDamage)) {
            playChargeImpactSound();
            onChargeAttackHit(target);
            this.setChargeWeapon(damageManagedEquipment(getChargeWeapon(), 1));
            // The synced entry now holds a worn stack, so when it is intrinsic the intrinsic copy
            // is refreshed to match.
            if (isIntrinsicEquipmentItem(getChargeWeapon())) {
                intrinsicChargeWeapon = loadIntrinsicEquipment(getChargeWeapon());
            }
            // May mark the worn weapon as stowed for repair, which also empties the hand.
            evaluateManagedWeaponRepairState();
        }
        impact.apply(this, getChargeKnockbackStrength());
    }

    @Override
    protected void initCustomActions() {
        // Created with the current states so the actions start out in step; getActions refreshes
        // them again on every call.
        this.shieldModeAction = new ShieldModeAction(getShieldUseMode().getId());
        this.horseModeAction = new HorseModeAction(this.isHorseEnabled());
        this.getActions().add(shieldModeAction);
        this.getActions().add(horseModeAction);
    }

    @Override
    public List<Action> getActions() {
        // Shield mode and horse state can change after the actions are created, so their current
        // values are copied in before the list is handed out.
        if (shieldModeAction != null) {
            this.shieldModeAction.setStateIndex(getShieldUseMode().getId());
        }
        if (horseModeAction != null) {
            this.horseModeAction.setCurrentState(this.isHorseEnabled());
        }
        return super.getActions();
    }

    /**
     * 子类可重写：冲锋攻击命中后的额外逻辑
     */
    protected void onChargeAttackHit(LivingEntity target) {
        // 基类不做额外处理，子类可以重写来添加特效、状态效果等
    }

    /**
     * 子类可重写：冲锋基础伤害（不含武器 Mod 增益）
     * 默认使用攻击力属性，子类可以覆盖以使用固定值
     */
    protected float getChargeBaseDamage() {
        // Reads the full attribute value, so the attack damage gained on level-up also raises
        // charge damage.
        return (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    /**
     * 子类可重写：从冲锋武器获取额外的冲锋伤害
     * 默认检查 ChargeDamageProvider 接口，子类可以覆盖以使用其他方式
     */
    protected float getChargeWeaponDamage() {
        final ItemStack chargeWeapon = getChargeWeapon();
        if (chargeWeapon.getItem() instanceof ChargeDamageProvider provider) {
            // Only items implementing ChargeDamageProvider add damage, with the amount depending
            // on the equipment level; any other item adds 0.
            return provider.getChargeDamage(this.getEquipmentLevel());
        }
        return 0.0f;
    }

    /**
     * Clearing the reset window along with the duration means a finished charge never carries its
     * duration into the next one.
     */
    protected void endCharge(boolean attacked) {
        // 结束冲锋状态
        this.setCharging(false);
        // 开始冲锋冷却
        chargeCooldownCounter = getChargeCooldownTicks();
        chargeDurationCounter = 0;
        chargeResetCounter = 0;
        // 结束冲锋后切换回主武器
        setUsingChargeWeapon(false);
    }

    protected void blockedByShield(LivingEntity livingEntity) {
    }


    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Priorities 5, 6 and 7, so strolling outranks looking at players within 4 blocks, which
        // in turn outranks idle looking around.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /**
     * Each level adds 2 max health (healed at once) and 0.2 base attack damage. At default values,
     * the first level-up takes health from 35 to 37 and damage from 2.0 to 2.2.
     */
    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(maxHealth.getBaseValue() + 2.0D);
            this.heal(2.0F);
        }
        AttributeInstance attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.2D);
        }
    }

    /**
     * Suffocation damage caused by riding is dropped before anything else happens. Otherwise a
     * living tracked horse receives a damage sync call for its type, and only then does the rider
     * take the damage, whether or not that succeeds.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (shouldIgnoreRidingSuffocationDamage(source)) {
            return false;
        }
        if (mountedHorse != null && mountedHorse.isAlive()) {
            if (mountedHorse instanceof HywCamelEntity) {
                HywCamelEntity.hurtForMountedDamageSync(mountedHorse, source);
            } else {
                HywHorseEntity.hurtForMountedDamageSync(mountedHorse, source);
            }
        }
        return super.hurt(source, amount);
    }

    /**
     * Lances and pikes both count as charge weapons, so a player holding either one replaces the
     * charge entry.
     */
    protected boolean isChargeWeaponItem(ItemStack stack) {
        return WeaponTypeHelper.isLanceLikeWeapon(stack) || WeaponTypeHelper.isPikeLikeWeapon(stack);
    }

    @Override
    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        super.setEquipmentFromLevelData(levelData);
        loadWeaponsFromLevelData(levelData);
    }

    /**
     * Each weapon has a fallback list and then a default. The charge weapon comes from the lance
     * list, then the main-hand list, then getDefaultChargeWeapon; the main weapon comes from the
     * main-weapon list, then the melee list, then getDefaultMainWeapon. Both are stored as
     * intrinsic copies, and the synced entries then show them.
     */
    protected void loadWeaponsFromLevelData(EquipmentLevelData levelData) {
        List<EquipmentOption> chargeWeaponOptions = levelData.getLanceWeapon();
        if (chargeWeaponOptions == null || chargeWeaponOptions.isEmpty()) {
            chargeWeaponOptions = levelData.getMainHand();
        }
        EquipmentOption chargeWeaponOption = selectRandomItem(chargeWeaponOptions);
        ItemStack chargeWeaponStack = createItemStack(chargeWeaponOption);
        if (chargeWeaponStack.isEmpty()) {
            chargeWeaponStack = getDefaultChargeWeapon();
        }
        setIntrinsicChargeWeapon(chargeWeaponStack);
        setChargeWeapon(intrinsicChargeWeapon);

        List<EquipmentOption> mainWeaponOptions = levelData.getMainWeapon();
        if (mainWeaponOptions == null || mainWeaponOptions.isEmpty()) {
            mainWeaponOptions = levelData.getMeleeWeapon();
        }
        EquipmentOption mainWeaponOption = selectRandomItem(mainWeaponOptions);
        ItemStack mainWeaponStack = createItemStack(mainWeaponOption);
        if (mainWeaponStack.isEmpty()) {
            mainWeaponStack = getDefaultMainWeapon();
        }
        setIntrinsicMainWeapon(mainWeaponStack);
        setMainWeapon(intrinsicMainWeapon);
    }

    /**
     * Only a sneaking player gets through, with equipment changes enabled in config and control
     * over the unit (or creative control of all units). An empty hand first drops an external
     * weapon, preferring the active one, and only falls back to the base behaviour when none is
     * dropped. A lance or pike goes to the charge entry, sword-like items go to the main entry,
     * and anything else goes to the base.
     */
    @Override
    public boolean tryReplaceEquipment(Player player) {
        if (player == null || !player.isShiftKeyDown()) {
            return false;
        }
        if (!ServerModConfig.INSTANCE.isAllowEquipmentChange()) {
            return false;
        }
        if (!ServerRelationHelper.hasControlOver(player, this)
                && !CreativeModeSettings.canControlAllUnits(player)) {
            return false;
        }

        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!canUseEquipmentInteraction(playerItem)) {
            return false;
        }
        if (playerItem.isEmpty()) {
            if (allowEquipmentReplacement() && dropFirstExternalManagedWeapon()) {
                return true;
            }
            boolean replaced = super.tryReplaceEquipment(player);
            // The base call may have changed slots, so the hand is re-derived from the active
            // weapon.
            if (replaced) {
                this.setUsingChargeWeapon(isUsingChargeWeapon());
            }
            return replaced;
        }

        if (allowEquipmentReplacement() && isChargeWeaponItem(playerItem)) {
            return replaceManagedWeapon(player, true);
        }

        if (allowEquipmentReplacement() && WeaponTypeHelper.isSwordLikeWeapon(playerItem)) {
            return replaceManagedWeapon(player, false);
        }

        return super.tryReplaceEquipment(player);
    }

    /**
     * Follows the same branches as tryReplaceEquipment for the held item, but without its sneak,
     * config and control checks.
     */
    @Override
    public EquipmentInteractionHintAction getEquipmentInteractionHintAction(Player player) {
        if (player == null) {
            return EquipmentInteractionHintAction.NONE;
        }
        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!canUseEquipmentInteraction(playerItem)) {
            return EquipmentInteractionHintAction.NONE;
        }
        if (playerItem.isEmpty()) {
            if (allowEquipmentReplacement()
                    && (hasExternalManagedWeaponForHint(getChargeWeapon()) || hasExternalManagedWeaponForHint(getMainWeapon()))) {
                return EquipmentInteractionHintAction.DROP_EXTERNAL;
            }
            return super.getEquipmentInteractionHintAction(player);
        }
        if (allowEquipmentReplacement()
                && (isChargeWeaponItem(playerItem) || WeaponTypeHelper.isSwordLikeWeapon(playerItem))) {
            return canUseManagedEquipmentForReplacement(playerItem)
                    ? EquipmentInteractionHintAction.REPLACE
                    : EquipmentInteractionHintAction.NONE;
        }
        return super.getEquipmentInteractionHintAction(player);
    }

    @Override
    protected void dropEquipment() {
        super.dropEquipment();
    }

    /**
     * The active weapon is checked before the base drops run. An external active weapon still
     * visible in the mainhand is left to the base call; otherwise it is dropped here. The hidden
     * weapon is also dropped if it is external. Both intrinsic copies go through
     * dropHywIntrinsicEquipment with looting set to 0.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel serverLevel, DamageSource damageSource, boolean hitByPlayer) {
        ItemStack activeWeapon = isUsingChargeWeapon() ? getChargeWeapon() : getMainWeapon();
        boolean activeVisibleExternal = !activeWeapon.isEmpty()
                && !isIntrinsicEquipmentItem(activeWeapon)
                && ItemStack.isSameItemSameComponents(this.getItemBySlot(EquipmentSlot.MAINHAND), activeWeapon);
        super.dropCustomDeathLoot(serverLevel, damageSource, hitByPlayer);
        int looting = 0;
        if (!activeVisibleExternal) {
            dropManagedExternalWeapon(activeWeapon);
        }
        dropManagedExternalWeapon(getHiddenWeapon());
        dropIntrinsicManagedWeapon(intrinsicChargeWeapon, looting, hitByPlayer);
        dropIntrinsicManagedWeapon(intrinsicMainWeapon, looting, hitByPlayer);
    }

    /**
     * Only the active weapon wears, by one point per call. The intrinsic copy follows whenever the
     * active weapon is intrinsic.
     */
    @Override
    protected void applyAttackEquipmentWear() {
        if (isUsingChargeWeapon()) {
            setChargeWeapon(damageManagedEquipment(getChargeWeapon(), 1));
            if (isIntrinsicEquipmentItem(getChargeWeapon())) {
                intrinsicChargeWeapon = loadIntrinsicEquipment(getChargeWeapon());
            }
        } else {
            setMainWeapon(damageManagedEquipment(getMainWeapon(), 1));
            if (isIntrinsicEquipmentItem(getMainWeapon())) {
                intrinsicMainWeapon = loadIntrinsicEquipment(getMainWeapon());
            }
        }
        evaluateManagedWeaponRepairState();
    }

    /**
     * Repairs both weapons by the same number of cycles, then re-checks the low-durability marks
     * and the hand.
     */
    @Override
    protected void recoverCustomManagedEquipmentDurability(long cycles) {
        repairManagedWeapon(true, cycles);
        repairManagedWeapon(false, cycles);
        evaluateManagedWeaponRepairState();
    }

    private void setIntrinsicChargeWeapon(ItemStack stack) {
        intrinsicChargeWeapon = loadIntrinsicEquipment(stack);
    }

    private void setIntrinsicMainWeapon(ItemStack stack) {
        intrinsicMainWeapon = loadIntrinsicEquipment(stack);
    }

    /**
     * Returns the weapon not currently shown: the main weapon while the charge weapon is up,
     * otherwise the charge weapon.
     */
    private ItemStack getHiddenWeapon() {
        return isUsingChargeWeapon() ? getMainWeapon() : getChargeWeapon();
    }

    private boolean hasExternalManagedWeaponForHint(ItemStack stack) {
        return !stack.isEmpty() && !isIntrinsicEquipmentItem(stack);
    }

    /**
     * Tries the active weapon first, so an empty-handed click removes what the unit is holding
     * before touching the stored weapon. Returns false when both weapons are intrinsic or empty.
     */
    private boolean dropFirstExternalManagedWeapon() {
        if (isUsingChargeWeapon()) {
            if (dropManagedWeapon(true)) {
                return true;
            }
            return dropManagedWeapon(false);
        }
        if (dropManagedWeapon(false)) {
            return true;
        }
        return dropManagedWeapon(true);
    }

    private void dropManagedExternalWeapon(ItemStack stack) {
        if (!stack.isEmpty() && !isIntrinsicEquipmentItem(stack)) {
            spawnEquipmentDrop(clearIntrinsicMarker(stack.copy()));
        }
    }

    /**
     * Intrinsic or empty weapons are never dropped here. An external stack is copied, cleared of
     * its intrinsic marker and dropped, and the entry falls back to the intrinsic copy, or to
     * EMPTY when there is none.
     */
    private boolean dropManagedWeapon(boolean chargeWeapon) {
        ItemStack currentWeapon = chargeWeapon ? getChargeWeapon() : getMainWeapon();
        if (currentWeapon.isEmpty() || isIntrinsicEquipmentItem(currentWeapon)) {
            return false;
        }
        spawnEquipmentDrop(clearIntrinsicMarker(currentWeapon.copy()));
        ItemStack fallbackWeapon = chargeWeapon ? intrinsicChargeWeapon : intrinsicMainWeapon;
        ItemStack restoredWeapon = fallbackWeapon.isEmpty() ? ItemStack.EMPTY : fallbackWeapon;
        if (chargeWeapon) {
            setChargeWeapon(restoredWeapon);
        } else {
            setMainWeapon(restoredWeapon);
        }
        setUsingChargeWeapon(isUsingChargeWeapon());
        return true;
    }

    /**
     * Limited to one swap per 1000 ms of wall-clock time through lastWeaponReplaceTime. The
     * player's whole stack is copied as external equipment and the hand is emptied. Only an
     * external old weapon is dropped; an intrinsic old weapon is simply overwritten in the entry
     * while its copy stays in the intrinsic field. The final repair check also refreshes the hand.
     */
    private boolean replaceManagedWeapon(Player player, boolean chargeWeapon) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastWeaponReplaceTime < 1000) {
            return false;
        }
        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!canUseManagedEquipmentForReplacement(playerItem)) {
            return false;
        }
        ItemStack currentWeapon = chargeWeapon ? getChargeWeapon() : getMainWeapon();
        ItemStack droppedWeapon = ItemStack.EMPTY;
        if (!currentWeapon.isEmpty() && !isIntrinsicEquipmentItem(currentWeapon)) {
            droppedWeapon = clearIntrinsicMarker(currentWeapon.copy());
        }

        ItemStack replacementWeapon = asExternalEquipment(playerItem.copy());
        if (chargeWeapon) {
            setChargeWeapon(replacementWeapon);
        } else {
            setMainWeapon(replacementWeapon);
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        if (!droppedWeapon.isEmpty()) {
            spawnEquipmentDrop(droppedWeapon);
        }
        lastWeaponReplaceTime = currentTime;
        evaluateManagedWeaponRepairState();
        return true;
    }

    /**
     * An intrinsic current weapon is repaired once and mirrored into the intrinsic field. With an
     * external weapon, the shown weapon and the stored intrinsic copy are repaired separately, so
     * the fallback is mended as well.
     */
    private void repairManagedWeapon(boolean chargeWeapon, long cycles) {
        ItemStack currentWeapon = chargeWeapon ? getChargeWeapon() : getMainWeapon();
        if (!currentWeapon.isEmpty() && isIntrinsicEquipmentItem(currentWeapon)) {
            ItemStack repairedIntrinsic = repairManagedEquipment(currentWeapon, cycles);
            if (chargeWeapon) {
                setChargeWeapon(repairedIntrinsic);
                intrinsicChargeWeapon = loadIntrinsicEquipment(repairedIntrinsic);
            } else {
                setMainWeapon(repairedIntrinsic);
                intrinsicMainWeapon = loadIntrinsicEquipment(repairedIntrinsic);
            }
            return;
        }
        if (chargeWeapon) {
            setChargeWeapon(repairManagedEquipment(currentWeapon, cycles));
            intrinsicChargeWeapon = repairManagedEquipment(intrinsicChargeWeapon, cycles);
        } else {
            setMainWeapon(repairManagedEquipment(currentWeapon, cycles));
            intrinsicMainWeapon = repairManagedEquipment(intrinsicMainWeapon, cycles);
        }
    }

    /**
     * Checks the charge weapon, then the main weapon, then rebuilds the hand, so a weapon that has
     * just fallen below the threshold leaves the hand at once.
     */
    private void evaluateManagedWeaponRepairState() {
        evaluateManagedWeaponRepairState(true);
        evaluateManagedWeaponRepairState(false);
        setUsingChargeWeapon(isUsingChargeWeapon());
    }

    /**
     * First marks the synced weapon as stowed when it is below the low-durability threshold,
     * mirroring into the intrinsic copy when the weapon is intrinsic. It then does the same for
     * the intrinsic copy, and writes that copy into the synced entry only when the entry also
     * holds an intrinsic item, so a carried external weapon is never replaced by the stowed copy.
     */
    private void evaluateManagedWeaponRepairState(boolean chargeWeapon) {
        ItemStack currentWeapon = chargeWeapon ? getChargeWeapon() : getMainWeapon();
        if (!currentWeapon.isEmpty() && isBelowLowDurabilityThreshold(currentWeapon)) {
            ItemStack stowedWeapon = markRepairStowed(currentWeapon);
            if (chargeWeapon) {
                setChargeWeapon(stowedWeapon);
                if (isIntrinsicEquipmentItem(stowedWeapon)) {
                    intrinsicChargeWeapon = loadIntrinsicEquipment(stowedWeapon);
                }
            } else {
                setMainWeapon(stowedWeapon);
                if (isIntrinsicEquipmentItem(stowedWeapon)) {
                    intrinsicMainWeapon = loadIntrinsicEquipment(stowedWeapon);
                }
            }
        }

        ItemStack intrinsicWeapon = chargeWeapon ? intrinsicChargeWeapon : intrinsicMainWeapon;
        if (!intrinsicWeapon.isEmpty() && isBelowLowDurabilityThreshold(intrinsicWeapon)) {
            ItemStack stowedIntrinsic = markRepairStowed(loadIntrinsicEquipment(intrinsicWeapon));
            if (chargeWeapon) {
                intrinsicChargeWeapon = stowedIntrinsic;
                if (isIntrinsicEquipmentItem(getChargeWeapon())) {
                    setChargeWeapon(stowedIntrinsic);
                }
            } else {
                intrinsicMainWeapon = stowedIntrinsic;
                if (isIntrinsicEquipmentItem(getMainWeapon())) {
                    setMainWeapon(stowedIntrinsic);
                }
            }
        }
    }

    /**
     * Chooses the loader according to whether the parsed stack is intrinsic.
     */
    private ItemStack loadManagedWeaponStack(ItemStack stack) {
        return isIntrinsicEquipmentItem(stack) ? loadIntrinsicEquipment(stack) : loadExternalEquipment(stack);
    }

    private void dropIntrinsicManagedWeapon(ItemStack stack, int looting, boolean hitByPlayer) {
        dropHywIntrinsicEquipment(stack, looting, hitByPlayer);
    }

    /**
     * A sneaking main-hand click is reserved for scroll conversion. When conversion is not allowed
     * it returns PASS, so the base interaction never receives that click.
     */
    @Override
    public @NotNull InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (player.isShiftKeyDown() && hand == InteractionHand.MAIN_HAND) {
            if (this.canConvertToScroll(player)) {
                return this.handleScrollConversion(player);
            }
            return InteractionResult.PASS;
        }
        return super.mobInteract(player, hand);
    }

    /**
     * The army manager can block conversion first. After that, conversion needs a player, a scroll
     * item for the current equipment level (levels outside 0 to 3 have none), and either the
     * recall config or a creative player allowed to control all units.
     */
    @Override
    public boolean canConvertToScroll(Player player) {
        if (ArmyManager.blocksScroll(this)) {
            return false;
        }
        // 配置允许回收，或创造模式下可控制所有单位时，才可以回收卷轴
        return player != null &&
                this.getScrollType() != null &&
                (ServerModConfig.INSTANCE.isAllowSoldierRecall() || (player.isCreative() && CreativeModeSettings.canControlAllUnits(player)));
    }

    /**
     * The horse tag is put into the compound before the rider saves into it, so both travel in one
     * scroll. Riding stops and the rider link is cleared before the horse is saved, so the saved
     * horse carries no rider. The scroll goes into the inventory, or is dropped at the player when
     * the inventory is full, and the rider is then discarded.
     */
    private InteractionResult handleScrollConversion(Player player) {
        if (this.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = new ItemStack(this.getScrollType());
        CompoundTag entityData = new CompoundTag();
        
        // 如果有坐骑，保存坐骑数据
        if (mountedHorse != null && mountedHorse.isAlive()) {
            CompoundTag horseData = new CompoundTag();
            // 停止骑乘
            this.stopRiding();
            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(null);
            }
            // 保存坐骑完整数据
            mountedHorse.saveWithoutId(horseData);
            // 将坐骑数据保存到骑兵数据中
            entityData.put("SavedHorseData", horseData);
            // 移除坐骑实体
            mountedHorse.discard();
            mountedHorse = null;
        }
        
        // 现在保存骑兵数据（包括坐骑数据）
        this.saveWithoutId(entityData);
        
        ((BaseScrollItem) stack.getItem()).saveEntityDataToItem(stack, entityData);
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }

        spawnDespawnParticles();
        discard();
        return InteractionResult.SUCCESS;
    }

    /**
     * Sends 40 cloud particles from half a block above the feet. The X and Z spread lie between
     * -0.5 and 0.5, and the Y spread between 0.5 and 1.0. Nothing is sent on the client.
     */
    private void spawnDespawnParticles() {
        int particleCount = 40;
        if (this.level() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < particleCount; ++i) {
                double offsetX = (this.level().random.nextDouble() - 0.5) * 1.0;
                double offsetY = this.level().random.nextDouble() * 0.5 + 0.5;
                double offsetZ = (this.level().random.nextDouble() - 0.5) * 1.0;
                serverLevel.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.5, this.getZ(), 1,
                        offsetX, offsetY, offsetZ, 0.0);
            }
        }
    }
    /**
     * Pushes only a horse that is on the ground or in water, so airborne jumps get no extra
     * thrust, and only when surface orders allow pursuit. The push is the flat direction to the
     * target scaled by the multiplier. For example, a target 3 blocks east and 4 blocks south of
     * the horse gives a distance of 5 and a push of (0.108, 0, 0.144) at 0.18. A zero distance
     * gives no push.
     */
    protected void applyChargeImpulse() {
        // 冲锋时给予马一个强推力
        if (this.getVehicle() != null && this.getVehicle() instanceof AbstractHorse horse) {
            if (!horse.onGround() && !horse.isInWaterOrBubble()) {
                return;
            }
            LivingEntity target = getHywTargetForPursuitMovement();
            if (target != null) {
                if (!CombatSurfaceOrders.mayPursue(this, target)) {
                    return;
                }
                double deltaX = target.getX() - horse.getX();
                double deltaZ = target.getZ() - horse.getZ();
                double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
                if (distance > 0) {
                    deltaX = (deltaX / distance) * getChargeSpeedMultiplier();
                    deltaZ = (deltaZ / distance) * getChargeSpeedMultiplier();
                    horse.push(deltaX, 0.0, deltaZ);
                }
            }
            return;
        }
    }


    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        return getHywTarget() != null;
    }

    /**
     * The client has no synced horseEnabled, so there it reports whether the rider currently sits
     * on a vehicle.
     */
    @Override
    public boolean isHorseEnabled() {
        if (this.level().isClientSide) {
            return this.isPassenger();
        }
        return horseEnabled;
    }

    @Override
    public int getHorseToggleCooldownTicks() {
        return horseToggleCooldownTicks;
    }

    /**
     * Clamped at zero and applied only on the client; the server keeps its own counter.
     */
    @Override
    public void setClientHorseToggleCooldownTicks(int ticks) {
        if (this.level().isClientSide) {
            this.horseToggleCooldownTicks = Math.max(0, ticks);
        }
    }

    /**
     * Acts only on the server, only on a real change, and only when canToggleHorse allows it. Each
     * toggle sets a 600-tick cooldown, resets the arrival distance, updates speed and shows
     * particles. Enabling clears the horse state and spawns a horse at once unless the rider is
     * already riding. Disabling cancels the charge, shows the main weapon and removes the horse.
     */
    @Override
    public boolean setHorseEnabled(boolean enabled) {
        if (this.level().isClientSide || horseEnabled == enabled || !canToggleHorse()) {
            return false;
        }
        horseEnabled = enabled;
        resetArrivalDistance();
        horseToggleCooldownTicks = 600;
        updateRiderMovementSpeedForMountState();
        spawnDespawnParticles();
        if (enabled) {
            horseSpawned = false;
            horseUUID = null;
            if (this.isAlive() && !this.isPassenger()) {
                spawnHorse();
            }
        } else {
            suspendCharge();
            setUsingChargeWeapon(false);
            dismissMountedHorseForToggle();
        }
        return true;
    }

    /**
     * Falls back to the current vehicle when no horse is tracked, so a horse ridden without being
     * tracked is also removed. The horse is discarded rather than killed, and every horse field is
     * cleared.
     */
    private void dismissMountedHorseForToggle() {
        AbstractHorse horse = mountedHorse;
        if (horse == null && this.getVehicle() instanceof AbstractHorse vehicle) {
            horse = vehicle;
        }
        if (horse != null) {
            if (this.getVehicle() == horse) {
                this.stopRiding();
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

    /**
     * Levels 0 to 3 map to the four scroll items. Any other level returns null, which
     * canConvertToScroll treats as not convertible.
     */
    @Override
    public Item getScrollType() {
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_MOUNTED_LANCER.get();
            case 1 -> HywItemRegistry.SCROLL_MOUNTED_LANCER_1.get();
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_LANCER_2.get();
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_LANCER_3.get();
            default -> null;
        };
    }

    /**
     * Leaving a horse in any way (dismount, death, removal) takes the charge's speed modifier off
     * it, so a horse left in mid-charge can move again.
     */
    @Override
    public void removeVehicle() {
        if (this.getVehicle() instanceof AbstractHorse horse && horse.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
            horse.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(AttributeModifierIdUtil.id(getChargeSpeedModifierUUID()));
        }
        super.removeVehicle();
    }

    /**
     * 底座死亡后也让绑定主体的骑乘单位随行死亡
     */
    @Override
    public void die(DamageSource damageSource) {
        // The mount is handled before the base death runs, while the reference is still set, and
        // the reference is then dropped so no later step tries to reconnect.
        killMountAfterDismount(mountedHorse);
        mountedHorse = null;
        super.die(damageSource);
    }
}
