/*
 * Camel mount of the mod, the desert counterpart of HywHorseEntity. It carries an owner, an
 * equipment tier (0 to 3) that decides its camel armour, a home position and a supply flag, so it
 * can be summoned from and recalled into a camel scroll. Desert raider riders spawn it as an NPC
 * camel: it then takes only soldier riders, passes clicks on to its rider and, in single-rider
 * mode, keeps its rear seat empty. While a soldier rides it, the camel mixin steers it along the
 * rider's path.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.item.CamelArmorItem;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class HywCamelEntity extends Camel implements BaseCombatSupport {
    /**
     * Owner, NPC flag and supply flag are synced entity data that the client can read. The
     * equipment tier, home position, rider cache and single-rider mode are plain fields, and only
     * the tier, home and mode are written to NBT.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.defineId(HywCamelEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Boolean> IS_NPC_CAMEL =
            SynchedEntityData.defineId(HywCamelEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> REQUIRES_SUPPLY =
            SynchedEntityData.defineId(HywCamelEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Only ever set through setEquipmentLevel, which passes the value through normalizeTier.
     * setEquipment and getScrollType handle values 0 to 3 and treat any other value as having no
     * armour or scroll.
     */
    private int equipmentLevel;
    private BlockPos homePosition;
    /**
     * The soldier that setRiderEntity registered. tick drops it on the server once that soldier
     * dies or leaves this camel, and getDesiredDistance reads it.
     */
    private BaseCombatEntity riderEntity;
    /**
     * True while only the rider may sit on it, so no crew is seated behind.
     */
    private boolean singleRiderMode = true;
    /**
     * True only for the length of hurtForMountedDamageSync, so playHurtSound stays silent for the
     * passed-on hit.
     */
    private boolean suppressHitSounds;

    public HywCamelEntity(EntityType<? extends Camel> entityType, Level level) {
        super(entityType, level);
        // Marked persistent so it does not despawn, and tamed from creation so it can be saddled
        // and ridden without taming.
        this.setPersistenceRequired();
        this.setTamed(true);
    }

    public static AttributeSupplier.Builder createCamelAttributes() {
        return Camel.createAttributes();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(IS_NPC_CAMEL, false);
        builder.define(REQUIRES_SUPPLY, false);
    }

    /**
     * Zero-damage hit that mounted riders pass on to their mount, with this camel's hit sound
     * muted; other mounts take a plain hurt.
     */
    public static boolean hurtForMountedDamageSync(AbstractHorse mount, DamageSource source) {
        // A missing or dead mount takes nothing and reports false.
        if (mount == null || !mount.isAlive()) {
            return false;
        }
        if (mount instanceof HywCamelEntity camel) {
            // The earlier value is restored in finally, so a nested call or a thrown exception
            // cannot leave the camel muted.
            boolean previous = camel.suppressHitSounds;
            camel.suppressHitSounds = true;
            try {
                // The damage is zero, but the hurt path still runs, so the camel still reacts to
                // the hit source.
                return camel.hurt(source, 0.0F);
            } finally {
                camel.suppressHitSounds = previous;
            }
        }
        return mount.hurt(source, 0.0F);
    }

    @Override
    protected void playHurtSound(DamageSource source) {
        if (!suppressHitSounds) {
            super.playHurtSound(source);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            return;
        }
        if (riderEntity != null) {
            // The cache is dropped when the rider dies or no longer sits on this camel. Otherwise
            // the camel's supply flag is copied from the rider whenever the two differ, so both
            // are supplied or unsupplied together.
            if (!riderEntity.isAlive() || riderEntity.getVehicle() != this) {
                riderEntity = null;
            } else if (riderEntity.requiresSupply() != requiresSupply()) {
                setRequiresSupply(riderEntity.requiresSupply());
            }
        }
        // While the flag is set, a supply link is attempted on every server tick.
        if (requiresSupply() && this.level() instanceof ServerLevel serverLevel) {
            SupplyManager.tryEstablishSupply(this, serverLevel);
        }
    }

    @Override
    public void die(DamageSource damageSource) {
        if (!this.level().isClientSide) {
            // The supply relation is cleared on death on the server side only.
            SupplyManager.removeSupplyRelation(this.getUUID());
        }
        super.die(damageSource);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only KILLED and DISCARDED clear the relation, so recalling into a scroll (discard)
        // clears it, while other removal reasons such as unloading keep it.
        if (!this.level().isClientSide
                && (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED)) {
            SupplyManager.removeSupplyRelation(this.getUUID());
        }
        super.remove(reason);
    }

    public void setRiderEntity(BaseCombatEntity rider) {
        this.riderEntity = rider;
        // A null rider only clears the cache, and the supply flag keeps its last value.
        if (rider != null && !this.level().isClientSide) {
            setRequiresSupply(rider.requiresSupply());
        }
    }

    public boolean isNpcCamel() {
        return this.entityData.get(IS_NPC_CAMEL);
    }

    public void setNpcCamel(boolean npcCamel) {
        this.entityData.set(IS_NPC_CAMEL, npcCamel);
    }

    public boolean isSingleRiderMode() {
        return singleRiderMode;
    }

    public void setSingleRiderMode(boolean singleRiderMode) {
        this.singleRiderMode = singleRiderMode;
    }

    /**
     * NPC camels carry soldiers only, and in single-rider mode just one.
     */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // For example, an NPC camel in single-rider mode with one soldier seated refuses a second
        // soldier. With the mode off, the vanilla camel seat limit decides, and non-soldiers are
        // refused either way.
        if (isNpcCamel()) {
            if (!(passenger instanceof BaseCombatEntity)) {
                return false;
            }
            if (singleRiderMode && !this.getPassengers().isEmpty()) {
                return false;
            }
        }
        return super.canAddPassenger(passenger);
    }

    /**
     * On the server an NPC camel hands the click to its rider. A sneaking click on a player's
     * camel recalls it into its scroll, and a click with camel armour fits that armour.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!this.level().isClientSide) {
            if (isNpcCamel()) {
                // Returns PASS when no soldier sits in the first seat.
                return this.getFirstPassenger() instanceof BaseCombatEntity rider
                        ? rider.mobInteract(player, hand) : InteractionResult.PASS;
            }
            if (player.isShiftKeyDown()) {
                if (canConvertToScroll(player)) {
                    convertToScroll(player);
                }
                // The sneak click returns SUCCESS even when recall is refused, so it is consumed
                // rather than reaching the vanilla handling.
                return InteractionResult.SUCCESS;
            }
            ItemStack held = player.getItemInHand(hand);
            // Fitting armour needs control over this camel; without it the click falls through to
            // the vanilla handling. split(1) takes one item from the held stack, and any old
            // armour goes to the inventory or is dropped at the player when the inventory is full.
            if (held.getItem() instanceof CamelArmorItem && ServerRelationHelper.hasControlOver(player, this)) {
                ItemStack previous = this.getItemBySlot(EquipmentSlot.BODY);
                this.setItemSlot(EquipmentSlot.BODY, held.split(1));
                if (!previous.isEmpty() && !player.getInventory().add(previous)) {
                    player.drop(previous, false);
                }
                this.playSound(SoundEvents.HORSE_ARMOR, 1.0F, 1.0F);
                return InteractionResult.SUCCESS;
            }
        }
        // Client-side clicks always end up here.
        return super.mobInteract(player, hand);
    }

    private void convertToScroll(Player player) {
        // Reached only after canConvertToScroll, which for a player's camel has confirmed that the
        // tier has a scroll. The full save data, including owner, tier and home, is written into
        // the new scroll stack.
        ItemStack stack = new ItemStack(getScrollType());
        CompoundTag entityData = new CompoundTag();
        this.saveWithoutId(entityData);
        ((BaseScrollItem) stack.getItem()).saveEntityDataToItem(stack, entityData);
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        if (this.level() instanceof ServerLevel serverLevel) {
            // Puts out a burst of 40 cloud particles half a block above the camel's feet.
            serverLevel.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.5, getZ(), 40, 0.5, 0.5, 0.5, 0.0);
        }
        // discard removes the entity with reason DISCARDED, which makes remove clear the supply
        // relation.
        this.discard();
    }

    /**
     * An NPC camel follows its rider's rules; a player's camel needs a scroll for its tier and
     * either creative control or the recall setting plus control over it.
     */
    public boolean canConvertToScroll(Player player) {
        if (player == null) {
            return false;
        }
        if (isNpcCamel()) {
            // An NPC camel with no soldier seated always answers false.
            return this.getFirstPassenger() instanceof BaseCombatEntity rider && rider.canConvertToScroll(player);
        }
        if (getScrollType() == null) {
            return false;
        }
        // A creative player skips the recall setting and the control check, and only the creative
        // control setting applies.
        if (player.isCreative()) {
            return CreativeModeSettings.canControlAllUnits(player);
        }
        return ServerModConfig.INSTANCE.isAllowSoldierRecall() && ServerRelationHelper.hasControlOver(player, this);
    }

    /**
     * Read from the held item only, so it works on the client as well.
     */
    public EquipmentInteractionHintAction getEquipmentInteractionHintAction(Player player) {
        if (player == null || isNpcCamel()) {
            return EquipmentInteractionHintAction.NONE;
        }
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        // Only the main hand is read, and only camel armour produces a hint.
        if (!(held.getItem() instanceof CamelArmorItem)) {
            return EquipmentInteractionHintAction.NONE;
        }
        // Shows GIVE when the body slot is empty and REPLACE when mobInteract would swap out
        // armour already worn.
        return this.getItemBySlot(EquipmentSlot.BODY).isEmpty()
                ? EquipmentInteractionHintAction.GIVE : EquipmentInteractionHintAction.REPLACE;
    }

    /**
     * Tier 0 wears no armour, tiers 1 to 3 leather, iron and gold camel armour; every tier is
     * saddled.
     */
    @Override
    public void setEquipment(int level) {
        // The tier is normalised first, and the switch reads the stored value, so the armour
        // always matches getEquipmentLevel and getScrollType.
        setEquipmentLevel(level);
        Item armor = switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.LEATHER_CAMEL_ARMOR.get();
            case 2 -> HywItemRegistry.IRON_CAMEL_ARMOR.get();
            case 3 -> HywItemRegistry.GOLDEN_CAMEL_ARMOR.get();
            default -> null;
        };
        // Armour already worn is overwritten and not handed back to anyone.
        this.setItemSlot(EquipmentSlot.BODY, armor == null ? ItemStack.EMPTY : new ItemStack(armor));
        // A saddle is added only when one is missing, so calling this again does not equip twice.
        if (!this.isSaddled()) {
            this.equipSaddle(new ItemStack(Items.SADDLE), SoundSource.NEUTRAL);
        }
    }

    @Override
    public int getEquipmentLevel() {
        return equipmentLevel;
    }

    @Override
    public void setEquipmentLevel(int tier) {
        this.equipmentLevel = normalizeTier(tier);
    }

    @Override
    public void setOwnerUUID(UUID ownerUUID) {
        this.entityData.set(OWNER_UUID, Optional.ofNullable(ownerUUID));
    }

    /**
     * A soldier riding it decides the owner.
     */
    @Override
    public UUID getOwnerUUID() {
        // While a soldier controls the camel, the soldier's owner wins. Otherwise the stored owner
        // is returned, or null when none was set.
        if (this.getControllingPassenger() instanceof BaseCombatEntity rider) {
            return rider.getOwnerUUID();
        }
        return this.entityData.get(OWNER_UUID).orElse(null);
    }

    @Override
    public void setHomePosition(BlockPos homePosition) {
        this.homePosition = homePosition;
    }

    @Override
    public BlockPos getHomePosition() {
        return homePosition;
    }

    @Override
    public Item getScrollType() {
        // A tier outside 0 to 3 maps to null, which canConvertToScroll then refuses.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_CAMEL.get();
            case 1 -> HywItemRegistry.SCROLL_CAMEL_1.get();
            case 2 -> HywItemRegistry.SCROLL_CAMEL_2.get();
            case 3 -> HywItemRegistry.SCROLL_CAMEL_3.get();
            default -> null;
        };
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public boolean requiresSupply() {
        return this.entityData.get(REQUIRES_SUPPLY);
    }

    @Override
    public void setRequiresSupply(boolean requiresSupply) {
        this.entityData.set(REQUIRES_SUPPLY, requiresSupply);
    }

    @Override
    public double getDailySupplyConsumption() {
        // A fixed 2.0 per day, whatever the tier or rider.
        return 2.0;
    }

    @Override
    public double getDesiredDistance() {
        // Follows the cached rider's distance while one is present, and uses 2.0 otherwise.
        return riderEntity != null ? riderEntity.getDesiredDistance() : 2.0;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Reads the stored owner directly rather than getOwnerUUID, so a riding soldier's owner is
        // never saved as the camel's owner.
        UUID owner = this.entityData.get(OWNER_UUID).orElse(null);
        if (owner != null) {
            compound.putUUID("OwnerUUID", owner);
        }
        compound.putBoolean("IsNpcCamel", isNpcCamel());
        compound.putBoolean("SingleRiderMode", singleRiderMode);
        compound.putInt("EquipmentLevel", equipmentLevel);
        compound.putBoolean("RequiresSupply", requiresSupply());
        if (homePosition != null) {
            // The home position is packed into one long by asLong, and readAdditionalSaveData
            // unpacks it with BlockPos.of.
            compound.putLong("HomePosition", homePosition.asLong());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        setOwnerUUID(compound.hasUUID("OwnerUUID") ? compound.getUUID("OwnerUUID") : null);
        setNpcCamel(compound.getBoolean("IsNpcCamel"));
        // A missing key loads as true, which matches the field's initial value. For example, data
        // saved without SingleRiderMode reads back in single-rider mode.
        singleRiderMode = !compound.contains("SingleRiderMode") || compound.getBoolean("SingleRiderMode");
        // The stored tier passes through normalizeTier again, just as with any other set.
        setEquipmentLevel(compound.getInt("EquipmentLevel"));
        setRequiresSupply(compound.getBoolean("RequiresSupply"));
        // A missing key leaves no home at all rather than a default position.
        homePosition = compound.contains("HomePosition") ? BlockPos.of(compound.getLong("HomePosition")) : null;
    }
}
