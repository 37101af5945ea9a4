/*
 * Steers a mob each tick by choosing one of several movement modes: ship-deck steering, a halt
 * while a march or safety check blocks it, strafing inside a Sable sub-level or through the parent
 * control, hand-built ladder climbing and descent, or ground movement with an open-trapdoor case.
 * tick picks the mode, and the ladder path reads the navigation's current path node by node,
 * rebuilding the path when it runs out. The deck, Sable and ladder modes write velocity straight
 * into the mob's delta movement and then reset the operation to WAIT. Ground and strafe modes feed
 * speed and input axes to vanilla travel instead. Ladder checks use the pathing position from
 * SableEntityRotationCompat, while velocity directions are computed in world space.
 */
package minelio.hundred_years_war.main.entity.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditExecutionerEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.pathing.MarchFollowConstraint;
import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;
import minelio.hundred_years_war.main.entity.pathing.ReturnableGround;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * 阶梯感知的统一移动控制类，继承自Minecraft原生MoveControl
 *
 * 核心功能：
 * - 阶梯地形自动识别和攀爬/下降处理
 * - 平台检测和状态管理
 * - 旋转攻击（回旋斧、旋风）期间的移动兼容
 * - 船甲板与 Sable 子级内的移动处理
 */
public class LadderAwareMoveControl extends MoveControl {
    // 阶梯移动速度常量
    private static final double LADDER_CLIMB_SPEED = 0.2;
    /**
     * Applied as a fixed downward delta of -0.3 per tick whenever the next ladder node is below
     * the pathing position.
     */
    private static final double LADDER_DESCEND_SPEED = 0.3;
    private static final double HORIZONTAL_MOVE_THRESHOLD = 0.3;

    /**
     * Only the mob reference is passed to the parent; the ladder and deck state is read fresh from
     * the world and the navigation on every tick.
     */
    public LadderAwareMoveControl(Mob mob) {
        super(mob);
    }

    /**
     * 清除先前可能指示实体停留在原地的任何侧移状态
     */
    public void clearStrafeState() {
        // 仅在侧移状态下重置为等待，其他操作状态保持不变
        if (this.operation == Operation.STRAFE) {
            // A pending MOVE_TO or JUMPING request is left alone, so a route queued before the
            // strafe ended keeps running.
            this.operation = Operation.WAIT;
        }
        // The stored strafe amounts and the mob's live input axes are both zeroed, so neither the
        // parent tick nor vanilla travel replays the old sideways push.
        this.strafeForwards = 0;
        this.strafeRight = 0;
        this.mob.setZza(0);
        this.mob.setXxa(0);
    }

    /**
     * 清除所有移动目标和状态 - 由停止命令使用
     * 完全清除移动状态以防止积压的移动命令
     */
    public void clearMoveTarget() {
        // 重置到等待状态 - 无移动
        this.operation = Operation.WAIT;
        // A zero speed modifier also turns off the whirlwind velocity override in tick, which only
        // fires when speedModifier is above zero.
        this.speedModifier = 0;

        // 重置目标位置到当前位置
        this.wantedX = this.mob.getX();
        this.wantedY = this.mob.getY();
        this.wantedZ = this.mob.getZ();

        // 清除侧移状态
        this.strafeForwards = 0;
        this.strafeRight = 0;

        // 清除实体移动输入
        this.mob.setZza(0);
        this.mob.setXxa(0);
        // Speed is cleared along with the zza and xxa axes because vanilla travel multiplies the
        // inputs by this speed.
        this.mob.setSpeed(0);
    }

