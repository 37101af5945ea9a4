/*
 * Desert raider camel lancer: the mounted lancer on an NPC camel, with a saber as main weapon and
 * a lance for the charge. Equipment levels 1 to 3 map to its scrolls.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Configures a MountedLancerRiderEntity subtype: its stats, the camel it rides, a saber and lance
 * pair and its scroll mapping. createHorseEntity builds the mount as a HywCamelEntity marked as an
 * NPC camel and linked to this rider, while getDefaultMainWeapon and getDefaultChargeWeapon hand
 * back a fresh stack on each call. Equipment replacement is refused, armour replacement allowed
 * and intrinsic armour hidden by default.
 */
public class DesertRaiderCamelLancerEntity extends MountedLancerRiderEntity {
    public DesertRaiderCamelLancerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Matches the golden cavalry in speed, reach and knockback resistance, but with 30 rather than
     * 40 health, 2 rather than 6 armour and 3 rather than 4.5 attack damage.
     */
    public static AttributeSupplier.Builder createDesertRaiderCamelLancerAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(HywAttributes.ATTACK_REACH, 3.0);
    }

    /**
     * Rides an NPC camel instead of a horse.
     */
    @Override
    protected AbstractHorse createHorseEntity() {
        // create only builds the camel, without adding it to the level, and can return null.
        HywCamelEntity camel = HywEntityRegistry.CAMEL.get().create(this.level());
        // On a null result the flags are skipped and null is returned.
        if (camel != null) {
            camel.setNpcCamel(true);
            camel.setRiderEntity(this);
        }
        return camel;
    }

    @Override
    protected ItemStack getDefaultMainWeapon() {
        // A new ItemStack on every call, so no two callers share the same stack.
        return new ItemStack(HywItemRegistry.IRON_SABER.get());
    }

    @Override
    protected ItemStack getDefaultChargeWeapon() {
        return new ItemStack(HywItemRegistry.IRON_LANCE.get());
    }

    @Override
    public Item getScrollType() {
        // Only levels 2 and 3 have their own cases; every other level, 1 included, yields the
        // level-1 scroll.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_DESERT_RAIDER_CAMEL_LANCER_2.get();
            case 3 -> HywItemRegistry.SCROLL_DESERT_RAIDER_CAMEL_LANCER_3.get();
            default -> HywItemRegistry.SCROLL_DESERT_RAIDER_CAMEL_LANCER_1.get();
        };
    }

    @Override
    public int getSkinCounts() {
        return 6;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    protected boolean showIntrinsicArmorByDefault() {
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return true;
    }
}
