/*
 * Desert raider shieldman: a scimitar and a round desert shield, front-rank like every shieldman.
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

import minelio.hundred_years_war.main.entity.entities.ShieldmanEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Shieldman whose behaviour comes from ShieldmanEntity. This class sets only stats, loadout,
 * scroll, skins and the replacement hooks.
 */
public class DesertRaiderShieldmanEntity extends ShieldmanEntity {
    public DesertRaiderShieldmanEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Armour 3 and knockback resistance 0.3, the sturdiest of the desert raider foot units. Speed
     * 0.26 is slower than their 0.28.
     */
    public static AttributeSupplier.Builder createDesertRaiderShieldmanAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.ARMOR, 3.0)
                .add(Attributes.MAX_HEALTH, 26.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3)
                .add(HywAttributes.ATTACK_REACH, 2.5);
    }

    @Override
    protected void setDefaultEquipment() {
        // Scimitar in the main hand and the round shield in the offhand. The shield sits in
        // OFFHAND, the slot the shield is expected in.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.IRON_SCIMITAR.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(HywItemRegistry.DESERT_ROUND_SHIELD.get()));
    }

    @Override
    public Item getScrollType() {
        // The same scroll at every equipment level.
        return HywItemRegistry.SCROLL_DESERT_RAIDER_SHIELDMAN.get();
    }

    @Override
    public int getSkinCounts() {
        // Six skin variants.
        return 6;
    }

    /**
     * Returns false for weapon replacement; the next two hooks hide intrinsic armour by default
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