    @Override
    public void tick() {
        // Deck handling takes priority over everything else. An active deck navigator drives
        // movement fully, and a pending one freezes the mob until it becomes active.
        NavyDeckNavigator deck = NavyDeckNavigator.forSurfaceControl(this.mob);
        if (deck != null && deck.active()) {
            tickDeckMovement(deck);
            return;
        }
        if (deck != null && deck.pending()) {
            clearMoveTarget();
            return;
        }

        // Inputs are zeroed here, but the operation is kept. A blocked MOVE_TO therefore stays
        // queued and is checked again next tick, when the march wait may have ended or the
        // steering may have become safe.
        if (MarchFollowConstraint.isWaiting(this.mob)
                || (this.operation == Operation.MOVE_TO
                        && !ReturnableGround.safeSteering(
                                this.mob, new Vec3(this.wantedX, this.wantedY, this.wantedZ)))) {
            this.mob.setSpeed(0.0F);
            this.mob.setZza(0.0F);
            this.mob.setXxa(0.0F);
            return;
        }

        // 在水中时将跳跃状态转为移动状态
        if (this.mob.isInWater() && this.operation == Operation.JUMPING) {
            // A jump started on land becomes a plain MOVE_TO in water, so the normal steering path
            // handles swimming.
            this.operation = Operation.MOVE_TO;
        }

        // Sable 子级内的侧移单独处理
        if (this.operation == Operation.STRAFE && handleSableStrafeMovement()) {
            return;
        }

        // 侧移交给原生处理；若侧移输入被改动则清除侧移状态
        if (this.operation == Operation.STRAFE) {
            // The requested strafe values are saved before the parent tick. If that tick rewrites
            // them, the strafe is treated as overridden and fully cleared instead of carrying
            // over.
            float requestedForward = this.strafeForwards;
            float requestedRight = this.strafeRight;
            super.tick();
            if (this.strafeForwards != requestedForward || this.strafeRight != requestedRight) {
                clearStrafeState();
            }
            return;
        }

        // 检测特殊攻击动画状态
        boolean keepYaw = isWhirlwindMovementActive();
        boolean allowSpinMovement = keepYaw && shouldApplyWhirlwindMovement();

        // 检查是否需要攀爬（是梯子或需要从顶部下到梯子平台）
        boolean shouldDescendFromTop = shouldUseLadderTopDescent();
        // The target and the flag are captured before movement runs, because both the ladder and
        // ground handlers can reset the operation and the wanted position is read again after they
        // run.
        boolean hadMoveTarget = this.operation == Operation.MOVE_TO || hasActiveMovementTarget();
        double targetX = this.wantedX;
        double targetY = this.wantedY;
        double targetZ = this.wantedZ;
        float prevYRot = 0.0F;
        float prevBodyRot = 0.0F;
        float prevHeadRot = 0.0F;

        if (keepYaw) {
            prevYRot = this.mob.getYRot();
            prevBodyRot = this.mob.yBodyRot;
            prevHeadRot = this.mob.yHeadRot;
        }

        // Ladder handling takes over when the mob is on a climbable block or when it must step
        // down from the top into a ladder shaft. Otherwise normal ground steering runs.
        if (shouldDescendFromTop || isOnLadder()) {
            handleLadderMovement();
        } else {
            tickGroundMovement();
        }

        if (keepYaw) {
            // The rotations saved before movement are put back, cancelling any turn the movement
            // handlers made while the spin animation plays.
            this.mob.setYRot(prevYRot);
            this.mob.yBodyRot = prevBodyRot;
            this.mob.yHeadRot = prevHeadRot;

            // The velocity override is skipped on ladders so the climb speed set by
            // handleLadderMovement is not replaced by horizontal pursuit motion.
            if (allowSpinMovement && hadMoveTarget && this.speedModifier > 0 && !isOnLadder()) {
                double dx = targetX - this.mob.getX();
                double dz = targetZ - this.mob.getZ();
                double horizontalDist = Math.sqrt(dx * dx + dz * dz);

                if (horizontalDist > 0.0001) {
                    // Spinning movement uses half of speedModifier times MOVEMENT_SPEED, applied
                    // directly toward the saved target. For example, a modifier of 1.0 and an
                    // attribute of 0.3 give 0.15 blocks per tick, and the current vertical delta
                    // is kept.
                    double speed = this.speedModifier * this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.5;
                    Vec3 move = new Vec3(dx / horizontalDist * speed, 0.0D, dz / horizontalDist * speed);
                    Vec3 current = this.mob.getDeltaMovement();
                    this.mob.setDeltaMovement(move.x, current.y, move.z);
                }
            }
        }
    }

