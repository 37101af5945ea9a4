/*
 * Armoured bandit soldier: a tougher militia swordsman in the armoured bandit skins, with its own
 * scroll.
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

import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Same parent and the same loadout as BanditSoldierEntity, but it also implements HeavyUnit; the
 * other differences are its values, scroll and class.
 */
public class BanditSoldierEliteEntity extends MilitiaEntity implements HeavyUnit {
    public BanditSoldierEliteEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Compared with the plain bandit soldier: 30 health against 20, damage 5 against 3, armour 4
     * against 0, knockback resistance 0.2 against 0 and follow range 24 against 20; speed 0.28 and
     * reach 2.5 are the same.
     */
    public static AttributeSupplier.Builder createEliteBanditSoldierAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(HywAttributes.ATTACK_REACH, 2.5);
    }

    @Override
    protected void setDefaultEquipment() {
        // The loadout is the same as the plain bandit soldier's, an iron sword with an empty off
        // hand, so the two classes differ in values, not in items.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_ELITE_BANDIT_SOLDIER_1.get();
    }

    @Override
    public int getSkinCounts() {
        // Returns 4, the same count as the plain bandit soldier.
        return 4;
    }

    /**
     * Same fixed hook answers as the other bandit classes: equipment replacement off, intrinsic
     * armour hidden, armour replacement on.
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
