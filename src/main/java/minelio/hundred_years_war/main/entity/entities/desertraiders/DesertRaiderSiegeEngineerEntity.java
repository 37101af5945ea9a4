/*
 * Desert raider siege engineer: crews siege engines like every engineer, with desert raider stats,
 * its scroll and the desert raider skin pool.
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

import minelio.hundred_years_war.main.entity.entities.SiegeEngineerEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Siege engineer whose engine handling comes from SiegeEngineerEntity. This class sets stats, a
 * scimitar and spyglass loadout, scroll, skins and the replacement hooks.
 */
public class DesertRaiderSiegeEngineerEntity extends SiegeEngineerEntity {
    public DesertRaiderSiegeEngineerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Attack damage 2.0 is the lowest among the desert raider melee units.
     */
    public static AttributeSupplier.Builder createDesertRaiderSiegeEngineerAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 2.5);
    }

    @Override
    protected void setDefaultEquipment() {
        // Scimitar in the main hand, a vanilla spyglass in the offhand.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.IRON_SCIMITAR.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SPYGLASS));
    }

    @Override
    public Item getScrollType() {
        // Always returns the _2 scroll, whatever the equipment level.
        return HywItemRegistry.SCROLL_DESERT_RAIDER_SIEGE_ENGINEER_2.get();
    }

    @Override
    public int getSkinCounts() {
        // Six skin variants.
        return 6;
    }

    /**
     * Weapon replacement off, intrinsic armour hidden by default, armour replacement on. The base
     * class decides what each hook changes.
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