    private void tickDeckMovement(NavyDeckNavigator deck) {
        // Inputs are cleared first, so vanilla travel adds no movement of its own on the deck. The
        // motion comes only from the speed and axes set below, or from the direct delta in
        // whirlwind mode.
        this.mob.setSpeed(0.0F);
        this.mob.setZza(0.0F);
        this.mob.setXxa(0.0F);

        boolean strafe = this.operation == Operation.STRAFE;
        Vec3 target;
        if (strafe) {
            double angle = Math.toRadians(this.mob.getYRot());
            // The strafe inputs are rotated by yaw into a world offset one input length from the
            // mob. At yaw 0 this gives x equal to strafeRight and z equal to strafeForwards, so
            // DeckTraversal can check it like any other target.
            Vec3 direction = new Vec3(
                    this.strafeRight * Math.cos(angle) - this.strafeForwards * Math.sin(angle),
                    0.0D,
                    this.strafeForwards * Math.cos(angle) + this.strafeRight * Math.sin(angle));
            target = this.mob.position().add(direction);
        } else if (this.operation == Operation.MOVE_TO) {
            target = new Vec3(this.wantedX, this.wantedY, this.wantedZ);
        } else {
            this.operation = Operation.WAIT;
            return;
        }

        // The request is consumed before DeckTraversal is consulted. If steering refuses, the mob
        // stays still until a new move or strafe is issued.
        this.operation = Operation.WAIT;
        if (deck.directFallback()) {
            // In direct fallback, DeckTraversal may replace the target with another point, and a
            // null result aborts this tick. Strafes and returnable decks pass true for the last
            // argument.
            target = DeckTraversal.directTarget(this.mob, target, strafe || deck.returnable());
            if (target == null) {
                return;
            }
        } else if (!DeckTraversal.steering(this.mob, target, strafe || deck.returnable())) {
            return;
        }
        if (strafe) {
            // Deck strafing runs at a quarter of the movement attribute, with the stored strafe
            // amounts fed straight in as input axes.
            this.mob.setSpeed((float) (this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.25));
            this.mob.setZza(this.strafeForwards);
            this.mob.setXxa(this.strafeRight);
            return;
        }

        Vec3 direction = target.subtract(this.mob.position());
        // Targets closer than 0.001 blocks horizontally (squared distance 1.0E-6) are treated as
        // reached, which also avoids an atan2 and normalize on a zero vector.
        if (direction.horizontalDistanceSqr() < 1.0E-6) {
            return;
        }
        // The -90 degree offset converts atan2's angle from the x axis into Minecraft yaw. A
        // target straight along +z gives atan2 of 90 degrees, so the yaw is 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(direction.z, direction.x)) - 90.0D);
        if (isWhirlwindMovementActive()) {
            if (shouldApplyWhirlwindMovement()) {
                double speed = this.speedModifier * this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.5;
                Vec3 motion = new Vec3(direction.x, 0.0D, direction.z).normalize().scale(speed);
                this.mob.setDeltaMovement(motion.x, this.mob.getDeltaMovement().y, motion.z);
            }
        } else {
            // Yaw turns by at most 90 degrees per tick toward the target, and speed is set so
            // vanilla travel moves the mob forward.
            this.mob.setYRot(this.rotlerp(this.mob.getYRot(), yaw, 90.0F));
            this.mob.setSpeed((float) (this.speedModifier * this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
        }
    }

    /**
     * 普通地面移动逻辑
     */
    private void tickGroundMovement() {
        // Inside an open trapdoor block, MOVE_TO steering is done by hand instead of by the parent
        // tick. The turn, speed and step-up jump below are all decided here.
        if (this.operation == Operation.MOVE_TO
                && TrapdoorPathingHelper.isTrapdoorOpen(this.mob.level().getBlockState(this.mob.blockPosition()))) {
            this.operation = Operation.WAIT;

            double dx = this.wantedX - this.mob.getX();
            double dy = this.wantedY - this.mob.getY();
            double dz = this.wantedZ - this.mob.getZ();
            double distanceSq = dx * dx + dy * dy + dz * dz;

            // A squared distance this small counts as arrival, so only forward input is cleared
            // and the operation stays WAIT.
            if (distanceSq < 2.500000277905201E-7D) {
                this.mob.setZza(0.0F);
                return;
            }

            float yaw = (float) (Mth.atan2(dz, dx) * 180.0D / (float) Math.PI) - 90.0F;
            this.mob.setYRot(this.rotlerp(this.mob.getYRot(), yaw, 90.0F));
            this.mob.setSpeed((float) (this.speedModifier * this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));

            // A jump is started only when the target is higher than the mob can step up and
            // horizontally close. With a width of 0.6 the limit is max(1, 0.6) = 1, so the squared
            // horizontal distance must be under 1.
            if (dy > this.mob.maxUpStep() && (dx * dx + dz * dz) < Math.max(1.0F, this.mob.getBbWidth())) {
                this.mob.getJumpControl().jump();
                this.operation = Operation.JUMPING;
            }
            return;
        }

        super.tick();
    }

    private boolean isWhirlwindMovementActive() {
        // Spinning applies only to BanditExecutionerEntity while isSpinning and to
        // DesertRaiderBossEntity while isWhirlwind. All other mobs never keep their yaw.
        return (this.mob instanceof BanditExecutionerEntity axeman && axeman.isSpinning())
                || (this.mob instanceof DesertRaiderBossEntity boss && boss.isWhirlwind());
    }

    /**
     * 追击时旋转移动的放行条件：
     * 1. 实体是战斗实体且处于旋转/旋风状态
     * 2. 有存活的攻击目标，且距离 > 攻击范围的一半
     * 满足才允许自定义移动；否则返回 false。
     */
    private boolean shouldApplyWhirlwindMovement() {
        if (!(this.mob instanceof BaseCombatEntity combat) || !isWhirlwindMovementActive()) {
            return false;
        }
        LivingEntity target = getCombatTargetForPursuitMovement();
        if (target == null || !target.isAlive() || target.isRemoved()) {
            return false;
        }
        // The squared distance is compared with the squared half reach. A reach of 3 gives 1.5 and
        // then 2.25, so a target 2 blocks away (squared distance 4) still gets spin pursuit, while
        // one 1 block away does not.
        double attackReach = combat.getAttackReach() * 0.5;
        double attackReachSq = attackReach * attackReach;
        return combat.distanceToSqr(target) > attackReachSq;
    }

    private LivingEntity getCombatTargetForPursuitMovement() {
        if (this.mob instanceof BaseCombatEntity combatEntity) {
            LivingEntity target = combatEntity.getHywTargetForPursuitMovement();
            // The vanilla getTarget is used only when both custom target getters return null, so a
            // custom target that exists but is not a pursuit target blocks the fallback.
            if (target == null && combatEntity.getHywTarget() == null) {
                target = combatEntity.getTarget();
            }
            return target;
        }
        return this.mob.getTarget();
    }

    /**
     * 在 Sable 子级内，把侧移输入按移动速度缩放，由实体局部系投影到世界系后写入 delta。
     */
    private boolean handleSableStrafeMovement() {
        if (!SableEntityRotationCompat.isInSableSubLevel(this.mob)) {
            return false;
        }

        float speed = (float) (this.speedModifier * this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        float forward = this.strafeForwards;
        float right = this.strafeRight;
        // The input length is clamped to at least 1, so small inputs scale linearly while diagonal
        // inputs are normalized. For example, forward 1 and right 1 give a length of 1.414 and a
        // total speed equal to speed, while forward 0.5 alone gives 0.5 times speed.
        float inputLength = Mth.sqrt(forward * forward + right * right);

        if (inputLength < 1.0F) {
            inputLength = 1.0F;
        }

        inputLength = speed / inputLength;
        forward *= inputLength;
        right *= inputLength;

        float yaw = this.mob.getYRot() * ((float) Math.PI / 180F);
        float sin = Mth.sin(yaw);
        float cos = Mth.cos(yaw);
        // Here the forward and right inputs are rotated by the mob's yaw into local x and z. The
        // compat layer then projects this offset from the sub-level frame into world space.
        double localX = right * cos - forward * sin;
        double localZ = forward * cos + right * sin;

        Vec3 worldMove = SableEntityRotationCompat.projectLocalOffsetToWorld(this.mob, new Vec3(localX, 0.0D, localZ));
        Vec3 currentMotion = this.mob.getDeltaMovement();
        this.mob.setDeltaMovement(worldMove.x, currentMotion.y, worldMove.z);
        this.mob.setSpeed(speed);
        // The input axes are zeroed so vanilla travel adds nothing on top of the delta written
        // above. WAIT makes each strafe request last a single tick.
        this.mob.setZza(0.0F);
        this.mob.setXxa(0.0F);

        this.operation = Operation.WAIT;
        return true;
    }

    /**
     * 阶梯移动处理 - 核心逻辑
     */
    private void handleLadderMovement() {
        // When no MOVE_TO is pending, an unfinished path still counts as a request and is promoted
        // to MOVE_TO. With no path at all, the mob either walks normally off a platform or ladder
        // top, or has its vertical motion cancelled so it hangs on the ladder.
        if (this.operation != Operation.MOVE_TO) {
            if (!hasActiveMovementTarget()) {
                if (isStandingOnPlatform() || (isAtLadderTopNearPlatform() && !shouldUseLadderTopDescent())) {
                    super.tick();
                    return;
                }
                Vec3 deltaMovement = this.mob.getDeltaMovement();
                this.mob.setDeltaMovement(deltaMovement.multiply(1.0D, 0.0D, 1.0D));
                return;
            }
            this.operation = Operation.MOVE_TO;
        }

        // A missing or finished path is rebuilt from the wanted position, the navigation target or
        // the combat target. If that fails the mob stops in place on the ladder.
        Path path = this.mob.getNavigation().getPath();
        if (path == null || path.isDone()) {
            if (!tryCreateNewPath()) {
                stopOnLadder();
                return;
            }
            path = this.mob.getNavigation().getPath();
        }

        Node nextNode = getNextPathNode(path);
        if (nextNode == null) {
            stopOnLadder();
            return;
        }

        // Vertical nodes already reached within tolerance are skipped first, so the mob never
        // steers back toward a rung it has passed.
        if (advanceReachedVerticalTraversalNode(path, nextNode)) {
            nextNode = getNextPathNode(path);
            if (nextNode == null) {
                stopOnLadder();
                return;
            }
        }
        Vec3 nodePos = new Vec3(nextNode.x + 0.5, nextNode.y, nextNode.z + 0.5);

        // Reaching a supported platform node ends the navigation outright instead of moving on to
        // the next node.
        if (hasReachedPlatformTarget(nodePos)) {
            this.mob.getNavigation().stop();
            return;
        }

        Vec3 targetPos = new Vec3(nextNode.x + 0.5, nextNode.y, nextNode.z + 0.5);
        Vec3 currentPos = getCurrentPathingPosition();
        // Distances in the pathing frame decide the yaw and the speed caps. The node is also
        // projected into world space to get the velocity direction, since the delta is applied in
        // world coordinates.
        Vec3 worldTargetPos = SableEntityRotationCompat.projectCommandPositionToWorld(this.mob.level(), targetPos);
        Vec3 currentWorldPos = this.mob.position();

        double dx = targetPos.x - currentPos.x;
        double dy = targetPos.y - currentPos.y;
        double dz = targetPos.z - currentPos.z;
        double worldDx = worldTargetPos.x - currentWorldPos.x;
        double worldDz = worldTargetPos.z - currentWorldPos.z;

        double horizontalDist = Math.sqrt(dx * dx + dz * dz);
        double worldHorizontalDist = Math.sqrt(worldDx * worldDx + worldDz * worldDz);

        if (horizontalDist > 0.1) {
            this.mob.setYRot(this.rotlerp(this.mob.getYRot(),
                    (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F, 90.0F));
        }

        Vec3 motion = Vec3.ZERO;

        // Beyond 0.05 blocks vertically the mob climbs or descends. Otherwise it only moves
        // sideways toward the node, and within 0.1 blocks horizontally it gets zero motion.
        if (Math.abs(dy) > 0.05) {
            BlockPos targetBlockPos = BlockPos.containing(targetPos);
            boolean isPlatformTarget = isAdjacentPlatform(targetBlockPos);

            if (dy > 0) {
                double verticalSpeed;
                // A platform less than 1.5 blocks above raises the climb speed to 0.3 to get over
                // the ledge. All other climbs use 0.2 per tick.
                if (isPlatformTarget && dy < 1.5) {
                    verticalSpeed = LADDER_CLIMB_SPEED * 1.5;
                } else {
                    verticalSpeed = LADDER_CLIMB_SPEED;
                }

                // Sideways drift while climbing is capped. With a horizontal distance of 0.5 and a
                // speed modifier of 1.0, min(0.5, 0.1) × 1.0 × 0.3 = 0.03 blocks per tick.
                double horizontalSpeed = Math.min(horizontalDist, 0.1) * this.speedModifier * 0.3;
                if (worldHorizontalDist > 0.01) {
                    motion = new Vec3(
                            (worldDx / worldHorizontalDist) * horizontalSpeed,
                            verticalSpeed,
                            (worldDz / worldHorizontalDist) * horizontalSpeed);
                } else {
                    motion = new Vec3(0, verticalSpeed, 0);
                }
            } else {
                double verticalSpeed = -LADDER_DESCEND_SPEED;
                if (isTargetOnLadderPath(targetBlockPos)) {
                    // Descending along the shaft ignores the speed modifier and drifts at most
                    // min(dist, 0.05) × 0.5 = 0.025 per tick, keeping the mob centered in the
                    // ladder column.
                    double safeHorizontalSpeed = Math.min(horizontalDist, 0.05) * 0.5;
                    if (worldHorizontalDist > 0.002) {
                        motion = new Vec3(
                                (worldDx / worldHorizontalDist) * safeHorizontalSpeed,
                                verticalSpeed,
                                (worldDz / worldHorizontalDist) * safeHorizontalSpeed);
                    } else {
                        motion = new Vec3(0, verticalSpeed, 0);
                    }
                } else {
                    double horizontalSpeed = Math.min(horizontalDist, 0.08) * this.speedModifier * 0.2;
                    motion = new Vec3(
                            (worldHorizontalDist > 0.002) ? (worldDx / worldHorizontalDist) * horizontalSpeed : 0,
                            verticalSpeed,
                            (worldHorizontalDist > 0.002) ? (worldDz / worldHorizontalDist) * horizontalSpeed : 0);
                }
            }
        } else if (horizontalDist > 0.1) {
            BlockPos targetBlockPos = BlockPos.containing(targetPos);
            if (isAdjacentPlatform(targetBlockPos)) {
                // Stepping onto an adjacent platform adds a small 0.1 upward push so the mob
                // clears the platform edge, at twice the horizontal speed of ordinary level drift.
                double moveSpeed = this.speedModifier * 0.2;
                double jumpHeight = 0.1;
                motion = new Vec3(
                        (worldHorizontalDist > 0.002) ? (worldDx / worldHorizontalDist) * moveSpeed : 0,
                        jumpHeight,
                        (worldHorizontalDist > 0.002) ? (worldDz / worldHorizontalDist) * moveSpeed : 0);
            } else {
                double moveSpeed = this.speedModifier * 0.1;
                motion = new Vec3(
                        (worldHorizontalDist > 0.002) ? (worldDx / worldHorizontalDist) * moveSpeed : 0,
                        0,
                        (worldHorizontalDist > 0.002) ? (worldDz / worldHorizontalDist) * moveSpeed : 0);
            }
        }

        // The computed delta replaces vanilla travel entirely. WAIT is set, but the next tick
        // promotes back to MOVE_TO as long as the path is unfinished.
        this.mob.setDeltaMovement(motion);
        this.mob.setZza(0);
        this.mob.setXxa(0);
        this.mob.setJumping(false);
        this.operation = Operation.WAIT;
    }

    /**
     * 停止移动但保持在梯子上
     */
    private void stopOnLadder() {
        // Zeroing the vertical delta as well as the horizontal one holds the mob at its current
        // height on the ladder instead of letting it slide.
        this.mob.setDeltaMovement(0, 0, 0);
        this.mob.setZza(0);
        this.mob.setXxa(0);
        this.mob.setJumping(false);
    }

    /**
     * 检测是否正在梯子上
     */
    private boolean isOnLadder() {
        // A climbable block at the feet or directly below counts, but a mob standing on a platform
        // or at the ladder top is not treated as being on the ladder.
        BlockPos pos = getCurrentPathingBlockPos();
        boolean hasClimbableBlock = VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(pos))
                || VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(pos.below()));

        return hasClimbableBlock && !isStandingOnPlatform() && !isAtLadderTopNearPlatform();
    }

    /**
     * 检查是否应该从梯子顶部下到梯子平台
     */
    private boolean shouldUseLadderTopDescent() {
        BlockPos currentPos = getCurrentPathingBlockPos();

        // Without any climbable or traversal cell at or below the mob, a top descent is never
        // considered.
        if (!hasVerticalTraversalBelow(currentPos)) {
            return false;
        }

        Path path = this.mob.getNavigation().getPath();
        Node nextNode = getNextPathNode(path);

        // When a next node exists it decides alone: it must be lower and reachable along the
        // ladder column. The navigation target and then wantedY are used only when there is no
        // node.
        if (nextNode != null) {
            BlockPos targetPos = new BlockPos(nextNode.x, nextNode.y, nextNode.z);
            return targetPos.getY() < currentPos.getY() && isTargetOnLadderPath(targetPos);
        }

        BlockPos navigationTarget = this.mob.getNavigation().getTargetPos();
        if (navigationTarget != null && navigationTarget.getY() < currentPos.getY()) {
            return true;
        }

        return this.wantedY < currentPos.getY();
    }

    /**
     * 获取路径中的下一个节点
     */
    private Node getNextPathNode(Path path) {
        if (path == null) {
            return null;
        }

        // When the index has run past the end, the last node is returned instead. For example,
        // with 5 nodes and index 5 this returns node 4. An empty path yields null.
        int nextIndex = path.getNextNodeIndex();

        if (nextIndex < path.getNodeCount()) {
            return path.getNode(nextIndex);
        }

        if (nextIndex > 0 && (nextIndex - 1) < path.getNodeCount()) {
            return path.getNode(nextIndex - 1);
        }

        return null;
    }

    /**
     * 检查目标位置是否为相邻的平台
     */
    private boolean isAdjacentPlatform(BlockPos targetPos) {
        BlockPos currentPos = getCurrentPathingBlockPos();

        // Only targets within 2 blocks vertically and either in the same column or one block along
        // a single axis qualify. Diagonal neighbours are rejected.
        if (Math.abs(targetPos.getY() - currentPos.getY()) > 2) {
            return false;
        }

        int dx = Math.abs(targetPos.getX() - currentPos.getX());
        int dz = Math.abs(targetPos.getZ() - currentPos.getZ());
        if (!((dx <= 1 && dz == 0) || (dx == 0 && dz <= 1))) {
            return false;
        }

        // The target cell must be passable for navigation and the block under it must give center
        // support.
        return TrapdoorPathingHelper.isPassableForNavigation(this.mob.level().getBlockState(targetPos))
                && PathSurfaceSupport.hasCenterSupport(this.mob.level(), targetPos.below());
    }

    /**
     * 检查是否正站在平台上
     */
    private boolean isStandingOnPlatform() {
        BlockPos currentPos = getCurrentPathingBlockPos();

        // Standing counts only with a passable cell overhead and feet within 0.3 blocks of a
        // supporting floor. A NaN floor level means no floor was found.
        boolean hasHeadroom = TrapdoorPathingHelper.isPassableForNavigation(
                this.mob.level().getBlockState(currentPos.above()));
        Vec3 entityPos = getCurrentPathingPosition();
        double floorY = PathSurfaceSupport.getNearestSupportFloorLevel(this.mob.level(), currentPos, entityPos.y);
        boolean isNearGround = !Double.isNaN(floorY) && Math.abs(entityPos.y - floorY) < 0.3;

        return hasHeadroom && isNearGround;
    }

    /**
     * 检查是否在梯子顶部接近平台
     */
    private boolean isAtLadderTopNearPlatform() {
        BlockPos currentPos = getCurrentPathingBlockPos();

        boolean hasLadderBelow = VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(currentPos))
                || VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(currentPos.below()));
        // Being at the top means there is ladder at or below the feet and none above. A nearby
        // platform is then searched for in each horizontal direction, both at the same level and
        // one block up.
        boolean noLadderAbove = !VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(currentPos.above()));

