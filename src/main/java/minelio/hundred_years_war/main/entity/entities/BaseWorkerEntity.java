/*
 * Base of the worker units (lumberjack, farmer, miner, fisher, breeder, craftsman, porter). Workers
 * never fight: they carry the NonCombatUnit tag, which keeps them out of targeting and combat. Each worker
 * names its workstation type through findNearestWorkstation, and its activate-workstation goal
 * walks it there and triggers the work. A worker on strike, as when its supply runs out, does no
 * work until the strike is lifted; the flag is synced so clients can show it and saved as
 * "OnStrike". The nearest workstation is looked up in the loaded chunks around the worker and
 * remembered for a second, so the return-home check can ask for it every tick. Workers without a
 * goal of their own use WorkAtWorkstationGoal, which works like the lumberjack's: walk to the
 * workstation, and within three blocks swing and trigger its work every 10 to 30 ticks.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.EnumSet;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;

public abstract class BaseWorkerEntity extends BaseCombatEntity implements NonCombatUnit {
    private static final EntityDataAccessor<Boolean> ON_STRIKE =
            SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Radius in blocks around the worker that findNearestWorkstation searches.
     */
    protected static final int WORKSTATION_SEARCH_RANGE = 32;
    private static final int WORKSTATION_CACHE_TICKS = 20;

    private BlockPos cachedWorkstation;
    private long workstationCacheTime = Long.MIN_VALUE;

    protected BaseWorkerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ON_STRIKE, false);
    }

    /**
     * Position of the closest workstation this worker uses, or null when none is in range.
     */
    public abstract BlockPos findNearestWorkstation();

    public boolean isOnStrike() {
        return this.entityData.get(ON_STRIKE);
    }

    /**
     * Starting a strike drops the current path, so a worker on its way to work stops where it is.
     */
    public void setOnStrike(boolean onStrike) {
        if (onStrike && !isOnStrike()) {
            this.getNavigation().stop();
        }
        this.entityData.set(ON_STRIKE, onStrike);
    }

    /**
     * Closest block entity of the given type within range blocks (horizontally, and vertically) of
     * the worker. Only chunks that are already loaded are searched, so the lookup never loads
     * terrain.
     */
    protected BlockPos findNearestBlockEntity(Class<? extends BlockEntity> type, int range) {
        BlockPos origin = this.blockPosition();
        int minChunkX = SectionPos.blockToSectionCoord(origin.getX() - range);
        int maxChunkX = SectionPos.blockToSectionCoord(origin.getX() + range);
        int minChunkZ = SectionPos.blockToSectionCoord(origin.getZ() - range);
        int maxChunkZ = SectionPos.blockToSectionCoord(origin.getZ() + range);
        double bestDistance = (double) range * range;
        BlockPos best = null;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                LevelChunk chunk = this.level().getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }
                for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
                    if (!type.isInstance(entry.getValue()) || entry.getValue().isRemoved()) {
                        continue;
                    }
                    BlockPos pos = entry.getKey();
                    if (Math.abs(pos.getY() - origin.getY()) > range) {
                        continue;
                    }
                    double distance = pos.distToCenterSqr(this.getX(), this.getY(), this.getZ());
                    if (distance <= bestDistance) {
                        bestDistance = distance;
                        best = pos.immutable();
                    }
                }
            }
        }
        return best;
    }

    /**
     * findNearestWorkstation, reused for up to a second.
     */
    protected BlockPos getCachedNearestWorkstation() {
        long now = this.level().getGameTime();
        if (now >= workstationCacheTime + WORKSTATION_CACHE_TICKS || now < workstationCacheTime) {
            cachedWorkstation = findNearestWorkstation();
            workstationCacheTime = now;
        }
        return cachedWorkstation;
    }

    /**
     * A worker with a workstation in reach stays at work instead of walking back home between
     * two work cycles; without one, or while on strike, it returns home as other units do.
     */
    @Override
    public boolean allowsAutomaticReturnToHome() {
        if (!super.allowsAutomaticReturnToHome()) {
            return false;
        }
        return isOnStrike() || commandHold() || getCachedNearestWorkstation() == null;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.6D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("OnStrike", isOnStrike());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.entityData.set(ON_STRIKE, compound.getBoolean("OnStrike"));
    }

    /**
     * Walks the worker to its nearest workstation of type T and, while within three blocks,
     * swings every 3 to 7 ticks and runs the work action every 10 to 30 ticks. It stops on hold,
     * on strike or when the block is no longer such a workstation, and waits 30 ticks before the
     * next search.
     */
    protected static class WorkAtWorkstationGoal<T extends BlockEntity> extends Goal {
        private final BaseWorkerEntity worker;
        private final Class<T> workstationType;
        private final Consumer<T> work;
        private BlockPos target;
        private int workCooldown;
        private int swingCooldown;
        private int searchCooldown;

        public WorkAtWorkstationGoal(BaseWorkerEntity worker, Class<T> workstationType, Consumer<T> work) {
            this.worker = worker;
            this.workstationType = workstationType;
            this.work = work;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (worker.commandHold() || worker.isOnStrike()) {
                return false;
            }
            if (searchCooldown > 0) {
                searchCooldown--;
                return false;
            }
            if (target == null || workstationAt(target) == null) {
                target = worker.findNearestWorkstation();
            }
            return target != null && workstationAt(target) != null;
        }

        @Override
        public boolean canContinueToUse() {
            return !worker.commandHold() && !worker.isOnStrike() && target != null && workstationAt(target) != null;
        }

        private T workstationAt(BlockPos pos) {
            BlockEntity blockEntity = worker.level().getBlockEntity(pos);
            return workstationType.isInstance(blockEntity) ? workstationType.cast(blockEntity) : null;
        }

        @Override
        public void start() {
            worker.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.0);
            workCooldown = 10 + worker.getRandom().nextInt(21);
            swingCooldown = 3 + worker.getRandom().nextInt(5);
        }

        @Override
        public void tick() {
            if (target == null) {
                return;
            }
            if (worker.distanceToSqr(target.getX() + 0.5, target.getY(), target.getZ() + 0.5) > 9.0) {
                if (worker.getNavigation().isDone()) {
                    worker.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.0);
                }
                return;
            }
            worker.getNavigation().stop();
            worker.getLookControl().setLookAt(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
            if (--swingCooldown <= 0) {
                worker.swing(InteractionHand.MAIN_HAND);
                swingCooldown = 3 + worker.getRandom().nextInt(5);
            }
            if (--workCooldown <= 0) {
                T workstation = workstationAt(target);
                if (workstation != null) {
                    work.accept(workstation);
                }
                workCooldown = 10 + worker.getRandom().nextInt(21);
            }
        }

        @Override
        public void stop() {
            searchCooldown = 30;
            target = null;
            worker.getNavigation().stop();
        }
    }
}
