/*
 * Defines a server-persistent, tamed horse that soldier units and players ride, which tracks an
 * owner, a home position, a supply requirement and an equipment tier. A tier picks horse armor
 * from JSON options, and that armor is held as the horse's "owned" stack, marked by a flag in the
 * item's custom tag. Armor a player puts on is "external" and takes the body slot ahead of it.
 * Successful hits wear external armor and a tick countdown slowly repairs it. Armor that falls
 * under a tenth of its durability is stowed in a suspended slot until it recovers, and
 * syncOwnedHorseArmorVisibility decides after every change which stack shows. Saving and loading
 * round-trip all stacks and flags through NBT, migrating older saves, and synced flags let the
 * client show interaction hints.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStandGoal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Markings;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AnimalArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.HywGlobalModifierConfig;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.navigation.WaterTraversalHelper;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.Chargeable;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.entity.utils.json.EnchantmentData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentDataCache;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.EnchantmentCompat;
import minelio.hundred_years_war.main.utils.HywDamageModifierHelper;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * At any moment the body slot holds one of three things: an external stack, the owned stack (when
 * enabled and not stowed), or nothing. suspendedExternalHorseArmor holds external armor that is
 * waiting to return or is stowed for repair, and ownedHorseArmor is kept even while hidden.
 */
public class HywHorseEntity extends Horse implements BaseCombatSupport {
    /**
     * One repair cycle runs when armorRecoveryCooldown reaches zero, and the counter then resets
     * to this value. Starting at 1200, the counter needs 1200 decrementing ticks and then one
     * repairing tick, so a cycle runs once every 1201 server ticks.
     */
    private static final int PASSIVE_RECOVERY_INTERVAL_TICKS = 1200;
    /**
     * Minimum gap in game ticks between two horse-armor hit sounds. lastArmorHitSoundGameTime
     * starts at minus this value, so a hit at game time 0 already passes the check (0 - (-10) =
     * 10, which is not below 10).
     */
    private static final int ARMOR_HIT_SOUND_COOLDOWN_TICKS = 10;
    /**
     * Drop chance applied only to owned saddle or armor stacks, and only when the death counts as
     * hit by a player; non-owned stacks always drop.
     */
    private static final float HYW_DEFAULT_EQUIPMENT_DROP_CHANCE = 0.085F;
    /**
     * Fixed modifier ids let applyGlobal*Multiplier remove the previous modifier before adding a
     * new one, so repeated calls never stack.
     */
    private static final UUID GLOBAL_HEALTH_MULTIPLIER_UUID = UUID.fromString("f081c99d-ff76-4f48-a5a0-3d5d54a0c63f");
    private static final UUID GLOBAL_MOVEMENT_SPEED_MULTIPLIER_UUID = UUID.fromString("f4759f0c-1a2a-43fb-92f8-1b39e7a421c1");
    /**
     * Key for the owned saddle stack in the entity's own save data, as distinct from the marker
     * stored inside the item.
     */
    private static final String OWNED_SADDLE_NBT = "HywOwnedSaddle";
    /**
     * Boolean placed in the saddle item's custom tag, so the horse's own saddle is recognised
     * wherever the stack lies, even after a save and load.
     */
    private static final String OWNED_SADDLE_MARKER_NBT = "HywOwnedSaddleItem";
    private static final String OWNED_HORSE_ARMOR_NBT = "HywOwnedHorseArmor";
    private static final String OWNED_HORSE_ARMOR_ENABLED_NBT = "HywOwnedHorseArmorEnabled";
    private static final String OWNED_HORSE_ARMOR_MARKER_NBT = "HywOwnedHorseArmorItem";
    /**
     * Key for the suspended external armor stack, which is saved separately because it is not in
     * any visible slot.
     */
    private static final String SUSPENDED_EXTERNAL_HORSE_ARMOR_NBT = "HywSuspendedExternalHorseArmor";
    /**
     * Item-tag key that normalizeHorseArmor and clearOwnedHorseArmorMarker always strip from armor
     * stacks.
     */
    private static final String EQUIPMENT_REPAIR_TARGET_DAMAGE_NBT = "HywRepairTargetDamage";
    /**
     * Item-tag flag meaning an armor stack is stowed for repair; while durability is enabled such
     * a stack is never shown in the body slot.
     */
    private static final String EQUIPMENT_REPAIR_STOWED_NBT = "HywRepairStowed";
    /**
     * When this key is present on load, EquipmentLevel is already in the current tier format. When
     * it is absent, the stored value goes through UnitTierRegistry.normalizeLegacyEquipmentLevel
     * first.
     */
    private static final String EQUIPMENT_TIER_FORMAT_NBT = "HywEquipmentTierFormat";
    private static final int EQUIPMENT_TIER_FORMAT_VERSION = 1;
    /**
     * Local copy of the owner, used by getOwnerUUID only when the synced OWNER_UUID is empty;
     * setOwnerUUID and readAdditionalSaveData keep the two equal.
     */
    private UUID ownerUUID;
    /**
     * Soldier bound through setRiderEntity. It is the first source for the supply flag, charge
     * detection and the desired collision distance, and it is not saved.
     */
    private BaseCombatEntity riderEntity;
    /**
     * Always held after passing through normalizeTier, since both setEquipmentLevel and
     * setEquipment route through it.
     */
    private int equipmentLevel = 0;
    /**
     * Saved as a packed long under HomePosition and restored only when that key exists, so it
     * stays null for horses that never had one.
     */
    private BlockPos homePosition;

