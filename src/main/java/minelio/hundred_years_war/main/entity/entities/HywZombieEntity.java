/*
 * Defines a slow, unarmed undead melee unit built on BaseCombatEntity that takes 15% less damage
 * from every source. Each server tick after the base tick, it steers toward its pursuit target by
 * itself whenever no hold order or queued goal is active. It tries naval movement first and falls
 * back to ground navigation. A level-up raises its health, damage and knockback resistance. The
 * scroll item it maps to follows equipment levels 0 to 4.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceOrders;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class HywZombieEntity extends BaseCombatEntity implements Mountable {

    /**
     * Passed into HywAttributes.ATTACK_REACH in createHywZombieAttributes.
     */
    private static final float ATTACK_REACH = 2.0f;
    private static final float MOVEMENT_SPEED = 0.21f;

    public HywZombieEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Only delegates, so this class registers no synced data of its own.
        super.defineSynchedData(builder);
    }

    public static AttributeSupplier.Builder createHywZombieAttributes() {
        // 30 health, 3.0 melee damage and a 0.21 movement speed, slower than the 0.28 of the other
        // units here.
        return createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ARMOR, 0)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        // A long 15-tick animation paired with a 1-tick damage delay below.
        return 15;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 1;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        Random random = new Random();
        // nextInt(8) gives 0 to 7, so the cooldown ranges from 5 to 12 ticks and a new Random is
        // created on every call.
        return 5 + random.nextInt(8);
    }

    @Override
    public void tick() {
        // Runs after the base tick, so any target or order changes made there are already in place
        // when pursuit is decided.
        super.tick();
        LivingEntity pursuitTarget = getHywTargetForPursuitMovement();
        // Pursuit happens only on the server, with a target present, no command hold, not holding,
        // and an empty goal queue. Any explicit order therefore suppresses this auto-chase.
        if (!this.level().isClientSide() && pursuitTarget != null
                && !this.commandHold() && !this.isHolding() && this.getGoalQueue().isEmpty()) {
            // The navigation write is logged before the move is issued, with the target's block
            // position and speed 1.0.
            logMoveAttackNavigationWrite(
                    "HywZombieEntity.tickPursuit",
                    pursuitTarget.blockPosition(),
                    1.0D);
            // moveIfNaval returns false when it did not handle the move, and ground navigation
            // toward the target is then issued instead. This repeats every qualifying tick.
            if (!CombatSurfaceOrders.moveIfNaval(this, pursuitTarget, 1.0D)) {
                this.getNavigation().moveTo(pursuitTarget, 1.0D);
            }
        }
    }

    @Override
    protected void setDefaultEquipment(){
        // Set default equipment to nothing
        this.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        // All six slots are cleared to ItemStack.EMPTY, so any earlier equipment is wiped.
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        // Pure delegation, since the zombie keeps no extra saved state.
        super.addAdditionalSaveData(compound);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Scales every incoming hit before the base handling. For example, 10 damage becomes 8.5,
        // and this applies regardless of the damage source.
        amount *= 0.85f; // 15% damage resistance
        return super.hurt(source, amount);
    }

    @Override
    protected void registerGoals() {
        // Unlike the other units, its own goals are added before super.registerGoals runs. The
        // priorities 5 to 7 still decide which goal wins.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.65D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        super.registerGoals();
    }

    @Override
    public Item getScrollType() {
        // Levels 0 to 3 map to the tiered zombie scrolls, level 4 maps to the leather variant, and
        // anything else returns null.
        return switch (this.getEquipmentLevel()) {
            case 0 ->  HywItemRegistry.SCROLL_ZOMBIE.get();
            case 1 ->  HywItemRegistry.SCROLL_ZOMBIE_1.get();
            case 2 ->  HywItemRegistry.SCROLL_ZOMBIE_2.get();
            case 3 ->  HywItemRegistry.SCROLL_ZOMBIE_3.get();
            case 4 ->  HywItemRegistry.SCROLL_ZOMBIE_LEATHER.get();
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // Increase max health by 5
        var maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        // The heal matches the health increase, so a zombie at 30 of 30 ends at 35 of 35. Each
        // attribute is skipped if the entity lacks it.
        if (maxHealth != null) {
            maxHealth.setBaseValue(maxHealth.getBaseValue() + 5.0);
            this.heal(5.0f);
        }

        // Increase attack damage by 0.5
        var attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            // Adds 0.5 to the base damage per level, so one level takes 3.0 to 3.5.
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.5);
        }

        // Increase knockback resistance by 0.1
        var knockbackResistance = this.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (knockbackResistance != null) {
            // Adds 0.1 per level, so one level takes 0.2 to 0.3.
            knockbackResistance.setBaseValue(knockbackResistance.getBaseValue() + 0.1);
        }
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.ZOMBIE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ZOMBIE_DEATH;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ZOMBIE_AMBIENT;
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        // Healing and harming effects act in reverse on it, as for vanilla undead.
        return true;
    }
}