        if (hasLadderBelow && noLadderAbove) {
            Direction[] directions = { Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST };

            for (Direction dir : directions) {
                BlockPos adjacentPos = currentPos.relative(dir);
                if (isPlatformAccessible(adjacentPos)) {
                    return true;
                }
                BlockPos adjacentAbove = adjacentPos.above();
                if (isPlatformAccessible(adjacentAbove)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 检查平台位置是否可访问
     */
    private boolean isPlatformAccessible(BlockPos pos) {
        // A platform needs center support at pos and two passable cells above it, room for a
        // two-block-tall mob.
        boolean isSolidBlock = PathSurfaceSupport.hasCenterSupport(this.mob.level(), pos);
        boolean hasSpace1 = TrapdoorPathingHelper.isPassableForNavigation(this.mob.level().getBlockState(pos.above()));
        boolean hasSpace2 = TrapdoorPathingHelper.isPassableForNavigation(this.mob.level().getBlockState(pos.above(2)));

        return isSolidBlock && hasSpace1 && hasSpace2;
    }

    /**
     * 检查目标位置是否在梯子路径上
     */
    private boolean isTargetOnLadderPath(BlockPos targetPos) {
        if (targetPos == null) {
            return false;
        }

        BlockPos currentBlockPos = getCurrentPathingBlockPos();
        // A lower target must be in the same column and allowed by canDescendDirectly, using the
        // traversal height and the mob's maximum fall distance.
        if (targetPos.getY() < currentBlockPos.getY()) {
            return targetPos.getX() == currentBlockPos.getX()
                    && targetPos.getZ() == currentBlockPos.getZ()
                    && VerticalTraversalHelper.canDescendDirectly(
                            this.mob.level(), currentBlockPos, targetPos, getTraversalHeight(), this.mob.getMaxFallDistance());
        }

        if (VerticalTraversalHelper.isLadderTraversalCell(this.mob.level(), targetPos)) {
            return true;
        }

        if (VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(targetPos.below()))) {
            return true;
        }

        Vec3 currentPos = getCurrentPathingPosition();
        int currentY = Mth.floor(currentPos.y);
        int targetY = targetPos.getY();

        // For a target in the mob's own column, every cell from the lower to the upper Y must be a
        // ladder traversal cell. Only the topmost cell may instead be a passable ladder entry.
        if (targetPos.getX() == Mth.floor(currentPos.x) && targetPos.getZ() == Mth.floor(currentPos.z)) {
            int minY = Math.min(currentY, targetY);
            int maxY = Math.max(currentY, targetY);

            for (int y = minY; y <= maxY; y++) {
                BlockPos checkPos = new BlockPos(targetPos.getX(), y, targetPos.getZ());
                if (VerticalTraversalHelper.isLadderTraversalCell(this.mob.level(), checkPos)
                        || (y == maxY && VerticalTraversalHelper.isPassableLadderEntry(this.mob.level(), checkPos, getTraversalHeight()))) {
                    continue;
                }
                return false;
            }
            return true;
        }

        return false;
    }

    private boolean hasVerticalTraversalBelow(BlockPos pos) {
        // Any one of these checks is enough, from a climbable block at or under the feet down to a
        // climbable block found within the mob's maximum fall distance below.
        return VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(pos))
                || VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(pos.below()))
                || VerticalTraversalHelper.isLadderTraversalCell(this.mob.level(), pos)
                || VerticalTraversalHelper.isPassableLadderEntry(this.mob.level(), pos, getTraversalHeight())
                || VerticalTraversalHelper.hasClimbableBelow(this.mob.level(), pos, this.mob.getMaxFallDistance());
    }

