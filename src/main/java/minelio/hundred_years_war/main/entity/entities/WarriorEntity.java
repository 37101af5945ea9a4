/*
 * Generic axe warrior without a shield, and the base of the onna bugeisha. Axes bite through
 * armour, so it counters heavy units; in return it wears little and hits slowly. Equipment levels
 * 0 to 4 map to the warrior scrolls.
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

import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * An axe-armed frame that the onna bugeisha builds on; CounterHeavy supplies the damage factor
 * below.
 */
public class WarriorEntity extends BaseCombatEntity implements LightUnit, CounterHeavy, Mountable {
    private static final float ATTACK_REACH = 2.5F;
    private static final float MOVEMENT_SPEED = 0.3F;

    public WarriorEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * The highest damage (6.0) and health (24) of the generic infantry here, and the only one with
     * base armor, at 2.0. With the default leather chest, legs and boots (3+2+1 in vanilla) it has
     * 8 armor and no helmet. Its follow range of 20 is shorter than the others' 24.
     */
    public static AttributeSupplier.Builder createWarriorAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.1)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public double getHeavyDamageModifier() {
        // Factor 1.3, read through CounterHeavy, for hits on heavy units; it is a smaller bonus
        // than the spearman's 1.5 against cavalry.
        return 1.3D;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        // The slowest swing of the three generic units: 14 long, with damage landing 8 into it.
        return 14;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 8;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // 20 plus nextInt(10) gives 20 to 29, the longest rest between swings among these units.
        return 20 + getRandom().nextInt(10);
    }

    @Override
    protected void setDefaultEquipment() {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        // Clearing the head slot explicitly keeps every slot defined here and leaves the warrior
        // bare-headed.
        setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.LEATHER_CHESTPLATE));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.LEATHER_LEGGINGS));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS));
    }

    @Override
    protected void registerGoals() {
        // Same idle goals and priorities as the other generic infantry, added after the inherited
        // ones.
        super.registerGoals();
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public Item getScrollType() {
        // Level 4 gives the leather scroll; levels outside 0 to 4 give null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_WARRIOR.get();
            case 1 -> HywItemRegistry.SCROLL_WARRIOR_1.get();
            case 2 -> HywItemRegistry.SCROLL_WARRIOR_2.get();
            case 3 -> HywItemRegistry.SCROLL_WARRIOR_3.get();
            case 4 -> HywItemRegistry.SCROLL_WARRIOR_LEATHER.get();
            default -> null;
        };
    }
}
