/*
 * Desert raider assassin, also the base of the Japanese shinobi: a fast, lightly built duelist
 * with a rapier. A hit landed from behind its target, where the target is not looking, deals
 * double damage.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Runs the normal BaseCombatEntity hit first and, when it succeeds on a living target that is
 * still alive and isBehind finds facing away, lands a second hit at full attribute damage.
 * isBehind compares horizontal directions only, so a height difference never changes the result.
 * The other overrides set swing timing, a randomized cooldown, a rapier loadout, idle goals, the
 * scroll item and a two-skin pool, refusing equipment swaps but allowing armour swaps.
 */
public class DesertRaiderAssassinEntity extends BaseCombatEntity implements LightUnit, CounterRanged {
    public DesertRaiderAssassinEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Stat block for this entity type; its movement value of 0.34 is the highest among these
     * desert raider units, paired with no armour or knockback resistance.
     */
    public static AttributeSupplier.Builder createDesertRaiderAssassinAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 2.3);
    }

    /**
     * The second hit of a backstab skips the target's invulnerability window, so the bonus is not
     * swallowed by the first hit.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        // The backstab depends on this result: when the base hit reports failure, no second hit is
        // tried and false is returned unchanged.
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity living && living.isAlive() && isBehind(living)) {
            living.invulnerableTime = 0;
            // The extra hit is worth the current ATTACK_DAMAGE attribute value, 5.0 with no
            // modifiers, whatever the first hit dealt, and it does not affect the returned flag.
            living.hurt(this.damageSources().mobAttack(this), (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
        return hit;
    }

    /**
     * Behind means the target's horizontal view points away from this unit by less than 60
     * degrees from straight away.
     */
    protected boolean isBehind(LivingEntity target) {
        // Zeroing Y flattens both vectors onto the horizontal plane, so only the target's heading
        // counts, not its pitch.
        Vec3 look = target.getViewVector(1.0F).multiply(1.0D, 0.0D, 1.0D);
        Vec3 toAttacker = this.position().subtract(target.position()).multiply(1.0D, 0.0D, 1.0D);
        // A target looking almost straight up or down, or an attacker at nearly the same X and Z,
        // leaves a near-zero vector with no usable direction, so these cases count as not behind.
        if (look.lengthSqr() < 1.0E-6 || toAttacker.lengthSqr() < 1.0E-6) {
            return false;
        }
        // After normalizing, the dot product is the cosine of the angle between the target's
        // heading and the way to the attacker; below -0.5 means more than 120 degrees. Example:
        // target faces +X and attacker stands on -X, dot = -1, behind; attacker directly to its
        // side, dot = 0, not behind.
        return look.normalize().dot(toAttacker.normalize()) < -0.5D;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 8;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 4;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // Gives 10 to 17 ticks, since nextInt(8) yields 0 through 7.
        return 10 + getRandom().nextInt(8);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.ASSASSIN_RAPIER.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Idle goals are added after super.registerGoals at priorities 5 to 7; in the goal
        // selector lower numbers win, so these yield to any goal with a smaller number.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_DESERT_RAIDER_ASSASSIN.get();
    }

    @Override
    public int getSkinCounts() {
        return 2;
    }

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