    private int getTraversalHeight() {
        // The height is one block more than the bounding box, floored and at least 1. For example,
        // a height of 1.95 gives floor(2.95) = 2.
        return Math.max(1, Mth.floor(this.mob.getBbHeight() + 1.0F));
    }

    /**
     * 检查是否已经到达平台目标
     */
    private boolean hasReachedPlatformTarget(Vec3 targetPos) {
        Vec3 currentPos = getCurrentPathingPosition();
        BlockPos targetBlockPos = BlockPos.containing(targetPos);

        if (!isAdjacentPlatform(targetBlockPos)) {
            return false;
        }

        // Arrival needs the mob within 0.6 blocks horizontally and 0.5 vertically of the node
        // center, with a supporting floor found under it.
        double horizontalDist = Math.sqrt(Math.pow(currentPos.x - targetPos.x, 2) + Math.pow(currentPos.z - targetPos.z, 2));
        double verticalDist = Math.abs(currentPos.y - targetPos.y);

        boolean isWithinRange = horizontalDist < 0.6 && verticalDist < 0.5;
        BlockPos currentBlockPos = getCurrentPathingBlockPos();
        boolean isOnSolidGround = !Double.isNaN(PathSurfaceSupport.getNearestSupportFloorLevel(this.mob.level(), currentBlockPos, currentPos.y));

        return isWithinRange && isOnSolidGround;
    }

