/*
 * Bandit variant of the archer: the archer's shooting with bandit stats, a bow-only loadout, its
 * scroll and the bandit skin pool.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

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

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Keeps ArcherEntity's behaviour and swaps its stats, loadout, scroll, skins and equipment rules.
 */
public class BanditArcherEntity extends ArcherEntity {
    public BanditArcherEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Built from the vanilla mob defaults, not from the archer's attribute set. Melee damage is
     * 1.0 but ranged damage is 1.5, and follow range and reach are both 80.
     */
    public static AttributeSupplier.Builder createBanditArcherAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 80.0)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 1.5);
    }

    @Override
    protected void setDefaultEquipment() {
        // Does not call super, so only the two hands are set and the armor slots keep whatever
        // they already hold.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        // A single scroll, whatever the equipment level.
        return HywItemRegistry.SCROLL_BANDIT_ARCHER.get();
    }

    @Override
    public int getSkinCounts() {
        // Four skins from the bandit pool.
        return 4;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        // Held items cannot be replaced, while armor can (see allowArmorReplacement below).
        return false;
    }

    @Override
    protected boolean showIntrinsicArmorByDefault() {
        // No intrinsic armor is shown by default, which fits a loadout that sets no armor slots.
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return true;
    }
}
