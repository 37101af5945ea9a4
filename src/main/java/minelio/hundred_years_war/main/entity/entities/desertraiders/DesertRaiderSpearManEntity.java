/*
 * Desert raider spearman: the spearman with desert raider stats. Its attribute factory has the
 * same name as the spearman's and hides it, so the registry reaches this one through this class.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Spearman whose behaviour comes from SpearManEntity. This class sets stats, a pike, scroll, skins
 * and the replacement hooks.
 */
public class DesertRaiderSpearManEntity extends SpearManEntity {
    public DesertRaiderSpearManEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Being static, the method is chosen by the class it is called through, not by the entity's
     * runtime type. Reach 3.5 is longer than the 2.5 of the desert raider sword units.
     */
    public static AttributeSupplier.Builder createSpearManAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 22.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.1)
                .add(HywAttributes.ATTACK_REACH, 3.5);
    }

    @Override
    protected void setDefaultEquipment() {
        // A pike alone, with the offhand cleared explicitly.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.IRON_PIKE.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        // The same scroll at every equipment level.
        return HywItemRegistry.SCROLL_DESERT_RAIDER_SPEAR_MAN.get();
    }

    @Override
    public int getSkinCounts() {
        // Six skin variants.
        return 6;
    }

    /**
     * Weapon replacement off, intrinsic armour hidden by default, armour replacement on.
     */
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