    private boolean advanceReachedVerticalTraversalNode(Path path, Node node) {
        if (path == null || node == null || path.isDone()) {
            return false;
        }

        BlockPos nodePos = new BlockPos(node.x, node.y, node.z);
        if (!isVerticalTraversalTarget(nodePos)) {
            return false;
        }

        Vec3 currentPos = getCurrentPathingPosition();
        double dx = node.x + 0.5D - currentPos.x;
        double dz = node.z + 0.5D - currentPos.z;
        // Only nodes within 0.45 blocks horizontally (0.45² = 0.2025) can be skipped.
        if (dx * dx + dz * dz > 0.2025D) {
            return false;
        }

        double dy = node.y - currentPos.y;
        boolean reached;
        // The tolerance points in the direction of travel. For a node at y 10 while the mob is at
        // 11.2, the node counts as reached once the mob is at or below 10.35. A node in the
        // current block must be within 0.35 either way.
        if (node.y < Mth.floor(currentPos.y)) {
            reached = currentPos.y <= node.y + 0.35D;
        } else if (node.y > Mth.floor(currentPos.y)) {
            reached = currentPos.y >= node.y - 0.35D;
        } else {
            reached = Math.abs(dy) <= 0.35D;
        }
        if (!reached) {
            return false;
        }

        // The index is clamped to the node count, so skipping the final node leaves the path done
        // instead of out of range.
        path.setNextNodeIndex(Math.min(path.getNextNodeIndex() + 1, path.getNodeCount()));
        return true;
    }

