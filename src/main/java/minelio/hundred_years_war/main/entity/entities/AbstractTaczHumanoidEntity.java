/*
 * Abstract base for gun-carrying humanoid units, built on BaseTaczCombatEntity and tagged as
 * light, ranged and mountable. A static builder supplies the unit's base attributes. Default
 * equipment comes from three hooks: a subclass must name the gun id, and it may override the ammo
 * count and the barrel flag. All other equipment slots are cleared. A fixed, loaded 17-round gun
 * stack serves as the fallback main-hand item.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.utils.TaczIntegration;

public abstract class AbstractTaczHumanoidEntity extends BaseTaczCombatEntity
        implements LightUnit, RangedUnit, Mountable {
    private static final float MOVEMENT_SPEED = 0.27f;
    /**
     * This is the base value for ATTACK_REACH, and it equals the 100.0 FOLLOW_RANGE set in the
     * builder below.
     */
    private static final float DEFAULT_ATTACK_REACH = 100.0f;

    /**
     * Creates a TACZ gun-wielding humanoid.
     *
     * @param entityType concrete entity type
     * @param world      spawning world
     */
    protected AbstractTaczHumanoidEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /** @return base mob attributes plus reach and ranged damage stats. */
    public static AttributeSupplier.Builder createTaczHumanoidAttributes() {
        // The builder starts from the vanilla mob attribute set and adds each entry in turn. The
        // builder is returned unbuilt, so callers can append more attributes before building it.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, DEFAULT_ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 1.0);
    }

    /** Intrinsic armor is hidden by default for these units. */
    @Override
    protected boolean showIntrinsicArmorByDefault() {
        // Returning false keeps intrinsic armor hidden unless something else enables it.
        return false;
    }

    /** Puts the default gun in the main hand and leaves all other equipment slots empty. */
    @Override
    protected void setDefaultEquipment() {
        // The three hooks are read on every call, so a subclass that overrides the ammo count or
        // the barrel flag changes the created stack.
        this.setItemSlot(EquipmentSlot.MAINHAND, TaczIntegration.createGunItemStack(
                this.getDefaultGunId(),
                this.getDefaultAmmoCount(),
                this.isDefaultGunAmmoInBarrel()
        ));
        // Setting EMPTY on each remaining slot replaces anything already there, so after this
        // method the unit holds only the main-hand gun.
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    /** @return a loaded Glock 17 used as the fallback main-hand gun. */
    @Override
    protected ItemStack createFallbackTaczMainhand() {
        // The gun id, 17 rounds and loaded barrel are fixed here and ignore getDefaultGunId and
        // the ammo hooks, so the fallback is the same for every subclass.
        return TaczIntegration.createGunItemStack("tacz:glock_17", 17, true);
    }

    /** @return default TACZ gun id for the concrete unit. */
    protected abstract String getDefaultGunId();

    /** @return ammo count the default gun is created with. */
    protected int getDefaultAmmoCount() {
        // This matches the fallback's 17 rounds; subclasses override it to change how much ammo
        // the default gun starts with.
        return 17;
    }

    /** @return {@code true} when the default gun is created with a round in the barrel. */
    protected boolean isDefaultGunAmmoInBarrel() {
        return true;
    }
}
