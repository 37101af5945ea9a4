/*
 * Desert raider camel archer: the mounted archer rider on an NPC camel. Equipment levels 1 to 3
 * map to its scrolls.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedArcherRiderEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Sets the stats, bow loadout, mount and scroll mapping for a MountedArcherRiderEntity subtype.
 * createHorseEntity supplies the mount as a HywCamelEntity flagged as an NPC camel and tied back
 * to this rider, and getScrollType picks one of three scroll items from getEquipmentLevel.
 * Equipment replacement is refused, armour replacement allowed and intrinsic armour hidden by
 * default.
 */
public class DesertRaiderCamelArcherEntity extends MountedArcherRiderEntity {
    public DesertRaiderCamelArcherEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Follow range and ATTACK_REACH match at 80 blocks; ranged damage is set separately at 1.5,
     * apart from the 1.0 melee damage.
     */
    public static AttributeSupplier.Builder createDesertRaiderCamelArcherAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 80.0)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 1.5);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        // Clearing the offhand leaves the bow as the only item carried.
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    /**
     * Rides an NPC camel instead of a horse.
     */
    @Override
    protected AbstractHorse createHorseEntity() {
        // EntityType.create builds the camel without adding it to the level and may return null.
        HywCamelEntity camel = HywEntityRegistry.CAMEL.get().create(this.level());
        // If creation fails, no flags are set and the null is returned as it is.
        if (camel != null) {
            camel.setNpcCamel(true);
            camel.setRiderEntity(this);
        }
        return camel;
    }

    @Override
    public Item getScrollType() {
        // Levels 2 and 3 have their own scrolls; level 1 and every other value fall to the
        // default, so 0 or 4 both give SCROLL_DESERT_RAIDER_CAMEL_ARCHER_1.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_DESERT_RAIDER_CAMEL_ARCHER_2.get();
            case 3 -> HywItemRegistry.SCROLL_DESERT_RAIDER_CAMEL_ARCHER_3.get();
            default -> HywItemRegistry.SCROLL_DESERT_RAIDER_CAMEL_ARCHER_1.get();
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