    private boolean isVerticalTraversalTarget(BlockPos pos) {
        BlockPos currentPos = getCurrentPathingBlockPos();
        // A node qualifies as a ladder traversal cell, a passable ladder entry, or a standable
        // landing straight below the mob in the same column.
        return VerticalTraversalHelper.isLadderTraversalCell(this.mob.level(), pos)
                || VerticalTraversalHelper.isPassableLadderEntry(this.mob.level(), pos, getTraversalHeight())
                || (pos.getX() == currentPos.getX()
                        && pos.getZ() == currentPos.getZ()
                        && pos.getY() < currentPos.getY()
                        && VerticalTraversalHelper.isStandableLanding(this.mob.level(), pos, getTraversalHeight()));
    }

    private boolean hasActiveMovementTarget() {
        Path path = this.mob.getNavigation().getPath();
        if (path != null && !path.isDone()) {
            return true;
        }
        if (this.operation == Operation.MOVE_TO) {
            return true;
        }
        return false;
    }

    /**
     * 尝试创建新路径
     */
    private boolean tryCreateNewPath() {
        PathNavigation navigation = this.mob.getNavigation();

        // Navigations other than BaseCombatNavigation use the basic rebuild, which has no
        // navigation-target fallback.
        if (!(navigation instanceof BaseCombatNavigation combatNav)) {
            return tryBasicPathRecreation();
        }

        // The rebuild target is chosen in priority order: the pending MOVE_TO position first, then
        // the navigation's existing target block, then the pursuit combat target. The
        // combat-target write is logged on BaseCombatEntity.
        if (this.operation == Operation.MOVE_TO) {
            return combatNav.moveTo(this.wantedX, this.wantedY, this.wantedZ, this.speedModifier);
        } else if (navigation.getTargetPos() != null) {
            BlockPos targetPos = navigation.getTargetPos();
            return combatNav.moveTo(targetPos.getX(), targetPos.getY(), targetPos.getZ(), this.speedModifier);
        } else {
            LivingEntity combatTarget = getCombatTargetForPursuitMovement();
            if (combatTarget != null) {
                if (this.mob instanceof BaseCombatEntity combatEntity) {
                    combatEntity.logMoveAttackNavigationWrite(
                            "LadderAwareMoveControl.advancedRecreationCombatTarget",
                            combatTarget.blockPosition(),
                            this.speedModifier);
                }
                return combatNav.moveTo(combatTarget, this.speedModifier);
            }
        }

        return false;
    }

