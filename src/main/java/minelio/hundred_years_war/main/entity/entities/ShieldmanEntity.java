/*
 * Generic sword-and-shield infantry and the base of the national shieldmen. It uses its shield
 * (UseShield), which puts it in the front rank of formations, and it shrugs off ranged damage.
 * Equipment levels 0 to 4 map to the shieldman scrolls.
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

import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Supplies the shield kit, heavier stats, a ranged damage modifier, melee timing, idle goals and
 * the scroll lookup; UseShield, HeavyUnit and CounterRanged mark it for behaviour defined
 * elsewhere.
 */
public class ShieldmanEntity extends BaseCombatEntity implements UseShield, HeavyUnit, CounterRanged, Mountable {
    /**
     * Registered below as the custom reach attribute; a live instance reads reach from the
     * attribute.
     */
    private static final float ATTACK_REACH = 2.5F;
    private static final float MOVEMENT_SPEED = 0.26F;

    public ShieldmanEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Tougher than the militia in every shown stat: damage 4, armour 4, health 26, knockback
     * resistance 0.3, while speed drops to 0.26.
     */
    public static AttributeSupplier.Builder createShieldmanAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.MAX_HEALTH, 26.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public double getRangedDamageModifier() {
        // A fixed 1.2 for every shieldman; it does not change with level or equipment.
        return 1.2D;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 10;
    }

    @Override
    public int getAttackDamageTickDelay() {
        // Damage lands 5 ticks into the 10-tick swing, the same timing as the militia.
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // nextInt(8) yields 0 to 7, so the cooldown is 14 to 21 ticks, two ticks slower than the
        // militia at each roll.
        return 14 + getRandom().nextInt(8);
    }

    @Override
    protected void setDefaultEquipment() {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // The shield goes in the offhand; the armour is iron and chainmail instead of the
        // militia's leather.
        setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.CHAINMAIL_LEGGINGS));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Idle goals at 5 to 7 are outranked by any goal with a smaller number; 0.75 scales stroll
        // speed.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public Item getScrollType() {
        // The equipment level selects one of five shieldman scrolls, for example level 2 gives
        // SCROLL_SHIELDMAN_2; any other level returns null, which callers must handle.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_SHIELDMAN.get();
            case 1 -> HywItemRegistry.SCROLL_SHIELDMAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_SHIELDMAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_SHIELDMAN_3.get();
            case 4 -> HywItemRegistry.SCROLL_SHIELDMAN_LEATHER.get();
            default -> null;
        };
    }
}
