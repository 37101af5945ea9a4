/*
 * Bandit mage of the Iron's Spellbooks compat set: the iron mage in bandit robes.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.IronMageEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Overrides no equipment method, so its loadout and attack behaviour come from the parent
 * unchanged; only stats, scroll, skin count and the three equipment hooks differ.
 */
public class BanditMageEntity extends IronMageEntity {
    public BanditMageEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * A reach of 24 sits inside a follow range of 32, so it can track a target 8 blocks beyond its
     * listed attack reach; ranged damage 5 is the highest in this group (handgonne 3, archers
     * 1.5).
     */
    public static AttributeSupplier.Builder createBanditMageAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 24.0)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 5.0);
    }

    @Override
    public int getSkinCounts() {
        // Returns 2, where the other bandit soldier classes here return 4.
        return 2;
    }

    /**
     * Same fixed answers as the other bandit classes: equipment replacement off, intrinsic armour
     * hidden, armour replacement on.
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

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_MAGE.get();
    }
}
