/*
 * Defines the shared base for East Asian heavy foot soldiers, which fights as a combat unit and
 * can also ride. A static builder supplies starting attributes, and the class fixes attack
 * animation timing, a randomised cooldown and a full iron kit in the main hand and armour slots.
 * It adds wandering and looking goals before the inherited goals. Each level-up raises base max
 * health and base attack damage in place, so gains build on earlier ones.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;

public abstract class EastAsianHeavyInfantryEntity extends BaseCombatEntity
        implements HorseRider, HeavyUnit, Mountable {

    /**
     * Reach value passed to the mod's own attack reach attribute in the builder below.
     */
    private static final float ATTACK_REACH = 2.5F;
    private static final float MOVEMENT_SPEED = 0.3F;

    public EastAsianHeavyInfantryEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Starts from the vanilla mob attributes and overrides them, so every subclass that reuses
     * this builder begins at 20 health, 2 damage and no armour or knockback resistance before
     * equipment or levels apply.
     */
    public static AttributeSupplier.Builder createHeavyInfantryAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 2.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public double getHorseSpeed() {
        return 0.34;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 12;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // nextInt(8) returns 0 to 7, so the cooldown is 3 to 10 inclusive, which spreads out
        // attack timing between units.
        return 3 + this.getRandom().nextInt(8);
    }

    @Override
    protected void setDefaultEquipment() {
        // Fills all five slots with fresh stacks, replacing whatever those slots held before.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // The three goals above take priorities 5 to 7, and the goals from the parent class are
        // registered after them.
        super.registerGoals();
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            // Raises only the base value, so modifiers from gear stay on top, and the heal keeps
            // the unit from being left short: at full 20/20 one level-up gives 21/21.
            maxHealth.setBaseValue(maxHealth.getBaseValue() + 1.0);
            this.heal(1.0F);
        }

        AttributeInstance attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            // Each level adds half a point, so base damage goes 2.0, 2.5, 3.0 over two level-ups.
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.5);
        }
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        // Counts as having a target whenever the mod's own target field is set, with no distance
        // or liveness check here.
        return getHywTarget() != null;
    }
}
