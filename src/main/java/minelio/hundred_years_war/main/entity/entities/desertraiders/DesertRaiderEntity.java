/*
 * Desert raider skirmisher: a dual-form archer that shoots with its bow and draws a scimitar when
 * enemies close in. Equipment levels 1 to 3 map to its scrolls; it uses the desert raider skin
 * pool.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Configures a DualFormArcherEntity subtype with raider stats, a scimitar as the melee weapon,
 * three scroll tiers and six skins, while form switching stays in DualFormArcherEntity. Equipment
 * replacement is refused, armour replacement allowed and intrinsic armour hidden by default.
 */
public class DesertRaiderEntity extends DualFormArcherEntity {
    public DesertRaiderEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Follow range and ATTACK_REACH are both 80 and ranged damage is 1.5, while the 3.5 melee
     * ATTACK_DAMAGE is well above the 1.0 of the crossbowman and handgonne man.
     */
    public static AttributeSupplier.Builder createDesertRaiderAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 3.5)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 22.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 80.0)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 1.5);
    }

    @Override
    protected void setDefaultEquipment() {
        // The base equipment is applied first and the melee weapon is set after it, so the
        // scimitar cannot be overwritten by the base call.
        super.setDefaultEquipment();
        setMeleeWeapon(new ItemStack(HywItemRegistry.IRON_SCIMITAR.get()));
    }

    @Override
    public Item getScrollType() {
        // Levels 2 and 3 map to their own scrolls, and all other levels, 1 included, map to
        // SCROLL_DESERT_RAIDER_1.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_DESERT_RAIDER_2.get();
            case 3 -> HywItemRegistry.SCROLL_DESERT_RAIDER_3.get();
            default -> HywItemRegistry.SCROLL_DESERT_RAIDER_1.get();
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
