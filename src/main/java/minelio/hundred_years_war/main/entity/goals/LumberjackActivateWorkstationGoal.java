/*
 * Walks a lumberjack to a lumber workstation and, once it is within three blocks, swings its arm
 * and triggers the workstation's work at random intervals. canUse keeps a target that is still
 * valid, or else asks the entity for the nearest workstation. canContinueToUse ends the goal when
 * the block entity at the target is no longer a lumber workstation, or when the unit is on hold or
 * on strike. stop clears the target and sets a 30-tick search cooldown, which canUse counts down
 * before it searches again.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.entities.LumberjackEntity;

public class LumberjackActivateWorkstationGoal extends Goal {
    private final LumberjackEntity lumberjack;
    private final int searchRange;
    private BlockPos targetWorkstation;
    /**
     * Ticks left before the next triggerWork call while in range; it is re-rolled to between 10
     * and 30.
     */
    private int workCooldown;
    private int searchCooldown;
    /**
     * Ticks left before the next arm swing while in range, between 3 and 7.
     */
    private int armSwingCooldown;

    // 配置常量
    private static final int MIN_WORK_INTERVAL = 10;  // 最小工作间隔(tick)
    private static final int MAX_WORK_INTERVAL = 30; // 最大工作间隔(tick)
    private static final int SEARCH_COOLDOWN = 30;   // 搜索冷却时间(tick)
    private static final int ARM_SWING_INTERVAL = 5; // 基础挥臂间隔
    private static final int ARM_SWING_RANDOMNESS = 2; // 挥臂时间随机偏移
    private final Random random = new Random();

    public LumberjackActivateWorkstationGoal(LumberjackEntity lumberjack, int searchRange) {
        this.lumberjack = lumberjack;
        this.searchRange = searchRange;
        // Claims only the MOVE flag, so goals that use other flags can run alongside it.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (lumberjack.commandHold()||lumberjack.isOnStrike()) {
            return false;
        }
        // 冷却时间未结束
        if (searchCooldown > 0) {
            // The cooldown drops by one per canUse call, not per world tick, and the goal stays
            // idle until it reaches zero.
            searchCooldown--;
            return false;
        }

        // 已有有效目标
        if (targetWorkstation != null && isWorkstationValid(targetWorkstation)) {
            return true;
        }

        // 寻找新的工作站
        targetWorkstation = lumberjack.findNearestWorkstation();
        return targetWorkstation != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (lumberjack.commandHold()||lumberjack.isOnStrike()) {
            return false;
        }
        return targetWorkstation != null && isWorkstationValid(targetWorkstation);
    }

    private boolean isWorkstationValid(BlockPos pos) {
        // Without a level there is nothing to look up, so the target counts as invalid.
        if (lumberjack.level() == null) return false;
        BlockEntity be = lumberjack.level().getBlockEntity(pos);
        return be instanceof LumberWorkstationBlockEntity;
    }

    @Override
    public void start() {
        if (targetWorkstation != null) {
            PathNavigation navigation = lumberjack.getNavigation();
            // Paths to the block's horizontal centre at normal speed, then seeds both cooldowns,
            // so the first work trigger waits 10 to 30 in-range ticks.
            navigation.moveTo(targetWorkstation.getX() + 0.5, targetWorkstation.getY(), targetWorkstation.getZ() + 0.5, 1.0);
            resetWorkCooldown();
            // 初始化挥臂冷却
            armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(ARM_SWING_RANDOMNESS * 2 + 1) - ARM_SWING_RANDOMNESS;
        }
    }

    @Override
    public void tick() {
        if (targetWorkstation == null) return;

        // 检查距离是否足够进行工作
        double distance = lumberjack.distanceToSqr(
                targetWorkstation.getX() + 0.5,
                targetWorkstation.getY(),
                targetWorkstation.getZ() + 0.5
        );

        // The squared distance is compared with 9.0, which is 3 squared, so no square root is
        // needed.
        if (distance <= 9.0) { // 3格距离
            // 挥臂冷却处理
            if (armSwingCooldown > 0) {
                armSwingCooldown--;
            } else {
                lumberjack.swing(InteractionHand.MAIN_HAND);
                // 重置挥臂冷却（带随机偏移）
                armSwingCooldown = ARM_SWING_INTERVAL +
                        random.nextInt(ARM_SWING_RANDOMNESS * 2 + 1) -
                        ARM_SWING_RANDOMNESS;
            }

            // 工作冷却处理
            if (workCooldown > 0) {
                workCooldown--;
            } else {
                // Work fires only when the cooldown reaches zero, and the cooldown is re-rolled at
                // once, so triggers are 10 to 30 in-range ticks apart.
                triggerWorkstationWork();
                resetWorkCooldown();
            }

            // Navigation stops on every in-range tick, so the unit stays put instead of finishing
            // its path to the block centre.
            lumberjack.getNavigation().stop();
        } else {
            PathNavigation navigation = lumberjack.getNavigation();
            // A new path is only requested when the previous one is finished, so the route is not
            // recomputed every tick.
            if (navigation.isDone()) {
                navigation.moveTo(
                        targetWorkstation.getX() + 0.5,
                        targetWorkstation.getY(),
                        targetWorkstation.getZ() + 0.5,
                        1.0
                );
            }
        }
    }

    private void resetWorkCooldown() {
        // nextInt(21) gives 0 to 20, so the cooldown is 10 to 30 ticks inclusive; this uses the
        // entity's random source, while the arm swing uses its own Random.
        workCooldown = MIN_WORK_INTERVAL +
                lumberjack.getRandom().nextInt(MAX_WORK_INTERVAL - MIN_WORK_INTERVAL + 1);
    }

    private void triggerWorkstationWork() {
        // The block entity is fetched again, so work only reaches a block that is still a lumber
        // workstation.
        BlockEntity be = lumberjack.level().getBlockEntity(targetWorkstation);
        if (be instanceof LumberWorkstationBlockEntity workstation) {
            workstation.triggerWork();
        }
    }

    @Override
    public void stop() {
        // The cooldown set here throttles the next search whatever the reason the goal ended.
        searchCooldown = SEARCH_COOLDOWN;
        targetWorkstation = null;
        lumberjack.getNavigation().stop();
    }
}
