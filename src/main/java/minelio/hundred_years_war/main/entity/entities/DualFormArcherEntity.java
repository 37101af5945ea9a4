/*
 * Archer that carries a bow and a melee weapon and fights in one of two forms. The active weapon
 * sits in the main hand and the other is kept aside; switching form swaps them, so renderers and
 * the army inventory always see the weapon in use. The combat form mode decides the form: RANGED
 * and MELEE fix it (as far as the unit holds that weapon), AUTO draws the melee weapon when a
 * target comes within MELEE_SWITCH_DISTANCE and goes back to the bow once it is beyond
 * RANGED_SWITCH_DISTANCE or gone, with a short cooldown between switches. Shots follow the archer
 * rules: a high lobbed arc or a low flat arc chosen by the ranged attack mode, with the arc of the
 * last shot synced as the use angle. Form, both modes and both weapons are saved.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.ArcherAttackModeAction;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywNearestAttackableTargetGoal;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.CombatFormMode;
import minelio.hundred_years_war.main.entity.utils.MeleeCapableRangedAttacker;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.entity.utils.RangedAttackMode;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.utils.AirTrajectory;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.PuppetUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class DualFormArcherEntity extends BaseCombatEntity
        implements RangedAttackMob, MeleeCapableRangedAttacker, LightUnit, RangedUnit, Mountable {
    private static final float MELEE_ATTACK_REACH = 2.5F;
    /**
     * In AUTO form mode a target closer than this (in blocks) makes the unit draw its melee
     * weapon; one farther than RANGED_SWITCH_DISTANCE makes it take the bow again. The gap between
     * the two keeps it from switching back and forth at one distance.
     */
    private static final double MELEE_SWITCH_DISTANCE = 4.0D;
    private static final double RANGED_SWITCH_DISTANCE = 7.0D;
    private static final int FORM_SWITCH_COOLDOWN_TICKS = 20;
    private static final float LOB_INACCURACY = 2.0F;
    private static final float DIRECT_INACCURACY = 3.0F;

    private static final EntityDataAccessor<Boolean> USING_RANGED =
            SynchedEntityData.defineId(DualFormArcherEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> ATTACK_MODE =
            SynchedEntityData.defineId(DualFormArcherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COMBAT_FORM_MODE =
            SynchedEntityData.defineId(DualFormArcherEntity.class, EntityDataSerializers.INT);
    /**
     * Arc of the last shot: -1 when none was found, 0 lobbed, 1 flat.
     */
    private static final EntityDataAccessor<Integer> USE_ANGLE =
            SynchedEntityData.defineId(DualFormArcherEntity.class, EntityDataSerializers.INT);

    /**
     * The weapon of the inactive form; the active one is the main-hand item.
     */
    private ItemStack storedRangedWeapon = ItemStack.EMPTY;
    private ItemStack storedMeleeWeapon = ItemStack.EMPTY;
    private int formSwitchCooldown;
    private ArcherAttackModeAction attackModeAction;

    public DualFormArcherEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(USING_RANGED, true);
        builder.define(ATTACK_MODE, RangedAttackMode.AUTO.getId());
        builder.define(COMBAT_FORM_MODE, CombatFormMode.AUTO.getId());
        builder.define(USE_ANGLE, 1);
    }

    @Override
    protected void setDefaultEquipment() {
        this.storedMeleeWeapon = new ItemStack(Items.IRON_SWORD);
        this.storedRangedWeapon = ItemStack.EMPTY;
        this.entityData.set(USING_RANGED, true);
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.LEATHER_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.LEATHER_LEGGINGS));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS));
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide || isArmyRecallFrozen()) {
            return;
        }
        if (formSwitchCooldown > 0) {
            formSwitchCooldown--;
            return;
        }
        boolean wantRanged = chooseRangedForm();
        if (wantRanged != isUsingRanged()) {
            // A swing or shot of the old form must not finish with the new weapon.
            cancelAttackCycle();
            setUsingRanged(wantRanged);
            formSwitchCooldown = FORM_SWITCH_COOLDOWN_TICKS;
        }
    }

    /**
     * A fixed mode still falls back to the other form when the unit lacks that form's weapon.
     */
    private boolean chooseRangedForm() {
        boolean hasRanged = !getRangedWeapon().isEmpty();
        boolean hasMelee = !getMeleeWeapon().isEmpty();
        return switch (getCombatFormMode()) {
            case RANGED -> hasRanged;
            case MELEE -> !hasMelee && hasRanged;
            case AUTO -> {
                LivingEntity target = getHywTarget();
                if (!hasRanged) yield false;
                if (!hasMelee || target == null || !target.isAlive()) yield true;
                double distance = this.distanceTo(target);
                if (distance < MELEE_SWITCH_DISTANCE) yield false;
                if (distance > RANGED_SWITCH_DISTANCE) yield true;
                yield isUsingRanged();
            }
        };
    }

    @Override
    public boolean isUsingRanged() {
        return this.entityData.get(USING_RANGED);
    }

    /**
     * Puts the main-hand weapon aside as the old form's weapon and takes the new form's weapon
     * into the main hand.
     */
    @Override
    public void setUsingRanged(boolean usingRanged) {
        if (usingRanged == isUsingRanged()) {
            return;
        }
        ItemStack current = getMainHandItem();
        if (isUsingRanged()) {
            storedRangedWeapon = current;
        } else {
            storedMeleeWeapon = current;
        }
        this.entityData.set(USING_RANGED, usingRanged);
        this.setItemSlot(EquipmentSlot.MAINHAND, usingRanged ? storedRangedWeapon : storedMeleeWeapon);
    }

    @Override
    public float getMeleeAttackReach() {
        return MELEE_ATTACK_REACH;
    }

    @Override
    public float getAttackReach() {
        return isUsingRanged() ? super.getAttackReach() : getMeleeAttackReach();
    }

    public ItemStack getRangedWeapon() {
        return isUsingRanged() ? getMainHandItem() : storedRangedWeapon;
    }

    public ItemStack getMeleeWeapon() {
        return isUsingRanged() ? storedMeleeWeapon : getMainHandItem();
    }

    public void setRangedWeapon(ItemStack stack) {
        if (isUsingRanged()) {
            this.setItemSlot(EquipmentSlot.MAINHAND, stack);
        } else {
            storedRangedWeapon = stack;
        }
    }

    public void setMeleeWeapon(ItemStack stack) {
        if (isUsingRanged()) {
            storedMeleeWeapon = stack;
        } else {
            this.setItemSlot(EquipmentSlot.MAINHAND, stack);
        }
    }

    public CombatFormMode getCombatFormMode() {
        return CombatFormMode.fromId(this.entityData.get(COMBAT_FORM_MODE));
    }

    /**
     * A new mode takes effect on the next tick, without waiting for the switch cooldown.
     */
    public void setCombatFormMode(CombatFormMode mode) {
        this.entityData.set(COMBAT_FORM_MODE, (mode == null ? CombatFormMode.AUTO : mode).getId());
        formSwitchCooldown = 0;
    }

    public RangedAttackMode getAttackMode() {
        return RangedAttackMode.fromId(this.entityData.get(ATTACK_MODE));
    }

    public void setAttackMode(RangedAttackMode mode) {
        this.entityData.set(ATTACK_MODE, (mode == null ? RangedAttackMode.AUTO : mode).getId());
    }

    public int getUseAngle() {
        return this.entityData.get(USE_ANGLE);
    }

    private void setUseAngle(int useAngle) {
        this.entityData.set(USE_ANGLE, useAngle);
    }

    /**
     * The attack cycle shoots only in ranged form; in melee form it strikes with doHurtTarget.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        if (isUsingRanged()) {
            shootArrow(target, pullProgress);
        }
    }

    /**
     * Tries arrow speeds from 2.5 to 3.5 until the chosen arc exists: LOB takes the high arc, FLAT
     * the low arc, and AUTO the low arc unless the line to the target is blocked. Flat shots hit
     * for a third of the damage and scatter more, as the archer's do.
     */
    private void shootArrow(LivingEntity target, float pullProgress) {
        if (target == null || !PuppetUtils.mayAttack(this)) {
            return;
        }
        RangedAttackMode mode = getAttackMode();
        boolean obstructed = isObstructed(target);
        if (mode == RangedAttackMode.FLAT && obstructed) {
            return;
        }
        ItemStack bow = getMainHandItem();
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), pullProgress,
                bow.isEmpty() ? null : bow);
        arrow.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE) * 3);
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        double dy = target.getY(0.5) - arrow.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance == 0) {
            return;
        }
        boolean lob = mode == RangedAttackMode.LOB || mode == RangedAttackMode.AUTO && obstructed;
        double gravity = 0.05;
        double angle = Double.NaN;
        float velocity = 2.5F;
        for (; velocity <= 3.5F; velocity += 0.25F) {
            double[] angles = ProjectileMathUtils.calculateLaunchAngles(velocity, gravity, distance, dy);
            angle = lob ? angles[0] : angles[1];
            if (!Double.isNaN(angle)) {
                break;
            }
        }
        if (Double.isNaN(angle)) {
            setUseAngle(-1);
            return;
        }
        setUseAngle(lob ? 0 : 1);
        Vec3 aim = AirTrajectory.aimedVelocity(dx, dy, dz, velocity, angle, gravity,
                TargetPredictionUtils.getHorizontalVelocity(target, 1.0));
        if (aim == null) {
            return;
        }
        float inaccuracy = LOB_INACCURACY;
        if (!lob) {
            inaccuracy = DIRECT_INACCURACY;
            arrow.setBaseDamage(arrow.getBaseDamage() * 0.33);
        }
        arrow.shoot(aim.x, aim.y, aim.z, (float) aim.length(), inaccuracy);
        playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (getRandom().nextFloat() * 0.4F + 0.8F));
        this.level().addFreshEntity(arrow);
        stopUsingItem();
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        if (!super.canFireAtTarget(target)) {
            return false;
        }
        if (!isUsingRanged()) {
            return this.distanceTo(target) <= getMeleeAttackReach() + target.getBbWidth() * 0.5F;
        }
        return getAttackMode() != RangedAttackMode.FLAT || !isObstructed(target);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return isUsingRanged() ? 15 : 10;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return isUsingRanged() ? Math.max(getBaseAttackAnimationTime() - getRandom().nextInt(5), 5) : 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return isUsingRanged() ? 10 + getRandom().nextInt(8) : 12 + getRandom().nextInt(6);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public void addTargetSelector() {
        Predicate<LivingEntity> predicate = this::isValidTarget;
        targetSelector.addGoal(1, new HywNearestAttackableTargetGoal<>(this, LivingEntity.class, 20, true, false, predicate));
    }

    @Override
    protected void initCustomActions() {
        super.initCustomActions();
        attackModeAction = new ArcherAttackModeAction(getAttackMode().getId());
        getActions().add(attackModeAction);
    }

    @Override
    public List<Action> getActions() {
        if (attackModeAction != null) {
            attackModeAction.setStateIndex(getAttackMode().getId());
        }
        return super.getActions();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("UsingRanged", isUsingRanged());
        compound.putInt("AttackMode", getAttackMode().getId());
        compound.putInt("CombatFormMode", getCombatFormMode().getId());
        if (!getRangedWeapon().isEmpty()) {
            compound.put("RangedWeapon", getRangedWeapon().save(this.registryAccess()));
        }
        if (!getMeleeWeapon().isEmpty()) {
            compound.put("MeleeWeapon", getMeleeWeapon().save(this.registryAccess()));
        }
    }

    /**
     * The main hand is loaded by the base class; the stored weapons are read afterwards and the
     * form flag is set directly, so loading never swaps the hand.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        if (compound.contains("AttackMode")) {
            setAttackMode(RangedAttackMode.fromId(compound.getInt("AttackMode")));
        }
        if (compound.contains("CombatFormMode")) {
            setCombatFormMode(CombatFormMode.fromId(compound.getInt("CombatFormMode")));
        }
        boolean usingRanged = !compound.contains("UsingRanged") || compound.getBoolean("UsingRanged");
        this.entityData.set(USING_RANGED, usingRanged);
        ItemStack ranged = ItemStack.parseOptional(this.registryAccess(), compound.getCompound("RangedWeapon"));
        ItemStack melee = ItemStack.parseOptional(this.registryAccess(), compound.getCompound("MeleeWeapon"));
        storedRangedWeapon = usingRanged ? ItemStack.EMPTY : ranged;
        storedMeleeWeapon = usingRanged ? melee : ItemStack.EMPTY;
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }
}
