/*
 * Desert raider foot soldier: a militia swordsman with a saber, desert raider stats, its scroll
 * and the desert raider skin pool.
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

import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Militia swordsman whose behaviour comes from MilitiaEntity. This class sets stats, a saber,
 * scroll, skins and the replacement hooks.
 */
public class DesertRaiderSoldierEntity extends MilitiaEntity {
    public DesertRaiderSoldierEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Plain infantry values: 20 health, no armour, 3.5 attack damage and 2.5 reach.
     */
    public static AttributeSupplier.Builder createDesertRaiderSoldierAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 3.5)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 2.5);
    }

    @Override
    protected void setDefaultEquipment() {
        // Saber alone; the offhand is cleared explicitly.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.IRON_SABER.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        // The same scroll at every equipment level.
        return HywItemRegistry.SCROLL_DESERT_RAIDER_SOLDIER.get();
    }

    @Override
    public int getSkinCounts() {
        // Six skin variants.
        return 6;
    }

    /**
     * Returns false for weapon replacement; the two hooks below hide intrinsic armour by default
     * and allow armour replacement.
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
