/*
 * Desert raider commander: a saber-armed officer who rallies the units around him. Every five
 * seconds in combat, allied units within 16 blocks (the same owner, or friends) gain Strength and
 * Speed for six seconds.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Adds a periodic rally to a MilitiaEntity: tick counts rallyCooldown down on the server and, once
 * it reaches zero and the unit has a target, buffs every qualifying BaseCombatEntity nearby,
 * sounds a horn, shows particles and restarts the count. Allies come from a box search filtered
 * through ServerRelationHelper, and the commander counts itself among them. The other overrides
 * set stats, a saber loadout and the scroll item.
 */
public class DesertRaiderCommanderEntity extends MilitiaEntity implements HeavyUnit {
    private static final int RALLY_INTERVAL_TICKS = 100;
    /**
     * Effects last 120 ticks against a 100-tick interval, so while a target is held the buff never
     * lapses and each pulse overlaps the last by 20 ticks.
     */
    private static final int RALLY_DURATION_TICKS = 120;
    /**
     * Used to inflate the bounding box on every axis, so the reach is a box extending 16 blocks up
     * and down too, not a sphere.
     */
    private static final double RALLY_RADIUS = 16.0D;

    /**
     * Starts full, so the first rally comes no earlier than 100 ticks after the entity is created.
     */
    private int rallyCooldown = RALLY_INTERVAL_TICKS;

    public DesertRaiderCommanderEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createDesertRaiderCommanderAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
                .add(HywAttributes.ATTACK_REACH, 2.5);
    }

    @Override
    public void tick() {
        super.tick();
        // Does nothing on the client; while isArmyRecallFrozen() is true the countdown also
        // pauses.
        if (!(this.level() instanceof ServerLevel serverLevel) || isArmyRecallFrozen()) {
            return;
        }
        if (rallyCooldown > 0) {
            // The countdown runs whether or not there is a target, so a commander that has waited
            // out the interval rallies on the first tick it gets one.
            rallyCooldown--;
            return;
        }
        if (getHywTarget() == null) {
            return;
        }
        // Reset before the search, so the next rally is 100 ticks away even if no ally is found.
        rallyCooldown = RALLY_INTERVAL_TICKS;
        // Only BaseCombatEntity instances can receive the buff; the filter accepts the commander
        // itself, units with the same relation owner and units in a friendly relation.
        for (BaseCombatEntity ally : serverLevel.getEntitiesOfClass(BaseCombatEntity.class,
                this.getBoundingBox().inflate(RALLY_RADIUS),
                unit -> unit.isAlive() && (unit == this || ServerRelationHelper.hasSameRelationOwner(this, unit)
                        || ServerRelationHelper.isFriendlyRelation(this, unit)))) {
            ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, RALLY_DURATION_TICKS, 0), this);
            ally.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, RALLY_DURATION_TICKS, 0), this);
        }
        this.playSound(SoundEvents.RAID_HORN.value(), 2.0F, 1.0F);
        // Six particles half a block above the top of the bounding box, spread 0.5 by 0.3 by 0.5,
        // with speed 0.
        serverLevel.sendParticles(ParticleTypes.ANGRY_VILLAGER, getX(), getY(1.0) + 0.5, getZ(), 6, 0.5, 0.3, 0.5, 0.0);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.CLASSY_SABER.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_DESERT_RAIDER_COMMANDER.get();
    }

    @Override
    public int getSkinCounts() {
        return 1;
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
