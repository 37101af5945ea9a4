/*
 * Generic pike infantry and the base of the national spearmen. A spearman counters cavalry: its
 * hits deal more to mounted units. Out of combat it carries the pike upright, and lowers it once
 * it has a target or swings; renderers ask shouldHoldWeaponVertically for that. Equipment levels
 * 0 to 4 map to the spearman scrolls.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.tags.CounterCavalry;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Uses the same frame as the other light infantry, with pike timing, a chainmail loadout and the
 * CounterCavalry factor added.
 */
public class SpearManEntity extends BaseCombatEntity implements LightUnit, CounterCavalry, Mountable {
    /**
     * A pike reaches a block further than a sword.
     */
    private static final float ATTACK_REACH = 3.5F;
    private static final float MOVEMENT_SPEED = 0.28F;

    public SpearManEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Attack damage 4.0 and health 22 are above the engineer's 2.0 and 20. Knockback resistance
     * 0.1 takes a tenth off incoming knockback. Armor stays 0 because the default chainmail set
     * gives 2+5+4+1 = 12 points in vanilla.
     */
    public static AttributeSupplier.Builder createSpearManAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 22.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.1)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    /**
     * Upright while there is nothing to fight and no swing is running.
     */
    public boolean shouldHoldWeaponVertically() {
        // Any one of a held target, a running attack or the vanilla swing flag lowers the pike,
        // and all three must be clear for it to stand upright. So it drops as soon as a swing
        // starts, even with no target.
        return !getHasTarget() && !isAttacking() && !this.swinging;
    }

    @Override
    public double getCavalryDamageModifier() {
        // Factor read through CounterCavalry for hits on mounted units; values above 1.0 raise
        // that damage.
        return 1.5D;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        // A swing of 12 with damage landing 7 into it, both longer than the engineer's 10 and 5.
        return 12;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 7;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // 16 plus nextInt(8), which is 0 to 7, gives a cooldown of 16 to 23.
        return 16 + getRandom().nextInt(8);
    }

    @Override
    protected void setDefaultEquipment() {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.IRON_PIKE.get()));
        // Setting the offhand empty explicitly means every slot is defined by this method.
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.CHAINMAIL_LEGGINGS));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.CHAINMAIL_BOOTS));
    }

    @Override
    protected void registerGoals() {
        // Same idle goals and priorities as the engineer; super runs first so the inherited goals
        // exist before these are added.
        super.registerGoals();
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public Item getScrollType() {
        // Same level-to-scroll table as the engineer, using the spearman items; levels outside 0
        // to 4 give null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_SPEAR_MAN.get();
            case 1 -> HywItemRegistry.SCROLL_SPEAR_MAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_SPEAR_MAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_SPEAR_MAN_3.get();
            case 4 -> HywItemRegistry.SCROLL_SPEAR_MAN_LEATHER.get();
            default -> null;
        };
    }
}
