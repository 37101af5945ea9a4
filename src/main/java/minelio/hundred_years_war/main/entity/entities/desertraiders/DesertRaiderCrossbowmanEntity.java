/*
 * Desert raider crossbowman: the crossbowman with desert raider stats and a crossbow-only loadout.
 * It also rides behind heavy camel cavalry as rear crew.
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.CrossbowmanEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Keeps CrossbowmanEntity behaviour and only changes its configuration: an 80-block follow range
 * and reach with 3.0 ranged damage, a crossbow with an empty offhand, its scroll item and six
 * skins. Equipment replacement is refused while armour replacement is allowed, and intrinsic
 * armour is hidden by default.
 */
public class DesertRaiderCrossbowmanEntity extends CrossbowmanEntity {
    public DesertRaiderCrossbowmanEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Melee ATTACK_DAMAGE stays at 1.0, while ranged damage is set separately at 3.0, twice the
     * 1.5 of the desert raider archers.
     */
    public static AttributeSupplier.Builder createDesertRaiderCrossbowmanAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 80.0)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 3.0);
    }

    @Override
    protected void setDefaultEquipment() {
        // No call to super, so only these two slots are set here: a crossbow and an explicitly
        // empty offhand.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_DESERT_RAIDER_CROSSBOWMAN.get();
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
