/*
 * Covered battering ram. It does not pick targets: it batters the wall or door at a position it is
 * ordered to attack, or where its operating player aims, once that point is within reach of its
 * head. Each blow knocks out up to four blocks no harder than obsidian around the point of impact,
 * dropping them as items. The swing and impact sounds come with the attack cycle.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.registry.HywSoundRegistry;
import minelio.hundred_years_war.main.utils.SiegeSoundProfile;

/**
 * isValidTarget rejects every entity, so every blow goes through a position, either an ordered one
 * or the operating player's aim.
 */
public class BatteringRamEntity extends PlayerOperatedSiegeEntity implements SiegeUnit, CounterSiege, PositionAttackable {
    /**
     * Only this flag is synced; the vector itself stays on the side that set it.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET =
            SynchedEntityData.defineId(BatteringRamEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Reach of the ram head, measured horizontally from the ram's centre.
     */
    private static final double RAM_REACH = 3.5D;
    /**
     * The test is "greater than", so a block of exactly 50 still breaks.
     */
    private static final float MAX_BREAKABLE_HARDNESS = 50.0F;
    /**
     * Counts only blocks actually destroyed; skipped blocks do not use up the cap.
     */
    private static final int MAX_BLOCKS_PER_BLOW = 4;

    /**
     * Null means no target. It is set only through setPositionTarget, which keeps the synced flag
     * in step.
     */
    private Vec3 positionTarget;

    public BatteringRamEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createBatteringRamAttributes() {
        // Deals no entity damage. ATTACK_REACH uses the same constant as canFireAtPosition, so the
        // attribute and the reach test agree.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.MOVEMENT_SPEED, 0.12)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.MAX_HEALTH, 200.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(HywAttributes.ATTACK_REACH, RAM_REACH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(HAS_POSITION_TARGET, false);
    }

    /**
     * Movement orders only; the ram is driven to a wall and batters positions.
     */
    @Override
    protected void registerGoals() {
        // Lower numbers take priority: following beats patrolling, and patrolling beats returning
        // home.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0D, 5.0D, 20.0D, 25.0D, 50.0D));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0D, 40));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0D));
    }

    @Override
    public boolean isValidTarget(LivingEntity target) {
        return false;
    }

    @Override
    public boolean hasPositionTarget() {
        return this.entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 targetPosition) {
        this.positionTarget = targetPosition;
        // The flag is cleared when the target is null, so clients see a cleared target too.
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        // A null point also stops PerformRangedAttackBoth, which calls this test.
        if (targetPosition == null) {
            return false;
        }
        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        double dy = targetPosition.y - this.getY();
        // The reach is a horizontal circle of 3.5 around the centre, within a band from 1 below to
        // 3 above the feet. At dx 2, dz 2, dy 2.5 the squared distance is 8, which is at most
        // 12.25, so the point is in reach. At dx 3, dz 2 it is 13, which is out of reach at any
        // height.
        return dx * dx + dz * dz <= RAM_REACH * RAM_REACH && dy >= -1.0D && dy <= 3.0D;
    }

    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        // The pull progress is ignored; every blow has the same strength.
        PerformRangedAttackBoth(targetPosition, null);
    }

    /**
     * One blow: the nearest breakable blocks around the impact point, at most four, are broken
     * with drops. Air, fluids, unbreakable blocks and blocks harder than obsidian are skipped.
     */
    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        // Given only an entity, the ram aims at that entity's position.
        if (targetPosition == null && target != null) {
            targetPosition = target.position();
        }
        // Blocks are broken on the server only, and only when the point passes the reach test.
        if (this.level().isClientSide || !canFireAtPosition(targetPosition)) {
            return;
        }
        BlockPos center = BlockPos.containing(targetPosition);
        int broken = 0;
        // Visits the 3x3x3 cube nearest first by Manhattan distance: the centre, then its six face
        // neighbours, and so on, stopping after four blocks are destroyed.
        for (BlockPos pos : BlockPos.withinManhattan(center, 1, 1, 1)) {
            if (broken >= MAX_BLOCKS_PER_BLOW) {
                break;
            }
            BlockState state = this.level().getBlockState(pos);
            // Unbreakable blocks report a negative hardness, which the next check skips.
            float hardness = state.getDestroySpeed(this.level(), pos);
            if (state.isAir() || !state.getFluidState().isEmpty() || hardness < 0.0F || hardness > MAX_BREAKABLE_HARDNESS) {
                continue;
            }
            // The true argument drops the block as items. The counter grows only when the block
            // was really destroyed.
            if (this.level().destroyBlock(pos, true, this)) {
                broken++;
            }
        }
        // The impact sound plays whenever the blow is in reach, even if nothing broke.
        this.playSound(HywSoundRegistry.siege(SiegeSoundProfile.RAM_IMPACT), 2.0F,
                SiegeSoundProfile.RAM_IMPACT.randomPitch(this));
    }

    @Override
    protected boolean performPlayerPrimaryAction(Vec3 targetPosition) {
        // Returning false tells the caller that nothing happened because the aim was out of reach.
        if (!canFireAtPosition(targetPosition)) {
            return false;
        }
        performPositionAttack(targetPosition, 1.0F);
        return true;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        // The blow lands at tick 24 of this 30-tick swing.
        return 30;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 24;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // 40 ticks between blows, two seconds at 20 ticks per second.
        return 40;
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.BATTERING_RAM.get();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Written only when a target is set; a missing key reads back as no target.
        if (positionTarget != null) {
            compound.putDouble("PositionTargetX", positionTarget.x);
            compound.putDouble("PositionTargetY", positionTarget.y);
            compound.putDouble("PositionTargetZ", positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Goes through setPositionTarget so the synced flag is restored together with the vector;
        // the presence of the X key alone decides.
        setPositionTarget(compound.contains("PositionTargetX")
                ? new Vec3(compound.getDouble("PositionTargetX"), compound.getDouble("PositionTargetY"),
                compound.getDouble("PositionTargetZ"))
                : null);
    }
}
