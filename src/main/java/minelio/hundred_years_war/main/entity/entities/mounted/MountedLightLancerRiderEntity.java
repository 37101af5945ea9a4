/*
 * Tunes the mounted lancer into a faster, lighter variant that deals bonus damage to ranged and
 * siege units. It overrides the parent's speed, charge timing, reach, knockback and equipment
 * hooks, so the inherited charge logic runs with these values. Default gear pairs a main weapon
 * with an iron pike as the charge weapon, and levelling up replaces the parent's stat gains
 * instead of adding to them.
 */
package minelio.hundred_years_war.main.entity.entities.mounted;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

/**
 * Mounted Light Lancer Rider Entity
 */
public class MountedLightLancerRiderEntity extends MountedLancerRiderEntity implements CavalryUnit, LightUnit, CounterRanged, CounterSiege {

    // Attributes
    private static final float ATTACK_REACH = 3.0F;
    /**
     * Slightly longer reach during a charge than the normal 3.0 attack reach.
     */
    private static final float LIGHT_LANCER_CHARGE_ATTACK_REACH = 3.5F;
    private static final float MOVEMENT_SPEED = 0.35F;
    /**
     * 180 ticks between charges, which is 9 seconds at the standard 20 ticks per second.
     */
    private static final int LIGHT_LANCER_CHARGE_COOLDOWN_TICKS = 180;
    private static final float LIGHT_LANCER_CHARGE_SPEED_MULTIPLIER = 0.18F;

    public MountedLightLancerRiderEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createMountedLightLancerRiderAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 30.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    // CavalryUnit implementation
    @Override
    public double getHorseSpeed() {
        // Mounted speed and horse speed both match MOVEMENT_SPEED at 0.35; on foot it drops to
        // 0.26.
        return 0.35;
    }

    @Override
    protected double getMountedMovementSpeed() {
        return MOVEMENT_SPEED;
    }

    @Override
    protected double getDismountedMovementSpeed() {
        return 0.26;
    }

    // CounterRanged implementation - bonus against ranged units
    @Override
    public double getRangedDamageModifier() {
        return 1.5; // 50% more effective against ranged units
    }

    // CounterSiege implementation - bonus against siege units
    @Override
    public double getSiegeDamageModifier() {
        return 1.2; // 20% more effective against siege units
    }

    @Override
    protected float getMinChargeDistanceSquared() {
        // Squared distance: the target must be at least 5 blocks away for a charge to start.
        return 25.0F;
    }

    @Override
    protected float getMaxChargeDistanceSquared() {
        return super.getMaxChargeDistanceSquared();
    }

    @Override
    protected int getChargeCooldownTicks() {
        return LIGHT_LANCER_CHARGE_COOLDOWN_TICKS;
    }

    @Override
    protected int getMaxChargeDurationTicks() {
        // A charge lasts at most 160 ticks, which is 8 seconds at 20 ticks per second.
        return 160;
    }

    @Override
    protected float getChargeSpeedMultiplier() {
        return LIGHT_LANCER_CHARGE_SPEED_MULTIPLIER;
    }

    @Override
    protected float getChargeKnockbackStrength() {
        // Knockback is a quarter of the parent's value; for example, a parent strength of 2.0
        // becomes 0.5.
        return super.getChargeKnockbackStrength() * 0.25F;
    }

    @Override
    protected void playChargeImpactSound() {
        playCombatLightChargeImpactSound();
    }

    @Override
    protected int getReadyStanceDelay() {
        return 40;
    }

    @Override
    public float getChargeAttackReach() {
        return LIGHT_LANCER_CHARGE_ATTACK_REACH;
    }

    @Override
    protected void setDefaultEquipment() {
        // Starts holding the main weapon, with the pike stored as the charge weapon for the
        // parent's charge logic to swap in.
        setMainWeapon(getDefaultMainWeapon());
        setChargeWeapon(getDefaultChargeWeapon());
        setUsingChargeWeapon(false);

        // Shield in the off hand and a full set of iron armour.
        setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));

        setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
    }

    @Override
    protected ItemStack getDefaultChargeWeapon() {
        return new ItemStack(HywItemRegistry.IRON_PIKE.get());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
    }

    @Override
    public Item getScrollType() {
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER.get();
            case 1 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_1.get();
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_2.get();
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_3.get();
            default -> null;
        };
    }


    @Override
    protected void increaseStatsOnLevelUp() {
        // Does not call super, so only these gains apply per level: +2 max health with an
        // immediate 2-point heal, and +0.25 attack damage. For example, 30 health becomes 32 after
        // one level.
        AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            double currentMaxHealth = maxHealth.getBaseValue();
            maxHealth.setBaseValue(currentMaxHealth + 2.0);
            this.heal(2.0F);
        }

        AttributeInstance attackDamage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            double currentDamage = attackDamage.getBaseValue();
            attackDamage.setBaseValue(currentDamage + 0.25);
        }
    }

    @Override
    protected boolean isChargeWeaponItem(ItemStack stack) {
        // Both pikes and lances count as charge weapons.
        return WeaponTypeHelper.isPikeLikeWeapon(stack) || WeaponTypeHelper.isLanceLikeWeapon(stack);
    }
}
