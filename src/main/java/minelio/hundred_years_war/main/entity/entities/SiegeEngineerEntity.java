/*
 * Generic siege engineer and the base of the national engineers. Engineers crew engineer-operated
 * siege engines (SiegeEngineer), looking through the spyglass in the off hand while seated; on foot
 * they fight as light sword infantry. Equipment levels 0 to 4 map to the siege engineer scrolls.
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

import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Only stats, loadout, idle goals, attack timing and the scroll lookup are set here; everything
 * else is inherited from BaseCombatEntity.
 */
public class SiegeEngineerEntity extends BaseCombatEntity implements SiegeEngineer, LightUnit, Mountable {
    private static final float ATTACK_REACH = 2.5F;
    private static final float MOVEMENT_SPEED = 0.28F;

    public SiegeEngineerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Starts from the vanilla mob defaults and overrides them. ARMOR is 0 because protection comes
     * from the worn leather set, 1+3+2+1 = 7 armor points in vanilla. ATTACK_REACH is the mod's
     * own attribute, set to 2.5.
     */
    public static AttributeSupplier.Builder createSiegeEngineerAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        // The damage delay of 5 below falls halfway through this swing length of 10.
        return 10;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // nextInt(8) yields 0 to 7, so the cooldown ranges from 14 to 21.
        return 14 + getRandom().nextInt(8);
    }

    /**
     * Subclasses call this first and then replace single slots.
     */
    @Override
    protected void setDefaultEquipment() {
        // New stacks are made on every call, so no two entities share an ItemStack. The spyglass
        // goes in the offhand, which keeps the main hand free for the sword when fighting on foot.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SPYGLASS));
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.LEATHER_CHESTPLATE));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.LEATHER_LEGGINGS));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS));
    }

    @Override
    protected void registerGoals() {
        // super runs first so the inherited goals are in place before these idle goals. In
        // Minecraft's GoalSelector a lower number wins, so strolling (5) beats looking at players
        // (6), which beats random looking (7), and all three yield to any lower-numbered goals the
        // base class adds.
        super.registerGoals();
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public Item getScrollType() {
        // Levels 0 to 3 pick the plain and numbered scrolls and level 4 the leather one. Any other
        // level, such as 5 or -1, returns null, so callers must cope with no scroll.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_SIEGE_ENGINEER.get();
            case 1 -> HywItemRegistry.SCROLL_SIEGE_ENGINEER_1.get();
            case 2 -> HywItemRegistry.SCROLL_SIEGE_ENGINEER_2.get();
            case 3 -> HywItemRegistry.SCROLL_SIEGE_ENGINEER_3.get();
            case 4 -> HywItemRegistry.SCROLL_SIEGE_ENGINEER_LEATHER.get();
            default -> null;
        };
    }
}
