/*
 * Generic priest and the base of the monks, the imperial official and the Japanese priests. A
 * priest does not fight: its "target" is the most wounded friendly unit in sight (including
 * itself), chosen by FriendlySupportTargetGoal, and its attack cycle heals that unit instead of
 * hurting it. The heal is RANGED_ATTACK_DAMAGE health plus a short regeneration, shown with heart
 * particles. Its one scroll ignores the equipment level.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.FriendlySupportTargetGoal;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Implementing RangedAttackMob makes performRangedAttack the hook where the heal happens; the
 * combat targeting checks are overridden so they mean "needs healing".
 */
public class PriestEntity extends BaseCombatEntity implements RangedAttackMob, LightUnit, Mountable {
    /**
     * Healing range in blocks; the support scan looks as far as the follow range.
     */
    private static final float ATTACK_REACH = 16.0F;
    private static final float MOVEMENT_SPEED = 0.27F;
    /**
     * Starting value of the RANGED_ATTACK_DAMAGE attribute, which is the heal amount; level-ups
     * raise that attribute, not this constant.
     */
    private static final float BASE_HEAL = 3.0F;

    public PriestEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Max health is 18, below the 20 of the militia, and reach 16 matches the follow range.
     */
    public static AttributeSupplier.Builder createPriestAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 18.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_HEAL);
    }

    /**
     * Wounded, living and on this priest's side: itself, the same owner, a friendly relation or
     * a unit it controls.
     */
    private boolean needsHealing(LivingEntity entity) {
        // Null, dead and full-health entities are rejected before any relation lookup; a priest at
        // 18 of 18 health is not a candidate.
        if (entity == null || !entity.isAlive() || entity.getHealth() >= entity.getMaxHealth()) {
            return false;
        }
        // Self is accepted first, then the helper checks run in order and stop at the first true
        // one.
        return entity == this
                || ServerRelationHelper.hasSameRelationOwner(this, entity)
                || ServerRelationHelper.isFriendlyRelation(this, entity)
                || ServerRelationHelper.isControlRelation(this, entity);
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        // Target validity and the heal share one predicate, so a unit stops being a valid target
        // as soon as it is back to full health.
        return needsHealing(potentialTarget);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // All three must hold: it needs healing, it is within the reach attribute and it is in
        // line of sight; a wounded ally 17 blocks away fails while reach is 16.
        return needsHealing(target) && this.distanceTo(target) <= getAttackReach() && this.hasLineOfSight(target);
    }

    @Override
    public void addTargetSelector() {
        // needsHealing is passed as the filter, so the goal picks targets from the same set the
        // other checks accept.
        targetSelector.addGoal(1, new FriendlySupportTargetGoal(this, 20, true, this::needsHealing));
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Rechecked at the moment of the heal, so a target that reached full health or died since
        // it was chosen gets no heal, sound or particles.
        if (!needsHealing(target)) {
            return;
        }
        this.swing(InteractionHand.MAIN_HAND);
        // The amount is read from the attribute, so it follows level-ups: 3.0 at first, 4.0 after
        // two levels.
        target.heal((float) this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        // 60 ticks is three seconds of Regeneration at amplifier 0, level I, credited to this
        // priest.
        target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0), this);
        this.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 1.2F);
        // Particles are sent only from the server, which passes them on to clients; on the client
        // side this step is skipped.
        if (this.level() instanceof ServerLevel serverLevel) {
            // Four hearts 0.3 above the top of the target's bounding box, spread 0.3 on each axis,
            // with zero speed.
            serverLevel.sendParticles(ParticleTypes.HEART, target.getX(), target.getY(1.0) + 0.3,
                    target.getZ(), 4, 0.3, 0.3, 0.3, 0.0);
        }
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 15;
    }

    @Override
    public int getAttackDamageTickDelay() {
        // The heal lands 10 ticks into the 15-tick animation.
        return 10;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // nextInt(20) yields 0 to 19, so heals come every 40 to 59 ticks, about two to three
        // seconds.
        return 40 + getRandom().nextInt(20);
    }

    @Override
    protected void setDefaultEquipment() {
        // Only the cane is held; every other slot is cleared, so the priest wears no armour.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.PRIEST_CANE_1.get()));
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Strolls at 0.7 of normal speed, slightly slower than the infantry.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.7D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /**
     * Each level adds half a point of healing.
     */
    @Override
    protected void increaseStatsOnLevelUp() {
        // super runs first so the base increases still apply; the heal bump is added on top.
        super.increaseStatsOnLevelUp();
        var heal = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        // getAttribute returns null when the attribute is not registered on this entity, so the
        // bump is skipped then.
        if (heal != null) {
            // Each level adds 0.5: 3.0, then 3.5, then 4.0.
            heal.setBaseValue(heal.getBaseValue() + 0.5);
        }
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_PRIEST.get();
    }
}
