/*
 * Bandit executioner: a heavy axe warrior whose special move is a whirlwind. When a target comes
 * within reach and its cooldown has run out, it spins for two seconds, hitting every enemy around
 * it four times, then rests for ten seconds. While spinning it keeps moving toward its target and
 * its body turns with the spin; the synced spin flag drives the whirlwind pose.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.WarriorEntity;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditExecutionerEntity extends WarriorEntity implements HeavyUnit {
    private static final EntityDataAccessor<Boolean> SPINNING =
            SynchedEntityData.defineId(BanditExecutionerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final double SPIN_TRIGGER_RANGE = 3.5D;
    private static final double SPIN_RADIUS = 2.5D;
    private static final int SPIN_DURATION_TICKS = 40;
    private static final int SPIN_HIT_INTERVAL = 10;
    private static final int SPIN_COOLDOWN_TICKS = 200;

    private int spinTicks;
    private int spinCooldown = SPIN_COOLDOWN_TICKS / 2;

    public BanditExecutionerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createBanditExecutionerAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
                .add(HywAttributes.ATTACK_REACH, 2.8);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SPINNING, false);
    }

    /**
     * True while the whirlwind runs; renderers, the attack goal and the move control read it.
     */
    public boolean isSpinning() {
        return this.entityData.get(SPINNING);
    }

    /**
     * Starts a whirlwind when a target stands within SPIN_TRIGGER_RANGE and the cooldown is over;
     * while spinning, every SPIN_HIT_INTERVAL ticks each enemy within SPIN_RADIUS takes a hit.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide || isArmyRecallFrozen()) {
            return;
        }
        if (spinCooldown > 0) {
            spinCooldown--;
        }
        if (spinTicks > 0) {
            spinTicks--;
            this.setYBodyRot(this.yBodyRot + 36.0F);
            if (spinTicks % SPIN_HIT_INTERVAL == 0) {
                spinHit();
            }
            if (spinTicks == 0) {
                this.entityData.set(SPINNING, false);
                spinCooldown = SPIN_COOLDOWN_TICKS;
            }
            return;
        }
        LivingEntity target = getHywTarget();
        if (spinCooldown == 0 && target != null && target.isAlive() && canExecuteCombatLogic()
                && this.distanceTo(target) <= SPIN_TRIGGER_RANGE) {
            spinTicks = SPIN_DURATION_TICKS;
            this.entityData.set(SPINNING, true);
            cancelAttackCycle();
        }
    }

    private void spinHit() {
        this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.8F + getRandom().nextFloat() * 0.2F);
        for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(SPIN_RADIUS, 0.5, SPIN_RADIUS),
                entity -> entity != this && entity.isAlive() && isValidOrForcedAttackTarget(entity))) {
            doHurtTarget(victim);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("SpinCooldown", spinCooldown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        spinCooldown = compound.getInt("SpinCooldown");
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_EXECUTIONER_2.get();
    }

    @Override
    public int getSkinCounts() {
        return 3;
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