    /**
     * Synced copy of the owner so clients can read it; an empty Optional stands for no owner.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData.defineId(
            HywHorseEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * When true, only BaseCombatEntity units may ride, player interaction is forwarded to the
     * rider, and death drops follow the NPC rules.
     */
    private static final EntityDataAccessor<Boolean> IS_NPC_HORSE = SynchedEntityData.defineId(
            HywHorseEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Client-visible hint flag, recomputed by refreshClientHorseArmorHintState after every armor
     * change and read by getEquipmentInteractionHintAction.
     */
    private static final EntityDataAccessor<Boolean> CLIENT_HAS_OWNED_HORSE_ARMOR =
            SynchedEntityData.defineId(HywHorseEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> CLIENT_HAS_EXTERNAL_HORSE_ARMOR =
            SynchedEntityData.defineId(HywHorseEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Set after the first appearance roll, so the variant and markings are chosen once and kept
     * across saves and reloads.
     */
    private static final EntityDataAccessor<Boolean> HAS_RANDOMIZED_APPEARANCE = SynchedEntityData.defineId(
            HywHorseEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Mirrors the bound rider's supply requirement and makes tick call
     * SupplyManager.tryEstablishSupply while it is true.
     */
    private static final EntityDataAccessor<Boolean> REQUIRES_SUPPLY = SynchedEntityData.defineId(
            HywHorseEntity.class, EntityDataSerializers.BOOLEAN);

    // 标记是否需要在 tick 中把鞍放入 inventory
    private boolean deferredSaddleEquip = false;
    /**
     * Reference to the horse's own marked saddle. After a load it is pointed at the exact stack in
     * inventory slot 0 so both stay the same object.
     */
    private ItemStack ownedSaddle = ItemStack.EMPTY;
    /**
     * Owned armor from the equipment tier. It is kept even when hidden, while toggled off or
     * covered by external armor.
     */
    private ItemStack ownedHorseArmor = ItemStack.EMPTY;
    /**
     * External armor not currently shown: either stowed for repair with the stowed flag, or
     * waiting to return to the body slot when it has no flag.
     */
    private ItemStack suspendedExternalHorseArmor = ItemStack.EMPTY;
    /**
     * Flipped by an empty-handed shift attack when no external armor is present. While false, the
     * owned armor stays stored but is not displayed.
     */
    private boolean ownedHorseArmorEnabled = true;
    /**
     * Counts down each server tick toward the next passive repair cycle.
     */
    private int armorRecoveryCooldown = PASSIVE_RECOVERY_INTERVAL_TICKS;
    private long lastArmorHitSoundGameTime = -ARMOR_HIT_SOUND_COOLDOWN_TICKS;
    /**
     * True while hurtWithSuppressedHitSounds is running; it mutes both the vanilla hurt sound and
     * the armor clank.
     */
    private boolean suppressHitSounds;

    private void setDeferredSaddleEquip(boolean defer) { this.deferredSaddleEquip = defer; }

    /**
     * Shared by all instances and replaced on every setEquipment call by loadEquipmentData, so it
     * holds whatever the last loaded path produced.
     */
    private static EquipmentData equipmentData;
    /**
     * java.util.Random used for equipment picks, enchantment rolls and drop rolls, separate from
     * the entity's RandomSource.
     */
    private final Random random = new Random();

    /**
     * The horse starts persistent, tamed and at maximum temper, so it is rideable at once. The
     * saddle is not placed here but on the first server tick. Both global multipliers are applied
     * before setHealth, so health is filled to the scaled maximum; for example, an extra-health
     * multiplier of 1.5 sets health to 1.5 times the base maximum.
     */
    public HywHorseEntity(EntityType<? extends Horse> entityType, Level world) {
        super(entityType, world);
        this.setPersistenceRequired();
        this.setTamed(true);
        this.setTemper(this.getMaxTemper());
        // 不在构造器里直接操作 inventory，改为在 tick 中执行一次
        if (!world.isClientSide) {
            // Only the server schedules the saddle, so the client never writes into the inventory.
            this.setDeferredSaddleEquip(true);
        }
        this.applyGlobalHealthMultiplier();
        this.applyGlobalMovementSpeedMultiplier();
        this.setHealth(this.getMaxHealth());
        // Returns at once on the client, so appearance is rolled only on the server.
        this.randomizeIfNeeded();
    }

    /**
     * Lets mounted combat code send a zero-damage hit to any horse, for example to keep damage
     * state in step. For this class the hit runs with hit sounds muted; other horses take a plain
     * hurt. A null or dead horse returns false without any call.
     */
    public static boolean hurtForMountedDamageSync(AbstractHorse horse, DamageSource source) {
        if (horse == null || !horse.isAlive()) {
            return false;
        }
        if (horse instanceof HywHorseEntity hywHorse) {
            return hywHorse.hurtWithSuppressedHitSounds(source, 0.0F);
        }
        return horse.hurt(source, 0.0F);
    }

    /**
     * The previous flag is saved and restored in finally, so nested calls keep the outer state and
     * an exception never leaves sounds muted.
     */
    private boolean hurtWithSuppressedHitSounds(DamageSource source, float amount) {
        boolean previousSuppressHitSounds = this.suppressHitSounds;
        this.suppressHitSounds = true;
        try {
            return this.hurt(source, amount);
        } finally {
            this.suppressHitSounds = previousSuppressHitSounds;
        }
    }

    public boolean isSuppressingHitSounds() {
        return this.suppressHitSounds;
    }

    /**
     * Used by hurt only to decide on the armor clank. A positive hit that is not GENERIC_KILL,
     * taken while a BaseCombatEntity is the first passenger, is treated as passed to the rider, so
     * the horse plays no armor sound. A zero-amount hit from hurtForMountedDamageSync never
     * qualifies.
     */
    private boolean willTransferDamageToRider(DamageSource source, float amount) {
        return amount > 0.0F
                && !source.is(DamageTypes.GENERIC_KILL)
                && this.getFirstPassenger() instanceof BaseCombatEntity;
    }

    /**
     * All six accessors need a default here, because entityData get and set on an undefined
     * accessor fail at runtime.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(IS_NPC_HORSE, false);
        builder.define(CLIENT_HAS_OWNED_HORSE_ARMOR, false);
        builder.define(CLIENT_HAS_EXTERNAL_HORSE_ARMOR, false);
        builder.define(HAS_RANDOMIZED_APPEARANCE, false);
        builder.define(REQUIRES_SUPPLY, false);
    }

    /**
     * Only the vanilla base horse attributes; the global health and speed multipliers are added
     * per instance in the constructor.
     */
    public static AttributeSupplier.Builder createHorseAttributes() {
        return Horse.createBaseHorseAttributes();
    }

    /**
     * Units that WaterTraversalHelper counts as swimmers use a 0.8 water slowdown factor instead
     * of the inherited one.
     */
    @Override
    protected float getWaterSlowDown() {
        return WaterTraversalHelper.isUnitSwimmer(this) ? 0.8f : super.getWaterSlowDown();
    }

    /**
     * The supply relation is dropped server-side on death as well as on removal, so either path
     * clears it.
     */
    @Override
    public void die(DamageSource damageSource) {
        if (!this.level().isClientSide) {
            SupplyManager.removeSupplyRelation(this.getUUID());
        }
        super.die(damageSource);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only KILLED and DISCARDED removals clear the supply relation; other reasons, such as a
        // chunk unloading, leave it in place.
        if (!this.level().isClientSide
                && (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED)) {
            SupplyManager.removeSupplyRelation(this.getUUID());
        }
        super.remove(reason);
    }

    /**
     * Runs the vanilla tick, then four server-only steps in order: copying the rider's supply
     * flag, placing the deferred saddle once, trying to set up supply, and counting down to the
     * next armor repair cycle.
     */
    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide) {
            // Done before the supply attempt below, so a change in the rider's requirement takes
            // effect in the same tick.
            syncSupplyRequirementWithRider();
        }
        // 在服务器实体初次 tick 时延迟给 inventory 添加鞍
        if (!this.level().isClientSide && deferredSaddleEquip) {
            // A saddle restored from the save is reused; a fresh marked saddle is created only
            // when none is held.
            if (this.ownedSaddle.isEmpty()) {
                this.ownedSaddle = asOwnedSaddle(new ItemStack(Items.SADDLE));
            }
            // Inventory slot 0 is the horse's saddle slot. Putting the same instance there keeps
            // ownedSaddle and the slot as one object.
            this.inventory.setItem(0, this.ownedSaddle);
            this.updateContainerEquipment();
            deferredSaddleEquip = false;
        }
        // 尝试建立补给关系
        if (!this.level().isClientSide && this.requiresSupply() && this.level() instanceof ServerLevel serverLevel) {
            SupplyManager.tryEstablishSupply(this, serverLevel);
        }
        if (!this.level().isClientSide) {
            // At zero, one repair cycle runs if self-repair is enabled, and the counter resets
            // either way.
            if (this.armorRecoveryCooldown > 0) {
                this.armorRecoveryCooldown--;
            } else {
                if (this.isHorseArmorSelfRepairEnabled()) {
                    this.recoverHorseArmorDurability(1L);
                }
                this.armorRecoveryCooldown = PASSIVE_RECOVERY_INTERVAL_TICKS;
            }
        }
    }

    /**
     * 设置马匹的骑乘士兵实体引用
     */
    public void setRiderEntity(BaseCombatEntity rider) {
        // The supply flag is synced at once so it does not wait for the next tick. Passing null
        // only clears the reference; the sync then returns early and the flag keeps its last
        // value.
        this.riderEntity = rider;
        if (!this.level().isClientSide) {
            syncSupplyRequirementWithRider();
        }
    }

    /**
     * 获取马匹上的骑乘士兵实体
     */
    public BaseCombatEntity getRiderEntity() {
        return this.riderEntity;
    }

    /**
     * Checks the bound rider first and then the controlling passenger, so a charge is detected
     * when only one of them is set. ChargeAwarePanicGoal uses it to stop panic during a charge.
     */
    private boolean isRiderCharging() {
        if (this.riderEntity instanceof Chargeable chargeable && chargeable.isCharging()) {
            return true;
        }
        Entity controllingPassenger = this.getControllingPassenger();
        return controllingPassenger instanceof Chargeable chargeable && chargeable.isCharging();
    }

    /**
     * The bound rider takes priority, then a BaseCombatEntity controlling passenger, and the
     * horse's own default of 1.5 applies only when neither exists.
     */
    @Override
    public double getDesiredDistance() {
        BaseCombatEntity rider = this.riderEntity;
        if (rider == null && this.getControllingPassenger() instanceof BaseCombatEntity controllingRider) {
            rider = controllingRider;
        }
        if (rider != null) {
            return rider.getMountedCollisionDesiredDistance();
        }
        return 1.5;
    }

    /**
     * Collision pushing is skipped completely while a soldier unit steers.
     */
    @Override
    public void push(Entity entity) {
        if (this.getControllingPassenger() instanceof BaseCombatEntity) {
            return;
        }
        super.push(entity);
    }

    /**
     * Does nothing on the client or without a bound rider. Otherwise it writes the synced flag
     * only when the rider's value differs.
     */
    private void syncSupplyRequirementWithRider() {
        if (this.riderEntity == null || this.level() == null || this.level().isClientSide) {
            return;
        }
        boolean riderRequiresSupply = this.riderEntity.requiresSupply();
        if (this.requiresSupply() != riderRequiresSupply) {
            this.setRequiresSupply(riderRequiresSupply);
        }
    }

    /**
     * On the server, an equipment shift attack by a player swaps armor and cancels the damage.
     * Without a soldier passenger, the global multiplier for non-player living attackers and the
     * outgoing HYW modifiers are applied here. A mounted soldier's case is left unscaled at this
     * point. After a successful hurt the armor may clank and always takes one point of wear.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide) {
            return super.hurt(source, amount);
        }
        if (source.getEntity() instanceof Player player) {
            // Needs sneaking, control over this horse and the config switch; a player missing any
            // of these falls through to a normal hit.
            if (player.isShiftKeyDown() && ServerRelationHelper.hasControlOver(player, this) && ServerModConfig.INSTANCE.isAllowEquipmentChange()) {
                ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
                if (playerItem.isEmpty() || this.isHorseArmor(playerItem)) {
                    if (!this.tryReplaceHorseArmor(player)) {
                        player.displayClientMessage(
                                Component.translatable("message.hundred_years_war.item_cannot_replace")
                                        .withStyle(ChatFormatting.RED), true);
                    }
                    // The attack is cancelled even when the swap failed, so a shift attack meant
                    // for equipment never damages the horse.
                    return false;
                }
            }
        }
        // Scaling is skipped while a BaseCombatEntity rides in front, so the mounted damage path
        // does not scale the same hit again.
        if (!(this.getFirstPassenger() instanceof BaseCombatEntity)) {
            LivingEntity globalDamageSource = HywDamageModifierHelper.getLivingAttackSource(source);
            if (globalDamageSource != null && !HywDamageModifierHelper.isPlayerAttackSource(source)) {
                amount = HywDamageModifierHelper.applyGlobalDamageMultiplier(amount);
            }
            amount = HywDamageModifierHelper.applyHywOutgoingDamageModifiers(amount, source, false);
        }
        // Computed from the amount after modifiers and before super.hurt, so it reflects exactly
        // the hit being applied.
        boolean damageTransferredToRider = this.willTransferDamageToRider(source, amount);
        boolean hurt = super.hurt(source, amount);
        if (hurt) {
            // The clank is skipped both for muted hits and for hits treated as the rider's, but
            // wear is applied after any successful hit.
            if (!this.suppressHitSounds && !damageTransferredToRider) {
                this.playHorseArmorHitSoundIfEquipped();
            }
            this.applyHorseArmorWear();
        }
        return hurt;
    }

    /**
     * Mutes the vanilla hurt sound for hits sent through hurtWithSuppressedHitSounds.
     */
    @Override
    protected void playHurtSound(DamageSource damageSource) {
        if (this.suppressHitSounds) {
            return;
        }
        super.playHurtSound(damageSource);
    }

    /**
     * On the server, an NPC horse forwards the interaction to its soldier rider, or returns PASS
     * when it has none, so the vanilla mount and inventory logic is never reached. A shift-click
     * on a player's horse tries scroll conversion. The client always runs the vanilla interaction.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!this.level().isClientSide) {
            // The rider decides, so clicking the horse acts like clicking the soldier on it.
            if (this.isNpcHorse() && this.getFirstPassenger() instanceof BaseCombatEntity rider) {
                return rider.mobInteract(player, hand);
            }
            if (this.isNpcHorse()) {
                return InteractionResult.PASS;
            }
            // SUCCESS is returned even when conversion is not allowed, so a shift-click never
            // falls through to the vanilla horse inventory on the server.
            if (player.isShiftKeyDown()) {
                if (this.canConvertToScroll(player)) {
                    ItemStack stack = new ItemStack(this.getScrollType());
                    CompoundTag entityData = new CompoundTag();
                    // The full entity state without its id is stored in the scroll. If the
                    // player's inventory is full, the scroll drops at the player's feet and the
                    // horse is discarded either way.
                    this.saveWithoutId(entityData);
                    ((BaseScrollItem) stack.getItem()).saveEntityDataToItem(stack, entityData);
                    if (!player.getInventory().add(stack)) {
                        player.drop(stack, false);
                    }
                    spawnParticles(this.level(), this.getX(), this.getY(), this.getZ());
                    this.discard();
                }
                return InteractionResult.SUCCESS;
            }
        }
        return super.mobInteract(player, hand);
    }

    /**
     * A player riding this horse is refused the horse inventory screen; players who are not
     * mounted get the vanilla screen.
     */
    @Override
    public void openCustomInventoryScreen(Player player) {
        if (player != null && player.getVehicle() == this) {
            return;
        }
        super.openCustomInventoryScreen(player);
    }

    /**
     * For an NPC horse with a soldier, the soldier's rules apply. For a player's horse with a
     * known tier, creative players need CreativeModeSettings.canControlAllUnits, and others need
     * the recall config plus control over the horse. An NPC horse without a soldier, or a tier
     * outside 0 to 3, cannot convert.
     */
    public boolean canConvertToScroll(Player player) {
        if (player == null) {
            return false;
        }
        if (this.isNpcHorse() && this.getFirstPassenger() instanceof BaseCombatEntity rider) {
            return rider.canConvertToScroll(player);
        } else if (!this.isNpcHorse() && this.getScrollType() != null) {
            if (player.isCreative()) {
                return CreativeModeSettings.canControlAllUnits(player);
            }
            return ServerModConfig.INSTANCE.isAllowSoldierRecall()
                    && ServerRelationHelper.hasControlOver(player, this);
        }
        return false;
    }

    /**
     * Stacks are written only when non-empty, and missing keys on load mean empty.
     * EQUIPMENT_TIER_FORMAT_NBT is always written, so every saved horse is read back in the
     * current tier format.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        if (ownerUUID != null) {
            compound.putUUID("OwnerUUID", ownerUUID);
        }
        // Kept in the save so a horse saved before its first tick still receives its saddle after
        // loading.
        compound.putBoolean("DeferredSaddleEquip", this.deferredSaddleEquip);
        compound.putBoolean("IsNpcHorse", isNpcHorse());
        compound.putBoolean("HasRandomizedAppearance", hasRandomizedAppearance());
        compound.putInt("EquipmentLevel", equipmentLevel);
        compound.putInt(EQUIPMENT_TIER_FORMAT_NBT, EQUIPMENT_TIER_FORMAT_VERSION);
        compound.putBoolean("RequiresSupply", requiresSupply());
        compound.putBoolean(OWNED_HORSE_ARMOR_ENABLED_NBT, this.ownedHorseArmorEnabled);
        if (!this.ownedSaddle.isEmpty()) {
            compound.put(OWNED_SADDLE_NBT, this.ownedSaddle.saveOptional(this.registryAccess()));
        }
        if (!this.ownedHorseArmor.isEmpty()) {
            compound.put(OWNED_HORSE_ARMOR_NBT, this.ownedHorseArmor.saveOptional(this.registryAccess()));
        }
        if (!this.suspendedExternalHorseArmor.isEmpty()) {
            compound.put(SUSPENDED_EXTERNAL_HORSE_ARMOR_NBT, this.suspendedExternalHorseArmor.saveOptional(this.registryAccess()));
        }
        if (homePosition != null) {
            compound.putLong("HomePosition", homePosition.asLong());
        }
    }

    /**
     * The order matters. Owned and suspended stacks are read before the visible slots are
     * normalized, references are then pointed at the slot instances, repair state is checked, and
     * only then does the visibility sync decide what is shown. A save without the new keys goes
     * through the legacy migrations, which turn whatever is currently in the slots into owned
     * equipment.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        if (compound.hasUUID("OwnerUUID")) {
            ownerUUID = compound.getUUID("OwnerUUID");
            this.entityData.set(OWNER_UUID, Optional.of(ownerUUID));
        } else {
            ownerUUID = null;
            this.entityData.set(OWNER_UUID, Optional.empty());
        }
        if (compound.contains("DeferredSaddleEquip")) {
            this.deferredSaddleEquip = compound.getBoolean("DeferredSaddleEquip");
        }
        if (compound.contains("IsNpcHorse")) {
            this.setNpcHorse(compound.getBoolean("IsNpcHorse"));
        }
        if (compound.contains("HasRandomizedAppearance")) {
            this.setHasRandomizedAppearance(compound.getBoolean("HasRandomizedAppearance"));
        }
        if (compound.contains("EquipmentLevel")) {
            // For example, a stored EquipmentLevel of 2 with the format key present loads as tier
            // 2; without the key, UnitTierRegistry maps the legacy value for this entity type.
            if (compound.contains(EQUIPMENT_TIER_FORMAT_NBT)) {
                this.setEquipmentLevel(compound.getInt("EquipmentLevel"));
            } else {
                this.setEquipmentLevel(UnitTierRegistry.normalizeLegacyEquipmentLevel(
                        this.getType(), compound.getInt("EquipmentLevel")));
            }
        }
        if (compound.contains("RequiresSupply")) {
            this.setRequiresSupply(compound.getBoolean("RequiresSupply"));
        }
        // Suspended armor is read after owned armor, because the owned-armor migration resets the
        // suspended slot and would otherwise erase the loaded value.
        this.readOwnedSaddle(compound);
        this.readOwnedHorseArmor(compound);
        this.readSuspendedExternalHorseArmor(compound);
        // Normalizing re-marks the visible stacks so the ownership markers agree with the fields
        // just read.
        this.normalizeVisibleSaddle();
        this.normalizeVisibleHorseArmor();
        // Points the fields at the exact slot instances, so later changes to either one affect
        // both.
        this.refreshOwnedSaddleReference();
        this.refreshOwnedHorseArmorReference();
        // Armor saved below the durability threshold is stowed again before the sync below decides
        // visibility.
        this.evaluateHorseArmorRepairState();
        this.syncOwnedHorseArmorVisibility();
        if (compound.contains("HomePosition")) {
            this.homePosition = BlockPos.of(compound.getLong("HomePosition"));
        }
    }

    public boolean isNpcHorse() {
        return this.entityData.get(IS_NPC_HORSE);
    }

    public void setNpcHorse(boolean isNpcHorse) {
        this.entityData.set(IS_NPC_HORSE, isNpcHorse);
    }

    @Override
    public boolean isPushable() {
        return true;
    }

    /**
     * NPC horses accept only BaseCombatEntity riders and never players; player horses use the
     * vanilla rule.
     */
    @Override
    protected boolean canRide(Entity entity) {
        // NPC 马：只允许 NPC 单位骑乘
        if (this.isNpcHorse()) {
            if (entity instanceof Player)
                return false;
            return entity instanceof BaseCombatEntity;
        }
        // 玩家马：交给默认规则处理
        return super.canRide(entity);
    }

    /**
     * An NPC horse that carries a player cannot itself mount anything.
     */
    @Override
    public boolean startRiding(Entity entity, boolean force) {
        // NPC 马：载有玩家时不能骑乘其他实体
        if (this.isNpcHorse() && this.getFirstPassenger() instanceof Player) {
            return false;
        }
        return super.startRiding(entity, force);
    }

    /**
     * A second guard at the passenger level: a player is never added to an NPC horse, even if a
     * caller skipped canRide.
     */
    @Override
    protected void addPassenger(Entity passenger) {
        // NPC 马：禁止玩家骑乘
        if (this.isNpcHorse() && passenger instanceof Player) {
            return;
        }
        // NPC 马：要么绑定 NPC，要么空着
        if (this.isNpcHorse() && !this.getPassengers().isEmpty() && passenger instanceof Player) {
            return;
        }
        super.addPassenger(passenger);
    }

    /**
     * Reloads the JSON for the current equipment file each time, then looks up the normalized tier
     * by its string key, so tier 2 reads levels["2"]. If the data or that level is missing, the
     * horse falls back to having no owned armor.
     */
    @Override
    public void setEquipment(int level) {
        // 在设置装备之前加载JSON装备数据
        this.loadEquipmentData();
        int tier = normalizeTier(level);
        this.setEquipmentLevel(tier);
        if (equipmentData != null) {
            // The owned armor is rolled from the JSON options and its visibility is settled at
            // once, so the body slot matches the new tier.
            EquipmentLevelData levelData = equipmentData.getLevels().get(String.valueOf(tier));
            if (levelData != null) {
                this.setEquipmentFromLevelData(levelData);
                this.syncOwnedHorseArmorVisibility();
                return;
            }
        }
        this.setDefaultEquipment();
        this.syncOwnedHorseArmorVisibility();
    }

    /**
     * Sets up the tier's equipment, copies any visible armor back into the BODY slot, and fixes a
     * stable appearance. That appearance is seeded from the UUID, so the same preview entity
     * always looks the same.
     */
    public void prepareRecruitmentPreviewEquipment(int level) {
        this.setEquipment(level);
        this.syncOwnedHorseArmorVisibility();
        if (this.inventory != null) {
            ItemStack visibleArmor = this.getVisibleHorseArmor();
            if (!visibleArmor.isEmpty()) {
                // The body slot gets a copy, so it is no longer the same instance as
                // ownedHorseArmor.
                this.setItemSlot(EquipmentSlot.BODY, visibleArmor.copy());
            }
        }
        this.randomizePreviewAppearanceIfNeeded();
    }

    @Override
    public int getEquipmentLevel() {
        return this.equipmentLevel;
    }

    /**
     * Values are stored only after passing through normalizeTier.
     */
    @Override
    public void setEquipmentLevel(int equipmentLevel) {
        this.equipmentLevel = normalizeTier(equipmentLevel);
    }

    @Override
    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
        this.entityData.set(OWNER_UUID, uuid == null ? Optional.empty() : Optional.of(uuid));
    }

    /**
     * A controlling BaseCombatEntity's owner wins over the horse's own. Otherwise the synced value
     * is used, and the local field only when the synced Optional is empty.
     */
    @Override
    public UUID getOwnerUUID() {
        Entity controllingPassenger = this.getControllingPassenger();
        if (controllingPassenger instanceof BaseCombatEntity combatEntity) {
            return combatEntity.getOwnerUUID();
        }
        return this.entityData.get(OWNER_UUID).orElse(ownerUUID);
    }

    @Override
    public void setHomePosition(BlockPos homePosition) {
        this.homePosition = homePosition;
    }

    @Override
    public BlockPos getHomePosition() {
        return this.homePosition;
    }

    /**
     * Tiers 0 to 3 map to their scroll items. Any other tier gives null, which makes
     * canConvertToScroll refuse conversion.
     */
    @Override
    public Item getScrollType() {
        return switch (this.getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_HORSE.get();
            case 1 -> HywItemRegistry.SCROLL_HORSE_1.get();
            case 2 -> HywItemRegistry.SCROLL_HORSE_2.get();
            case 3 -> HywItemRegistry.SCROLL_HORSE_3.get();
            default -> null;
        };
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    /**
     * Removes any earlier global modifier before adding a new one, so repeated calls never stack,
     * and the modifier is transient, so it is not saved. A multiplier of 1.5 becomes 0.5 with
     * ADD_MULTIPLIED_TOTAL, giving 1.5 times the maximum health; 0.5 becomes -0.5 and halves it;
     * 1.0 adds nothing.
     */
    public void applyGlobalHealthMultiplier() {
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }
        // 移除旧的修饰符
        maxHealth.removeModifier(AttributeModifierIdUtil.id(GLOBAL_HEALTH_MULTIPLIER_UUID));
        // 应用新的倍率修饰符
        double multiplier = HywGlobalModifierConfig.INSTANCE.getExtraHealthMultiplier();
        double modifierValue = multiplier - 1.0; // 转换为修饰符值：1.0 -> 0.0 (无变化), 2.0 -> 1.0 (双倍)
        if (Math.abs(modifierValue) > 1e-6) { // 只有当倍率不为1.0时才添加修饰符
            AttributeModifier healthModifier = new AttributeModifier(
                    AttributeModifierIdUtil.id(GLOBAL_HEALTH_MULTIPLIER_UUID),
                    modifierValue, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            // Transient, so it is rebuilt from the current config each time the entity is
            // constructed rather than loaded from disk.
            maxHealth.addTransientModifier(healthModifier);
        }
    }

    /**
     * Works like the health multiplier but on movement speed; a multiplier of 1.2 adds 0.2 with
     * ADD_MULTIPLIED_TOTAL, making the horse 20% faster.
     */
    public void applyGlobalMovementSpeedMultiplier() {
        AttributeInstance movementSpeed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed == null) {
            return;
        }
        // 移除旧的修饰符
        movementSpeed.removeModifier(AttributeModifierIdUtil.id(GLOBAL_MOVEMENT_SPEED_MULTIPLIER_UUID));
        // 应用新的速度倍率修饰符
        double multiplier = HywGlobalModifierConfig.INSTANCE.getGlobalMovementSpeedMultiplier();
        double modifierValue = multiplier - 1.0; // 转换为修饰符值：1.0 -> 0.0 (无变化), 2.0 -> 1.0 (双倍)
        if (Math.abs(modifierValue) > 1e-6) { // 只有当倍率不为1.0时才添加修饰符
            AttributeModifier speedModifier = new AttributeModifier(
                    AttributeModifierIdUtil.id(GLOBAL_MOVEMENT_SPEED_MULTIPLIER_UUID),
                    modifierValue, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            movementSpeed.addTransientModifier(speedModifier);
        }
    }

    /**
     * Only removes the modifier; current health is left as it is.
     */
    public void removeGlobalHealthMultiplier() {
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.removeModifier(AttributeModifierIdUtil.id(GLOBAL_HEALTH_MULTIPLIER_UUID));
        }
    }

    /**
     * Builds a path from the entity type's registry path and the configured equipment file name.
     * An entity named x gives hundred_years_war:hyw/npc/x/ followed by the file name, and an
     * unregistered type gives null.
     */
    protected String getEquipmentJsonPath() {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(this.getType());
        if (entityId == null) {
            return null;
        }
        String entityName = entityId.getPath();
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        return "hundred_years_war:hyw/npc/" + entityName + "/" + equipmentFile;
    }

    protected void loadEquipmentData() {
        String configResourcePath = this.getEquipmentJsonPath();
        // The result goes into the static field shared by all horses, and setEquipment reads it
        // right after this call.
        equipmentData = EquipmentDataCache.load(this.getClass(), configResourcePath);
    }

    /**
     * Weighted random pick in which weights need not sum to 1. With weights 0.2, 0.3 and 0.5 and a
     * roll of 0.45, the running totals 0.2 and 0.5 stop at the second option. With all weights at
     * zero the roll and the first total are both 0, so the first option is chosen.
     */
    protected EquipmentOption selectRandomItem(List<EquipmentOption> options) {
        if (options == null || options.isEmpty()) {
            return null;
        }
        // 计算总概率
        double totalProbability = 0.0;
        for (EquipmentOption option : options) {
            totalProbability += option.getProbability();
        }
        // 按概率加权随机选择
        double randomValue = random.nextDouble() * totalProbability;
        double cumulativeProbability = 0.0;
        for (EquipmentOption option : options) {
            cumulativeProbability += option.getProbability();
            // Using <= with a roll below the total means the last option is reached at the latest,
            // as long as weights are not negative.
            if (randomValue <= cumulativeProbability) {
                return option;
            }
        }
        // 如果所有物品的概率都不满足，返回null
        return null;
    }

    /**
     * Resolves the item id through the registry; an unknown id resolves to AIR and returns an
     * empty stack after an error line. Each enchantment entry is rolled on its own, and duplicates
     * of one id keep the highest passing level. For example, the same enchantment at levels 2 and
     * 3, both passing, is applied once at level 3.
     */
    protected ItemStack createItemStack(EquipmentOption option) {
        if (option == null || option.getItem() == null) {
            return ItemStack.EMPTY;
        }
        // 创建物品栈
        ResourceLocation itemId = ResourceLocation.parse(option.getItem());
        Item item = (Item) BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) {
            System.err.println("missing：" + option.getItem());
            return ItemStack.EMPTY;
        }
        ItemStack itemStack = new ItemStack(item);
        // 按概率选取附魔，同一附魔取最高等级
        if (option.getEnchantments() != null) {
            // LinkedHashMap keeps the JSON order, so enchantments are applied in the order they
            // are listed.
            Map<ResourceLocation, Integer> selectedEnchantments = new LinkedHashMap<>();
            for (EnchantmentData enchantmentData : option.getEnchantments()) {
                if (!shouldApplyEquipmentEnchantment(enchantmentData))
                    continue;
                selectedEnchantments.merge(
                        ResourceLocation.parse(enchantmentData.getEnchantment()),
                        enchantmentData.getLevel(),
                        Math::max);
            }
            for (Map.Entry<ResourceLocation, Integer> entry : selectedEnchantments.entrySet()) {
                if (!EnchantmentCompat.enchantById(itemStack, this.registryAccess(), entry.getKey(), entry.getValue())) {
                    System.err.println("missing：" + entry.getKey());
                }
            }
        }
        return itemStack;
    }