    /**
     * 基本路径重建
     */
    private boolean tryBasicPathRecreation() {
        PathNavigation navigation = this.mob.getNavigation();

        if (this.operation == Operation.MOVE_TO) {
            // The basic rebuild uses either the pending MOVE_TO position or the pursuit combat
            // target, and returns false when neither exists.
            return navigation.moveTo(this.wantedX, this.wantedY, this.wantedZ, this.speedModifier);
        } else {
            LivingEntity combatTarget = getCombatTargetForPursuitMovement();
            if (combatTarget != null) {
                if (this.mob instanceof BaseCombatEntity combatEntity) {
                    combatEntity.logMoveAttackNavigationWrite(
                            "LadderAwareMoveControl.basicRecreationCombatTarget",
                            combatTarget.blockPosition(),
                            this.speedModifier);
                }
                return navigation.moveTo(combatTarget, this.speedModifier);
            }
        }

        return false;
    }

    /**
     * 按最大步进角度将当前朝向插值到目标朝向
     */
    protected float rotlerp(float current, float target, float maxDelta) {
        // The signed difference is wrapped, clamped to ±maxDelta, and the result folded back into
        // 0 to 360. For example, current 350 and target 10 wrap to +20, giving 370 and then 10.
        float delta = Mth.wrapDegrees(target - current);

        if (delta > maxDelta) {
            delta = maxDelta;
        }

        if (delta < -maxDelta) {
            delta = -maxDelta;
        }

        float result = current + delta;

        if (result < 0.0F) {
            result += 360.0F;
        } else if (result > 360.0F) {
            result -= 360.0F;
        }

        return result;
    }

    private Vec3 getCurrentPathingPosition() {
        // This is the position that path nodes are expressed in. All ladder and platform checks
        // use it, while velocity directions use world-projected targets.
        return SableEntityRotationCompat.getLongDistancePathingPosition(this.mob);
    }

    private BlockPos getCurrentPathingBlockPos() {
        // containing floors each coordinate, so the block is correct for negative positions too.
        return BlockPos.containing(getCurrentPathingPosition());
    }
}