    /**
     * A probability of 1 or more always applies and 0 or less never applies. In between it is a
     * roll: 0.25 applies when nextDouble returns below 0.25.
     */
    private boolean shouldApplyEquipmentEnchantment(EnchantmentData enchantmentData) {
        double probability = enchantmentData.getProbability();
        return probability >= 1.0 || (probability > 0.0 && random.nextDouble() < probability);
    }

    /**
     * Only horse armor is taken from the level data. An absent or empty list gives an empty stack,
     * which clears the owned armor.
     */
    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        ItemStack horseArmor = ItemStack.EMPTY;
        if (levelData.getHorseArmor() != null && !levelData.getHorseArmor().isEmpty()) {
            EquipmentOption horseArmorOption = selectRandomItem(levelData.getHorseArmor());
            horseArmor = createItemStack(horseArmorOption);
        }
        // setOwnedHorseArmor adds the owned marker but does not change the body slot; setEquipment
        // syncs visibility afterwards.
        this.setOwnedHorseArmor(horseArmor);
    }

    protected void setDefaultEquipment() {
        this.setOwnedHorseArmor(ItemStack.EMPTY);
    }

    /**
     * Accepts only AnimalArmorItem of the EQUESTRIAN body type, so armor for other body types is
     * refused.
     */
    private boolean isHorseArmor(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }
        Item item = itemStack.getItem();
        return item instanceof AnimalArmorItem armorItem
                && armorItem.getBodyType() == AnimalArmorItem.BodyType.EQUESTRIAN;
    }

    /**
     * Sends 40 cloud particles, each with its own random spread, and does nothing outside a
     * ServerLevel.
     */
    private void spawnParticles(Level world, double x, double y, double z) {
        int particleCount = 40;
        if (world instanceof ServerLevel serverLevel) {
            for (int i = 0; i < particleCount; ++i) {
                double offsetX = (world.random.nextDouble() - 0.5) * 1.0;
                double offsetY = world.random.nextDouble() * 0.5 + 0.5;
                double offsetZ = (world.random.nextDouble() - 0.5) * 1.0;
                serverLevel.sendParticles(ParticleTypes.CLOUD, x, y + 0.5, z, 1, offsetX, offsetY, offsetZ, 0.0);
            }
        }
    }

    protected void dropEquipment() {
    }

    /**
     * Nothing drops when the config disables equipment drops. NPC horses and players' horses use
     * different armor rules.
     */
    protected void dropCustomDeathLoot(ServerLevel serverLevel, DamageSource damageSource, boolean hitByPlayer) {
        if (!this.isEquipmentDropEnabled()) {
            return;
        }
        if (this.isNpcHorse()) {
            this.dropNpcHorseEquipment(hitByPlayer);
            return;
        }
        this.dropStandaloneHorseEquipment(hitByPlayer);
    }

    /**
     * Drops the saddle slot and then the visible armor; hidden owned or suspended armor stays with
     * a player's horse and is lost.
     */
    private void dropStandaloneHorseEquipment(boolean hitByPlayer) {
        if (this.inventory != null) {
            this.dropHorseEquipmentStack(
                    this.inventory.getItem(0),
                    EquipmentSlot.BODY,
                    hitByPlayer);
        }

        ItemStack visibleArmor = this.getVisibleHorseArmor();
        if (!visibleArmor.isEmpty()) {
            this.dropHorseEquipmentStack(
                    visibleArmor,
                    EquipmentSlot.BODY,
                    hitByPlayer);
        }
    }

    /**
     * Drops the saddle and at most one armor stack, chosen as the visible armor first, then
     * suspended armor, then the hidden owned armor.
     */
    private void dropNpcHorseEquipment(boolean hitByPlayer) {
        if (this.inventory == null) {
            return;
        }

        this.dropHorseEquipmentStack(
                this.inventory.getItem(0),
                EquipmentSlot.BODY,
                hitByPlayer);

        ItemStack visibleArmor = this.getVisibleHorseArmor();
        ItemStack armorDrop = !visibleArmor.isEmpty()
                ? visibleArmor
                : (!this.suspendedExternalHorseArmor.isEmpty() ? this.suspendedExternalHorseArmor : this.ownedHorseArmor);
        this.dropHorseEquipmentStack(
                armorDrop,
                EquipmentSlot.BODY,
                hitByPlayer);
    }

    private void dropHorseEquipmentStack(ItemStack stack, EquipmentSlot slot, boolean hitByPlayer) {
        // Empty stacks and stacks with Curse of Vanishing never drop.
        if (stack.isEmpty() || EnchantmentCompat.hasVanishingCurse(stack)) {
            return;
        }

        int looting = 0;
        boolean ownedDropCandidate = this.isOwnedHorseEquipmentDropCandidate(stack);
        float dropChance = HYW_DEFAULT_EQUIPMENT_DROP_CHANCE;
        // Stacks that are not owned are the player's own items and always drop intact; owned
        // stacks drop only on the rare roll below.
        boolean guaranteedDrop = !ownedDropCandidate;
        // An owned stack needs a player kill and a random float below 0.085, which is about one
        // death in twelve.
        if (guaranteedDrop || (hitByPlayer && Math.max(this.random.nextFloat() - (float) looting * 0.01F, 0.0F) < dropChance)) {
            ItemStack dropStack = this.clearOwnedEquipmentMarkers(stack.copy());
            // A dropped owned item gets random wear. With maxDamage 100, an inner roll k in 0..96
            // and an outer roll r in 0..k leave r remaining durability, so most owned drops are
            // badly worn.
            if (!guaranteedDrop && dropStack.isDamageableItem()) {
                dropStack.setDamageValue(dropStack.getMaxDamage()
                        - this.random.nextInt(1 + this.random.nextInt(Math.max(dropStack.getMaxDamage() - 3, 1))));
            }
            this.spawnAtLocation(dropStack);
        }
    }

    /**
     * Saddles are checked against the owned saddle and everything else against the owned armor.
     */
    private boolean isOwnedHorseEquipmentDropCandidate(ItemStack stack) {
        return stack.is(Items.SADDLE)
                ? this.isOwnedSaddleDropCandidate(stack)
                : this.isOwnedHorseArmorDropCandidate(stack);
    }

    private void updateContainerEquipment() {
    }

    private ItemStack getVisibleHorseArmor() {
        return this.getBodyArmorItem();
    }

    /**
     * A null stack is turned into EMPTY, so the body slot is never given null.
     */
    private void setVisibleHorseArmor(ItemStack stack) {
        this.setBodyArmorItem(stack == null ? ItemStack.EMPTY : stack);
    }

    /**
     * With an empty hand it does the first thing that applies: drop visible external armor, drop
     * suspended external armor, or toggle the owned armor. With horse armor in hand that is
     * durable enough, the held stack becomes the new external armor, and any previous external
     * armor, visible or suspended, drops. The result reports whether anything happened, and hurt
     * shows a refusal message when it is false.
     */
    private boolean tryReplaceHorseArmor(Player player) {
        if (player == null || this.inventory == null) {
            return false;
        }
        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        ItemStack currentArmor = this.getVisibleHorseArmor();
        if (playerItem.isEmpty()) {
            // Owned armor is never dropped by this interaction; only player-supplied armor comes
            // off.
            if (!currentArmor.isEmpty() && !this.isOwnedHorseArmorItem(currentArmor)) {
                this.spawnInteractionEquipmentDrop(clearOwnedHorseArmorMarker(currentArmor.copy()));
                this.setVisibleHorseArmor(ItemStack.EMPTY);
                this.syncOwnedHorseArmorVisibility();
                return true;
            }
            // Suspended armor is given back whether it is stowed for repair or only waiting, and
            // its repair flags are stripped first.
            if (!this.suspendedExternalHorseArmor.isEmpty()) {
                this.spawnInteractionEquipmentDrop(clearOwnedHorseArmorMarker(this.suspendedExternalHorseArmor.copy()));
                this.suspendedExternalHorseArmor = ItemStack.EMPTY;
                this.syncOwnedHorseArmorVisibility();
                return true;
            }
            if (this.ownedHorseArmor.isEmpty()) {
                return false;
            }
            // The owned armor is only hidden or shown; it stays stored in ownedHorseArmor.
            this.ownedHorseArmorEnabled = !this.ownedHorseArmorEnabled;
            this.syncOwnedHorseArmorVisibility();
            this.sendOwnedHorseArmorToggleMessage(player, this.ownedHorseArmorEnabled);
            return true;
        }
        if (!this.isHorseArmor(playerItem)) {
            return false;
        }
        // With durability enabled, armor under a tenth of its durability is refused, so freshly
        // fitted armor is never stowed at once.
        if (!this.canUseHorseArmorForReplacement(playerItem)) {
            return false;
        }
        ItemStack droppedArmor = ItemStack.EMPTY;
        if (!currentArmor.isEmpty() && !this.isOwnedHorseArmorItem(currentArmor)) {
            droppedArmor = clearOwnedHorseArmorMarker(currentArmor.copy());
        } else if (!this.suspendedExternalHorseArmor.isEmpty()) {
            droppedArmor = clearOwnedHorseArmorMarker(this.suspendedExternalHorseArmor.copy());
        }
        // Cleared before the new armor is placed; any previous external stack has already been
        // copied into droppedArmor above.
        this.suspendedExternalHorseArmor = ItemStack.EMPTY;
        // The copy is marked external with its repair state reset, and the owned armor stays
        // hidden underneath it until the external armor is removed.
        this.setVisibleHorseArmor(asExternalHorseArmor(playerItem.copy()));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        if (!droppedArmor.isEmpty()) {
            this.spawnInteractionEquipmentDrop(droppedArmor);
        }
        // Checks durability again and then settles visibility, in the same order used after wear
        // and repair.
        this.evaluateHorseArmorRepairState();
        this.syncOwnedHorseArmorVisibility();
        return true;
    }

    private boolean isEquipmentDropEnabled() {
        return ServerModConfig.INSTANCE.isDropEquipment();
    }

    private void spawnInteractionEquipmentDrop(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        this.spawnAtLocation(stack);
    }

    /**
     * Reads only synced flags and the held item, so it works on the client, and it follows the
     * same order as tryReplaceHorseArmor: drop external, toggle owned, then replace.
     */
    public EquipmentInteractionHintAction getEquipmentInteractionHintAction(Player player) {
        if (player == null) {
            return EquipmentInteractionHintAction.NONE;
        }
        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (playerItem.isEmpty()) {
            if (this.entityData.get(CLIENT_HAS_EXTERNAL_HORSE_ARMOR)) {
                return EquipmentInteractionHintAction.DROP_EXTERNAL;
            }
            return this.entityData.get(CLIENT_HAS_OWNED_HORSE_ARMOR)
                    ? EquipmentInteractionHintAction.TOGGLE_DEFAULT
                    : EquipmentInteractionHintAction.NONE;
        }
        // Uses the same durability check as the real swap, so REPLACE is shown only when the swap
        // would accept the item.
        if (this.isHorseArmor(playerItem) && this.canUseHorseArmorForReplacement(playerItem)) {
            return EquipmentInteractionHintAction.REPLACE;
        }
        return EquipmentInteractionHintAction.NONE;
    }

    /**
     * Stores a marked owned copy and refreshes the client hints without touching the body slot;
     * callers run syncOwnedHorseArmorVisibility afterwards.
     */
    protected void setOwnedHorseArmor(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            this.ownedHorseArmor = ItemStack.EMPTY;
            this.refreshClientHorseArmorHintState();
            return;
        }
        this.ownedHorseArmor = loadOwnedHorseArmor(stack);
        this.refreshClientHorseArmorHintState();
    }

    /**
     * Visible external armor always stays. Otherwise suspended armor that is not stowed returns to
     * the body slot. Failing that, owned armor is shown when it is enabled and not stowed, and if
     * neither applies the slot is cleared. While durability is disabled, no stack counts as
     * stowed, so stowed armor reappears.
     */
    protected void syncOwnedHorseArmorVisibility() {
        if (this.inventory == null) {
            this.refreshClientHorseArmorHintState();
            return;
        }
        ItemStack visibleArmor = this.getVisibleHorseArmor();
        if (!visibleArmor.isEmpty() && !this.isOwnedHorseArmorItem(visibleArmor)) {
            this.updateContainerEquipment();
            this.refreshClientHorseArmorHintState();
            return;
        }
        if (!this.suspendedExternalHorseArmor.isEmpty() && !this.isRepairStowedHorseArmor(this.suspendedExternalHorseArmor)) {
            ItemStack recoveredArmor = this.suspendedExternalHorseArmor;
            this.suspendedExternalHorseArmor = ItemStack.EMPTY;
            this.setVisibleHorseArmor(recoveredArmor);
        } else if (this.ownedHorseArmorEnabled && !this.ownedHorseArmor.isEmpty() && !this.isRepairStowedHorseArmor(this.ownedHorseArmor)) {
            // The identity check avoids rewriting the slot when it already holds the same
            // instance. After wear replaces ownedHorseArmor with a new stack, the check fails and
            // the new stack is written.
            if (visibleArmor != this.ownedHorseArmor) {
                this.setVisibleHorseArmor(this.ownedHorseArmor);
            }
        } else if (!visibleArmor.isEmpty()) {
            this.setVisibleHorseArmor(ItemStack.EMPTY);
        }
        this.updateContainerEquipment();
        this.refreshClientHorseArmorHintState();
    }

    private void sendOwnedHorseArmorToggleMessage(Player player, boolean enabled) {
        if (player == null) {
            return;
        }
        player.displayClientMessage(
                Component.translatable(enabled
                                ? "message.hundred_years_war.default_equipment_enabled"
                                : "message.hundred_years_war.default_equipment_disabled")
                        .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED),
                true);
    }

    /**
     * External armor counts as present when a suspended stack exists or the visible stack lacks
     * the owned marker; owned armor counts whenever it is stored, even while hidden.
     */
    private void refreshClientHorseArmorHintState() {
        boolean hasExternalArmor = !this.suspendedExternalHorseArmor.isEmpty();
        if (this.inventory != null) {
            ItemStack visibleArmor = this.getVisibleHorseArmor();
            if (!visibleArmor.isEmpty() && !this.isOwnedHorseArmorItem(visibleArmor)) {
                hasExternalArmor = true;
            }
        }
        this.entityData.set(CLIENT_HAS_OWNED_HORSE_ARMOR, !this.ownedHorseArmor.isEmpty());
        this.entityData.set(CLIENT_HAS_EXTERNAL_HORSE_ARMOR, hasExternalArmor);
    }

    /**
     * A save without the owned-saddle key is migrated, and whatever saddle sits in slot 0 at this
     * point is adopted as owned.
     */
    private void readOwnedSaddle(CompoundTag compound) {
        if (!compound.contains(OWNED_SADDLE_NBT)) {
            this.migrateLegacyOwnedSaddle();
            return;
        }
        this.ownedSaddle = loadOwnedSaddle(ItemStack.parseOptional(
                this.registryAccess(),
                compound.getCompound(OWNED_SADDLE_NBT)));
    }

    /**
     * Re-marks an existing saddle in slot 0 as owned and puts the marked copy back into the slot.
     */
    private void migrateLegacyOwnedSaddle() {
        if (this.inventory == null) {
            this.ownedSaddle = ItemStack.EMPTY;
            return;
        }
        ItemStack currentSaddle = this.inventory.getItem(0);
        if (currentSaddle.isEmpty()) {
            this.ownedSaddle = ItemStack.EMPTY;
            return;
        }
        this.ownedSaddle = loadOwnedSaddle(currentSaddle);
        this.inventory.setItem(0, this.ownedSaddle);
        this.updateContainerEquipment();
    }

    /**
     * Makes ownedSaddle the exact instance in slot 0, but only if that stack carries the owned
     * marker.
     */
    private void refreshOwnedSaddleReference() {
        if (this.inventory == null) {
            return;
        }
        ItemStack visibleSaddle = this.inventory.getItem(0);
        if (this.isOwnedSaddleItem(visibleSaddle)) {
            this.ownedSaddle = visibleSaddle;
        }
    }

    /**
     * A save without the owned-armor key is migrated from the visible armor instead.
     */
    private void readOwnedHorseArmor(CompoundTag compound) {
        if (!compound.contains(OWNED_HORSE_ARMOR_NBT)) {
            this.migrateLegacyOwnedHorseArmor();
            return;
        }
        // A missing enabled flag counts as true, so owned armor is shown by default.
        this.ownedHorseArmorEnabled = !compound.contains(OWNED_HORSE_ARMOR_ENABLED_NBT)
                || compound.getBoolean(OWNED_HORSE_ARMOR_ENABLED_NBT);
        this.ownedHorseArmor = loadOwnedHorseArmor(ItemStack.parseOptional(
                this.registryAccess(),
                compound.getCompound(OWNED_HORSE_ARMOR_NBT)));
    }

    /**
     * Treats any visible armor in an older save as the horse's owned armor, enabled, with nothing
     * suspended.
     */
    private void migrateLegacyOwnedHorseArmor() {
        this.ownedHorseArmorEnabled = true;
        if (this.inventory == null) {
            this.ownedHorseArmor = ItemStack.EMPTY;
            this.suspendedExternalHorseArmor = ItemStack.EMPTY;
            return;
        }
        ItemStack currentArmor = this.getVisibleHorseArmor();
        if (currentArmor.isEmpty()) {
            this.ownedHorseArmor = ItemStack.EMPTY;
            this.suspendedExternalHorseArmor = ItemStack.EMPTY;
            return;
        }
        this.ownedHorseArmor = loadOwnedHorseArmor(currentArmor);
        this.suspendedExternalHorseArmor = ItemStack.EMPTY;
        this.setVisibleHorseArmor(this.ownedHorseArmor);
        this.updateContainerEquipment();
    }

    /**
     * Makes ownedHorseArmor the exact body-slot instance when that slot holds marked owned armor.
     */
    private void refreshOwnedHorseArmorReference() {
        if (this.inventory == null) {
            return;
        }
        ItemStack visibleArmor = this.getVisibleHorseArmor();
        if (this.isOwnedHorseArmorItem(visibleArmor)) {
            this.ownedHorseArmor = visibleArmor;
        }
    }

    /**
     * Loaded as external without resetting, so a stowed flag from the save is kept.
     */
    private void readSuspendedExternalHorseArmor(CompoundTag compound) {
        if (!compound.contains(SUSPENDED_EXTERNAL_HORSE_ARMOR_NBT)) {
            this.suspendedExternalHorseArmor = ItemStack.EMPTY;
            return;
        }
        this.suspendedExternalHorseArmor = loadExternalHorseArmor(ItemStack.parseOptional(
                this.registryAccess(),
                compound.getCompound(SUSPENDED_EXTERNAL_HORSE_ARMOR_NBT)));
    }

    /**
     * A saddle in slot 0 that carries the marker is re-marked as owned. One that has lost the
     * marker but matches the owned saddle in item and components is also treated as owned. Any
     * other saddle is the player's own and has the marker stripped.
     */
    private void normalizeVisibleSaddle() {
        if (this.inventory == null) {
            return;
        }
        ItemStack visibleSaddle = this.inventory.getItem(0);
        if (visibleSaddle.isEmpty()) {
            return;
        }
        if (this.isOwnedSaddleItem(visibleSaddle)) {
            this.ownedSaddle = loadOwnedSaddle(visibleSaddle);
            this.inventory.setItem(0, this.ownedSaddle);
        } else if (!this.ownedSaddle.isEmpty()
                && ItemStack.isSameItemSameComponents(visibleSaddle, clearOwnedSaddleMarker(this.ownedSaddle.copy()))) {
            // Re-marks the matching saddle and adopts it as the owned reference.
            this.ownedSaddle = loadOwnedSaddle(visibleSaddle);
            this.inventory.setItem(0, this.ownedSaddle);
        } else {
            // A player's saddle is kept in the slot, with only the owned marker removed.
            this.inventory.setItem(0, loadExternalSaddle(visibleSaddle));
        }
        this.updateContainerEquipment();
    }

    private void normalizeVisibleHorseArmor() {
        if (this.inventory == null) {
            return;
        }
        ItemStack visibleArmor = this.getVisibleHorseArmor();
        if (visibleArmor.isEmpty()) {
            return;
        }
        if (this.isOwnedHorseArmorItem(visibleArmor)) {
            this.ownedHorseArmor = loadOwnedHorseArmor(visibleArmor);
            this.setVisibleHorseArmor(this.ownedHorseArmor);
        } else {
            // Visible armor without the marker is kept as external with its stowed flag left
            // unchanged.
            this.setVisibleHorseArmor(loadExternalHorseArmor(visibleArmor));
        }
        this.updateContainerEquipment();
    }

    /**
     * The as* and load* forms are the same for saddles, because saddles carry no repair state.
     */
    private ItemStack asOwnedSaddle(ItemStack stack) {
        return normalizeSaddle(stack, true);
    }

    private ItemStack loadOwnedSaddle(ItemStack stack) {
        return normalizeSaddle(stack, true);
    }

    private ItemStack loadExternalSaddle(ItemStack stack) {
        return normalizeSaddle(stack, false);
    }

    /**
     * Works on a copy, so the caller's stack is never changed; it only sets or removes the owned
     * marker.
     */
    private ItemStack normalizeSaddle(ItemStack stack, boolean owned) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack normalizedStack = stack.copy();
        CompoundTag tag = ItemStackNbtCompat.getOrCreateTag(normalizedStack);
        if (owned) {
            tag.putBoolean(OWNED_SADDLE_MARKER_NBT, true);
        } else {
            tag.remove(OWNED_SADDLE_MARKER_NBT);
        }
        if (tag.isEmpty()) {
            ItemStackNbtCompat.setTag(normalizedStack, new CompoundTag());
        }
        return normalizedStack;
    }

    /**
     * The as* forms clear the stowed flag and the load* forms keep it for external stacks; owned
     * stacks always lose the flag.
     */
    private ItemStack asOwnedHorseArmor(ItemStack stack) {
        return normalizeHorseArmor(stack, true, true);
    }

    private ItemStack loadOwnedHorseArmor(ItemStack stack) {
        return normalizeHorseArmor(stack, true, false);
    }

    private ItemStack asExternalHorseArmor(ItemStack stack) {
        return normalizeHorseArmor(stack, false, true);
    }

    private ItemStack loadExternalHorseArmor(ItemStack stack) {
        return normalizeHorseArmor(stack, false, false);
    }

    /**
     * With durability off, any horse armor is accepted. Otherwise the stack must not be under the
     * low threshold.
     */
    private boolean canUseHorseArmorForReplacement(ItemStack stack) {
        return !this.isHorseArmorDurabilityEnabled() || !this.isBelowLowDurabilityThreshold(stack);
    }

    /**
     * Owned, empty and undamageable stacks never count as low, and nothing counts as low while
     * durability is disabled.
     */
    private boolean isBelowLowDurabilityThreshold(ItemStack stack) {
        if (!this.isHorseArmorDurabilityEnabled() || stack.isEmpty() || this.isOwnedHorseArmorItem(stack) || !stack.isDamageableItem()) {
            return false;
        }
        int remainingDurability = stack.getMaxDamage() - stack.getDamageValue();
        // Low means under 10% remaining. With maxDamage 100, damage 91 leaves 9 and 90 < 100 is
        // low; damage 90 leaves 10 and 100 < 100 is not.
        return remainingDurability * 10 < stack.getMaxDamage();
    }

    /**
     * The flag is ignored while durability is disabled, so stowed stacks then count as usable.
     */
    private boolean isRepairStowedHorseArmor(ItemStack stack) {
        return this.isHorseArmorDurabilityEnabled()
                && !stack.isEmpty()
                && ItemStackNbtCompat.hasTag(stack)
                && ItemStackNbtCompat.getTag(stack).getBoolean(EQUIPMENT_REPAIR_STOWED_NBT);
    }

    /**
     * Undamageable stacks are returned unchanged, so they are never stowed; other stacks get a
     * flagged copy.
     */
    private ItemStack markRepairStowedHorseArmor(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        ItemStack updatedStack = stack.copy();
        ItemStackNbtCompat.getOrCreateTag(updatedStack).putBoolean(EQUIPMENT_REPAIR_STOWED_NBT, true);
        return updatedStack;
    }

    /**
     * Changes the given stack in place; the only caller passes the fresh copy made by
     * normalizeHorseArmor.
     */
    private ItemStack clearRepairStowedHorseArmor(ItemStack stack) {
        if (stack.isEmpty() || !ItemStackNbtCompat.hasTag(stack)) {
            return stack;
        }
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        if (tag == null) {
            return stack;
        }
        tag.remove(EQUIPMENT_REPAIR_STOWED_NBT);
        if (tag.isEmpty()) {
            ItemStackNbtCompat.setTag(stack, new CompoundTag());
        }
        return stack;
    }

    /**
     * Stacks with the owned marker are only re-normalized here, so hits never wear owned armor.
     * External armor wears only on the server, with durability enabled and a positive amount.
     */
    private ItemStack damageManagedHorseArmor(ItemStack stack, int amount) {
        if (stack == null || stack.isEmpty()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        if (this.isOwnedHorseArmorItem(stack)) {
            return loadOwnedHorseArmor(stack);
        }
        if (!stack.isDamageableItem() || amount <= 0 || !this.isHorseArmorDurabilityEnabled()) {
            return stack;
        }
        ItemStack updatedStack = normalizeHorseArmor(stack, this.isOwnedHorseArmorItem(stack), false);
        if (this.level() instanceof ServerLevel serverLevel) {
            int maxDamage = updatedStack.getMaxDamage();
            int currentDamage = updatedStack.getDamageValue();
            // Enchantment processing, such as Unbreaking, may reduce the wear to zero; negative
            // results are clamped to 0.
            int wear = Math.max(0, EnchantmentHelper.processDurabilityChange(serverLevel, updatedStack, amount));
            // Damage is capped at maxDamage - 1, so wear never destroys the armor. With maxDamage
            // 100 and damage 99, another hit still leaves damage 99.
            updatedStack.setDamageValue((int) Math.min(Math.max(maxDamage - 1, 0), (long) currentDamage + wear));
            return updatedStack;
        }
        return stack;
    }

    /**
     * Each cycle removes max(1, maxDamage / 20) damage but never goes below the repair target.
     * With maxDamage 100, one cycle takes damage 95 to 90, and repair stops at 50. Stowed armor
     * loses its flag once it has recovered enough to be worn again.
     */
    private ItemStack repairManagedHorseArmor(ItemStack stack, long cycles) {
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem() || cycles <= 0L || !this.isHorseArmorSelfRepairEnabled()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        ItemStack updatedStack = normalizeHorseArmor(stack, this.isOwnedHorseArmorItem(stack), false);
        int repairTargetDamage = this.getHorseArmorRepairTargetDamage(updatedStack);
        if (updatedStack.getDamageValue() > repairTargetDamage) {
            // A long product is used so that many cycles at once cannot overflow int before the
            // clamp.
            long repairAmount = Math.max(1L, cycles * Math.max(1, updatedStack.getMaxDamage() / 20));
            // Clamped at the repair target, so self-repair restores at most half of the
            // durability.
            int repairedDamage = (int) Math.max(repairTargetDamage, updatedStack.getDamageValue() - repairAmount);
            updatedStack.setDamageValue(repairedDamage);
        }
        // The flag is cleared only after the repair step, so a cycle that reaches the reuse point
        // frees the armor in the same tick.
        if (this.isRepairStowedHorseArmor(updatedStack) && this.hasHorseArmorRecoveredEnoughForReuse(updatedStack)) {
            updatedStack = clearRepairStowedHorseArmor(updatedStack);
        }
        return updatedStack;
    }

    /**
     * The target damage is maxDamage minus half of maxDamage, kept within 0 and maxDamage - 1.
     * With maxDamage 100 it is 50; with maxDamage 1, half rounds up to 1 and the target is 0.
     */
    private int getHorseArmorRepairTargetDamage(ItemStack stack) {
        if (stack.isEmpty() || !stack.isDamageableItem()) {
            return 0;
        }
        int maxRepairableDurability = Math.max(1, stack.getMaxDamage() / 2);
        return Math.max(0, Math.min(stack.getMaxDamage() - 1, stack.getMaxDamage() - maxRepairableDurability));
    }

    /**
     * Reuse needs half of the durability that self-repair can reach, rounded up. With maxDamage
     * 100 that reachable durability is 50, so 25 remaining is needed. Armor stowed at damage 91
     * returns after four cycles: 86, 81, 76, 71.
     */
    private boolean hasHorseArmorRecoveredEnoughForReuse(ItemStack stack) {
        if (stack.isEmpty() || !stack.isDamageableItem()) {
            return false;
        }
        int initialRemainingDurability = Math.max(1, stack.getMaxDamage() - this.getHorseArmorRepairTargetDamage(stack));
        int requiredRemainingDurability = Math.max(1, (initialRemainingDurability + 1) / 2);
        int currentRemainingDurability = stack.getMaxDamage() - stack.getDamageValue();
        return currentRemainingDurability >= requiredRemainingDurability;
    }

    /**
     * Adds one point of wear to the visible armor after each successful hit, then stows it if it
     * has become too low and settles visibility.
     */
    private void applyHorseArmorWear() {
        if (this.inventory == null || !this.isHorseArmorDurabilityEnabled()) {
            return;
        }
        ItemStack visibleArmor = this.getVisibleHorseArmor();
        if (visibleArmor.isEmpty()) {
            return;
        }
        // Visible owned armor is worn through the ownedHorseArmor field; the sync below writes the
        // updated stack back to the body slot.
        if (this.isOwnedHorseArmorItem(visibleArmor)) {
            this.ownedHorseArmor = damageManagedHorseArmor(this.ownedHorseArmor, 1);
        } else {
            this.setVisibleHorseArmor(damageManagedHorseArmor(visibleArmor, 1));
        }
        // Evaluation runs before the sync, so armor that just fell under 10% is stowed instead of
        // being shown again.
        this.evaluateHorseArmorRepairState();
        this.syncOwnedHorseArmorVisibility();
    }

    /**
     * One call repairs the visible external armor, the owned armor and the suspended armor by the
     * given number of cycles, then frees recovered stacks and re-shows them.
     */
    private void recoverHorseArmorDurability(long cycles) {
        if (cycles <= 0L || this.inventory == null || !this.isHorseArmorSelfRepairEnabled()) {
            return;
        }
        ItemStack visibleArmor = this.getVisibleHorseArmor();
        if (!visibleArmor.isEmpty() && !this.isOwnedHorseArmorItem(visibleArmor)) {
            this.setVisibleHorseArmor(repairManagedHorseArmor(visibleArmor, cycles));
        }
        // Owned armor is repaired through the field even while it is visible, and the sync below
        // puts the repaired copy in the slot.
        this.ownedHorseArmor = repairManagedHorseArmor(this.ownedHorseArmor, cycles);
        this.suspendedExternalHorseArmor = repairManagedHorseArmor(this.suspendedExternalHorseArmor, cycles);
        this.evaluateHorseArmorRepairState();
        this.syncOwnedHorseArmorVisibility();
    }

    private boolean isHorseArmorDurabilityEnabled() {
        return ServerModConfig.INSTANCE.isEnableUnitEquipmentDurability();
    }

    /**
     * Self-repair also needs durability enabled, so switching durability off stops both wear and
     * repair.
     */
    private boolean isHorseArmorSelfRepairEnabled() {
        return this.isHorseArmorDurabilityEnabled() && ServerModConfig.INSTANCE.isEnableUnitEquipmentSelfRepair();
    }

    private boolean isArmorHitSoundEnabled() {
        return ServerModConfig.INSTANCE.isEnableArmorHitSound();
    }

    private void playHorseArmorHitSoundIfEquipped() {
        if (!this.isArmorHitSoundEnabled() || this.inventory == null) {
            return;
        }
        ItemStack visibleArmor = this.getVisibleHorseArmor();
        if (visibleArmor.isEmpty()) {
            return;
        }
        long gameTime = this.level().getGameTime();
        // Hits closer than 10 game ticks apart play only one clank.
        if (gameTime - this.lastArmorHitSoundGameTime < ARMOR_HIT_SOUND_COOLDOWN_TICKS) {
            return;
        }
        // The pitch varies between 0.9 and 1.1 so repeated clanks sound different.
        float pitch = 0.9f + this.getRandom().nextFloat() * 0.2f;
        this.lastArmorHitSoundGameTime = gameTime;
        // The null player argument makes the sound audible to every nearby player.
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.HORSE_ARMOR, this.getSoundSource(), 1.0f, pitch);
    }

    /**
     * External visible armor that falls under 10% is moved into the suspended slot with the stowed
     * flag and the body slot is cleared. A suspended stack under the threshold is flagged again.
     * The sync that follows shows a stowed stack only after repair clears its flag.
     */
    private void evaluateHorseArmorRepairState() {
        if (this.inventory != null) {
            ItemStack visibleArmor = this.getVisibleHorseArmor();
            // The stowed stack replaces whatever the suspended slot held.
            if (!visibleArmor.isEmpty() && !this.isOwnedHorseArmorItem(visibleArmor) && this.isBelowLowDurabilityThreshold(visibleArmor)) {
                this.suspendedExternalHorseArmor = markRepairStowedHorseArmor(loadExternalHorseArmor(visibleArmor));
                this.setVisibleHorseArmor(ItemStack.EMPTY);
            }
        }
        if (!this.ownedHorseArmor.isEmpty() && this.isBelowLowDurabilityThreshold(this.ownedHorseArmor)) {
            this.ownedHorseArmor = markRepairStowedHorseArmor(loadOwnedHorseArmor(this.ownedHorseArmor));
            if (this.inventory != null && this.isOwnedHorseArmorItem(this.getVisibleHorseArmor())) {
                this.setVisibleHorseArmor(ItemStack.EMPTY);
            }
        }
        // Keeps the stowed flag on suspended armor that is still low, including stacks loaded from
        // an older save.
        if (!this.suspendedExternalHorseArmor.isEmpty() && this.isBelowLowDurabilityThreshold(this.suspendedExternalHorseArmor)) {
            this.suspendedExternalHorseArmor = markRepairStowedHorseArmor(loadExternalHorseArmor(this.suspendedExternalHorseArmor));
        }
    }

    /**
     * Returns a changed copy and never the input. It sets or removes the owned marker and always
     * removes the repair-target key. The stowed flag survives only for damageable external stacks
     * loaded without a reset.
     */
    private ItemStack normalizeHorseArmor(ItemStack stack, boolean owned, boolean resetRepairState) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack normalizedStack = stack.copy();
        CompoundTag tag = ItemStackNbtCompat.getOrCreateTag(normalizedStack);
        if (owned) {
            tag.putBoolean(OWNED_HORSE_ARMOR_MARKER_NBT, true);
        } else {
            tag.remove(OWNED_HORSE_ARMOR_MARKER_NBT);
        }
        // Undamageable stacks cannot be repaired, so both repair keys are dropped.
        if (!normalizedStack.isDamageableItem()) {
            tag.remove(EQUIPMENT_REPAIR_TARGET_DAMAGE_NBT);
            tag.remove(EQUIPMENT_REPAIR_STOWED_NBT);
        } else {
            tag.remove(EQUIPMENT_REPAIR_TARGET_DAMAGE_NBT);
            if (owned || resetRepairState) {
                tag.remove(EQUIPMENT_REPAIR_STOWED_NBT);
            }
        }
        if (tag.isEmpty()) {
            ItemStackNbtCompat.setTag(normalizedStack, new CompoundTag());
        }
        return normalizedStack;
    }

    /**
     * Ownership is read only from the item-tag marker, so an owned stack keeps its identity
     * through saves and moves between slots.
     */
    private boolean isOwnedHorseArmorItem(ItemStack stack) {
        return !stack.isEmpty() && ItemStackNbtCompat.hasTag(stack) && ItemStackNbtCompat.getTag(stack).getBoolean(OWNED_HORSE_ARMOR_MARKER_NBT);
    }

    private boolean isOwnedSaddleItem(ItemStack stack) {
        return !stack.isEmpty() && ItemStackNbtCompat.hasTag(stack) && ItemStackNbtCompat.getTag(stack).getBoolean(OWNED_SADDLE_MARKER_NBT);
    }

    /**
     * Also matches a stack identical to the owned saddle apart from the marker, so an owned saddle
     * that lost its marker still drops only on the rare roll.
     */
    private boolean isOwnedSaddleDropCandidate(ItemStack stack) {
        return this.isOwnedSaddleItem(stack)
                || (!this.ownedSaddle.isEmpty()
                && ItemStack.isSameItemSameComponents(
                stack,
                clearOwnedSaddleMarker(this.ownedSaddle.copy())));
    }

    private boolean isOwnedHorseArmorDropCandidate(ItemStack stack) {
        return this.isOwnedHorseArmorItem(stack)
                || (!this.ownedHorseArmor.isEmpty()
                && ItemStack.isSameItemSameComponents(
                stack,
                clearOwnedHorseArmorMarker(this.ownedHorseArmor.copy())));
    }

    /**
     * Drops carry no horse-specific markers, so players get plain items that stack and compare
     * normally.
     */
    private ItemStack clearOwnedEquipmentMarkers(ItemStack stack) {
        if (stack.is(Items.SADDLE)) {
            return clearOwnedSaddleMarker(stack);
        }
        return clearOwnedHorseArmorMarker(stack);
    }

    /**
     * Changes the given stack in place; every caller passes a copy.
     */
    private ItemStack clearOwnedSaddleMarker(ItemStack stack) {
        if (stack.isEmpty() || !ItemStackNbtCompat.hasTag(stack)) {
            return stack;
        }
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        if (tag == null) {
            return stack;
        }
        tag.remove(OWNED_SADDLE_MARKER_NBT);
        if (tag.isEmpty()) {
            ItemStackNbtCompat.setTag(stack, new CompoundTag());
        }
        return stack;
    }

    /**
     * Also strips both repair keys, so dropped or returned armor carries no repair state from this
     * horse.
     */
    private ItemStack clearOwnedHorseArmorMarker(ItemStack stack) {
        if (stack.isEmpty() || !ItemStackNbtCompat.hasTag(stack)) {
            return stack;
        }
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        if (tag == null) {
            return stack;
        }
        tag.remove(OWNED_HORSE_ARMOR_MARKER_NBT);
        tag.remove(EQUIPMENT_REPAIR_TARGET_DAMAGE_NBT);
        tag.remove(EQUIPMENT_REPAIR_STOWED_NBT);
        if (tag.isEmpty()) {
            ItemStackNbtCompat.setTag(stack, new CompoundTag());
        }
        return stack;
    }

    /**
     * Runs on the server once per horse. It picks a random variant and markings, sets both through
     * the private Horse method by reflection, and keeps just the variant if reflection fails. It
     * then rerolls the vanilla base attributes and records that the roll was done.
     */
    public void randomizeIfNeeded() {
        if (this.level().isClientSide || this.hasRandomizedAppearance()) {
            return;
        }
        RandomSource randomSource = this.level().getRandom();
        Variant[] variants = Variant.values();
        // Each enum constant has the same chance, because the index is drawn evenly over all
        // values.
        Variant variant = variants[randomSource.nextInt(variants.length)];
        Markings[] markingsArray = Markings.values();
        Markings markings = markingsArray[randomSource.nextInt(markingsArray.length)];
        this.setVariant(variant);
        try {
            java.lang.reflect.Method setVariantAndMarkingsMethod = Horse.class.getDeclaredMethod("setVariantAndMarkings",
                    Variant.class, Markings.class);
            setVariantAndMarkingsMethod.setAccessible(true);
            setVariantAndMarkingsMethod.invoke(this, variant, markings);
        } catch (Exception e) {
            this.setVariant(variant);
        }
        // Rerolls the horse's base attributes through the vanilla routine; the global multiplier
        // modifiers are left in place.
        this.randomizeAttributes(this.getRandom());
        this.setHasRandomizedAppearance(true);
    }

    /**
     * Has no side check and, unlike randomizeIfNeeded, leaves attributes alone. The seed comes
     * only from the UUID, so the same UUID always gives the same variant and markings.
     */
    private void randomizePreviewAppearanceIfNeeded() {
        if (this.hasRandomizedAppearance()) {
            return;
        }
        // XOR of the two halves folds the 128-bit UUID into the 64-bit seed.
        long seed = this.getUUID().getMostSignificantBits() ^ this.getUUID().getLeastSignificantBits();
        RandomSource randomSource = RandomSource.create(seed);
        Variant[] variants = Variant.values();
        Markings[] markingsArray = Markings.values();
        this.applyVariantAndMarkings(
                variants[randomSource.nextInt(variants.length)],
                markingsArray[randomSource.nextInt(markingsArray.length)]);
        this.setHasRandomizedAppearance(true);
    }

    /**
     * Sets the variant directly first, so the variant is right even if the reflective call for
     * markings fails.
     */
    private void applyVariantAndMarkings(Variant variant, Markings markings) {
        this.setVariant(variant);
        try {
            java.lang.reflect.Method setVariantAndMarkingsMethod = Horse.class.getDeclaredMethod(
                    "setVariantAndMarkings",
                    Variant.class,
                    Markings.class);
            setVariantAndMarkingsMethod.setAccessible(true);
            setVariantAndMarkingsMethod.invoke(this, variant, markings);
        } catch (Exception e) {
            this.setVariant(variant);
        }
    }

    public boolean hasRandomizedAppearance() {
        return this.entityData.get(HAS_RANDOMIZED_APPEARANCE);
    }

    public void setHasRandomizedAppearance(boolean hasRandomized) {
        this.entityData.set(HAS_RANDOMIZED_APPEARANCE, hasRandomized);
    }

    @Override
    public boolean requiresSupply() {
        return this.entityData.get(REQUIRES_SUPPLY);
    }

    @Override
    public void setRequiresSupply(boolean requires) {
        this.entityData.set(REQUIRES_SUPPLY, requires);
    }

    @Override
    public double getDailySupplyConsumption() {
        return 2.0;
    }

    /**
     * Uses its own goal list in place of the inherited one: charge-aware panic first, then
     * breeding, following parents, looking around, optional rearing, and the inherited behaviour
     * goals added last.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new ChargeAwarePanicGoal(this, 1.2));
        this.goalSelector.addGoal(2, new BreedGoal(this, 1.0, AbstractHorse.class));
        this.goalSelector.addGoal(4, new FollowParentGoal(this, 1.0));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Rearing is added only when canPerformRearing allows it at goal registration.
        if (this.canPerformRearing()) {
            this.goalSelector.addGoal(9, new RandomStandGoal(this));
        }
        this.addBehaviourGoals();
    }

    /**
     * A horse whose rider is charging neither starts panicking nor keeps panicking, so a hit
     * during a charge does not make it bolt off the charge line.
     */
    private static final class ChargeAwarePanicGoal extends PanicGoal {
        private final HywHorseEntity horse;

        private ChargeAwarePanicGoal(HywHorseEntity horse, double speed) {
            super(horse, speed);
            this.horse = horse;
        }

        @Override
        public boolean canUse() {
            if (this.horse.isRiderCharging()) {
                return false;
            }
            return super.canUse();
        }

        @Override
        public boolean canContinueToUse() {
            // Checked each tick while the goal runs, so a charge that starts mid-panic ends the
            // panic at once.
            if (this.horse.isRiderCharging()) {
                return false;
            }
            return super.canContinueToUse();
        }
    }

}
