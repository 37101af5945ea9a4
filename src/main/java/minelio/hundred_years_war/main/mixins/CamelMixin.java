/*
 * Every server tick, when the camel's controlling passenger is a BaseCombatEntity, the tail hook
 * makes a sitting camel stand up and wipes its brain's walk, path and look memories. It then
 * copies the rider's navigation onto the camel, picking the first case that applies: a
 * node-for-node copy of a group path, a shared path target, the rider's move-control wanted point,
 * or else a stop with damped horizontal speed. The two unique fields remember which rider path was
 * copied and which camel path was installed for it, so later ticks only align progress instead of
 * reinstalling the path. A second hook turns the passenger seat offset from the camel's yaw to the
 * rider's synced visual body yaw. The logging helpers run only when their debug flags are on.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.GroupPath;
import minelio.hundred_years_war.main.entity.pathing.MarchFollowConstraint;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * Mixin: 骆驼的控制乘客是 BaseCombatEntity 时，让骆驼跟随 rider 的导航移动，
 * 并按 rider 的视觉朝向调整乘客附着点。
 */
@Mixin(Camel.class)
public abstract class CamelMixin {

    /**
     * The rider Path object last copied to the camel, compared by identity to tell whether the
     * rider still follows the same group path; null whenever no mirroring is active or the last
     * moveTo failed.
     */
    @org.spongepowered.asm.mixin.Unique
    private Path hyw$mirroredRiderGroupPath;

    /**
     * The GroupPath actually installed on the camel for that rider path, compared by identity with
     * the camel's current path to tell whether the camel is still running the copy and not a path
     * set elsewhere.
     */
    @org.spongepowered.asm.mixin.Unique
    private GroupPath hyw$mirroredCamelGroupPath;

    /**
     * 在 Camel.tick() 尾部（仅服务端）：
     * 如果控制乘客是 BaseCombatEntity，让坐下的骆驼站起，清除 brain 的移动目标，
     * 并把 rider 的导航同步给骆驼。其他情况不做处理。
     */
    @Inject(method = "tick()V", at = @At("TAIL"))
    private void hyw$tickBaseCombatControl(CallbackInfo ci) {
        // The mixin class is not a Camel at compile time, so this cast through Object is how the
        // injected code reaches the camel it runs in.
        Camel camel = (Camel) (Object) this;
        // Brain and navigation changes are made only on the server; on the client the hook does
        // nothing.
        if (camel.level().isClientSide) return;

        BaseCombatEntity rider = hyw$getBaseCombatController(camel);
        if (rider == null) return;

        // The pose-transition check keeps standUp from being issued again while a sit or stand
        // change is still running, so it fires once per sit.
        if (camel.isCamelSitting() && !camel.isInPoseTransition()) {
            camel.standUp();
            hyw$logCamelControl(camel, rider, "stand_up");
        }
        // 清理 brain 目标，防止骆驼 AI 自行游荡
        hyw$clearBaseCombatRiddenBrainTargets(camel);

        // 同步 rider 的导航目标到骆驼导航（让骆驼也能寻路去目标）
        hyw$mirrorRiderNavigation(camel, rider);
    }

    /**
     * @description: 当乘坐本骆驼的 BaseCombatEntity 使用解耦的视觉朝向时，
     *               把原附着点的水平偏移从骆驼 yRot 朝向转到座位视觉朝向，高度保持不变。
     * @param entity 正在计算附着点的乘客
     * @param dimensions 乘客的实体尺寸
     * @param scale 实体缩放比例
     * @param cir 回调信息，用于修改最终返回的附着点向量
     */
    @Inject(method = "getPassengerAttachmentPoint(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/EntityDimensions;F)Lnet/minecraft/world/phys/Vec3;",
            at = @At("RETURN"), cancellable = true)
    private void hyw$getPassengerAttachmentPointWithVisualYaw(Entity entity, EntityDimensions dimensions, float scale,
                                                              CallbackInfoReturnable<Vec3> cir) {
        // Same cast: the injected method runs inside the Camel instance.
        Camel camel = (Camel) (Object) this;
        // The vanilla return value is kept unless the passenger is a BaseCombatEntity that really
        // rides this camel and uses decoupled visual rotation.
        if (entity instanceof BaseCombatEntity rider
                && rider.getVehicle() == camel
                && rider.usesDecoupledVisualRotation()) {
            Vec3 original = cir.getReturnValue();
            // Y is dropped and the offset is turned by +camel yaw, the inverse of a -yaw turn; the
            // next line applies -visualYaw in its place. Example: a returned offset of (-0.5, y,
            // 0) at camel yaw 90 turns back to (0, 0, 0.5), and with a visual yaw of 0 the seat
            // ends up at (0, y, 0.5).
            Vec3 horizontal = new Vec3(original.x, 0.0D, original.z)
                    .yRot(Mth.wrapDegrees(camel.getYRot()) * ((float) Math.PI / 180F));
            // The yaw comes from the controlling passenger, not from this passenger, so every seat
            // on the camel turns to the same visual yaw.
            float visualYaw = hyw$getSeatVisualYaw(camel);
            Vec3 visualHorizontal = horizontal.yRot(-visualYaw * ((float) Math.PI / 180F));
            // The index is used only for logging; List.indexOf gives -1 if the entity is not in
            // the passenger list, and index 0 is logged as the front seat.
            int index = camel.getPassengers().indexOf(entity);
            hyw$logCamelRidingRotation(camel, rider, entity, "attachment_override_121",
                    index, index == 0, 0.0F, (float) original.y, visualHorizontal, original, horizontal);
            // Only x and z are replaced; the height from the vanilla result is kept unchanged.
            cir.setReturnValue(new Vec3(visualHorizontal.x, original.y, visualHorizontal.z));
            return;
        }

    }

    /**
     * Returns the controlling rider's synced mounted visual body yaw when that rider rides this
     * camel with decoupled rotation, and otherwise the camel's own body yaw, so attachment and
     * logging have one source of visual yaw.
     */
    @org.spongepowered.asm.mixin.Unique
    private float hyw$getSeatVisualYaw(Camel camel) {
        Entity controller = camel.getControllingPassenger();
        if (controller instanceof BaseCombatEntity controllingRider
                && controllingRider.getVehicle() == camel
                && controllingRider.usesDecoupledVisualRotation()) {
            return controllingRider.getSyncedMountedVehicleVisualBodyRot();
        }
        return camel.yBodyRot;
    }

    /**
     * 清除 brain 的游荡、路径和注视目标，阻止骆驼 AI 自行寻路。
     * 在控制乘客是 BaseCombatEntity 时每 tick 调用。
     *
     * - WALK_TARGET：游荡/跟随目标
     * - PATH：brain 寻路路径
     * - LOOK_TARGET：注视目标
     */
    @org.spongepowered.asm.mixin.Unique
    private void hyw$clearBaseCombatRiddenBrainTargets(Camel camel) {
        camel.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        camel.getBrain().eraseMemory(MemoryModuleType.PATH);
        camel.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
    }

    /**
     * Null covers both no controlling passenger and one of another type, and the tick hook treats
     * null as leaving the camel to vanilla behaviour.
     */
    @org.spongepowered.asm.mixin.Unique
    private BaseCombatEntity hyw$getBaseCombatController(Camel camel) {
        LivingEntity controller = camel.getControllingPassenger();
        return controller instanceof BaseCombatEntity rider ? rider : null;
    }

    /**
     * 将 rider 的导航寻路和移动意图同步到骆驼的导航系统。
     *
     * 优先级：
     * 1. rider 导航进行中且为组寻路（GroupPath 或有行军约束）→ 骆驼复制同一路径
     * 2. rider 导航进行中且有目标位置 → 骆驼寻路去同一目标
     * 3. rider 有直接移动意图 → 骆驼移动到同一位置
     * 4. 都没有 → 骆驼停止导航并减速
     */
    @org.spongepowered.asm.mixin.Unique
    private void hyw$mirrorRiderNavigation(Camel camel, BaseCombatEntity rider) {
        PathNavigation riderNav = rider.getNavigation();
        PathNavigation camelNav = camel.getNavigation();
        // Without either navigation there is nothing to mirror, so the tick ends after logging and
        // the camel keeps its current movement.
        if (riderNav == null || camelNav == null) {
            hyw$logCamelControl(camel, rider, "missing_navigation");
            return;
        }

        // The target is the rider navigation's explicit target if set, else its path's target;
        // both are null when the rider has neither, so only the move-control or idle branches can
        // apply.
        BlockPos explicitTarget = riderNav.getTargetPos();
        Path riderPath = riderNav.getPath();
        BlockPos pathTarget = riderPath == null ? null : riderPath.getTarget();
        BlockPos target = explicitTarget != null ? explicitTarget : pathTarget;
        // The speed is a fixed modifier of 1.0 applied to the camel's own movement speed, and it
        // is the same in every branch.
        double desiredSpeed = hyw$getCamelNavigationSpeed();

        // 优先检测：rider 是否是组寻路（GroupPath / MarchFollowConstraint）
        // 这种路径需要完整复制所有节点，不能只取终点
        if (riderNav.isInProgress() && (riderPath instanceof GroupPath
                || MarchFollowConstraint.profile(rider) != null)) {
            // PathNavigation.isInProgress is true only while a path is present and not done, so
            // riderPath is non-null here. A march-follow profile alone is enough to take this
            // branch, and a plain Path is then converted to a GroupPath.
            hyw$mirrorRiderGroupPath(camelNav, riderPath, desiredSpeed);
            hyw$logCamelControl(camel, rider, "mirror_group_path");
            return;
        }

        // 非组寻路：清理可能残留的组路径记录
        hyw$clearMirroredGroupPath(camelNav);

        // rider 有目标位置，且导航正在执行中 → 以同样目标去寻路
        // 仅当 isInProgress() == true 时才镜像该目标，避免使用未激活的陈旧位置
        if (riderNav.isInProgress() && target != null) {
            // Only an active rider navigation is followed, and target is known to be non-null
            // here.
            hyw$moveCamelNavigationTo(camelNav, target, desiredSpeed);
            hyw$logCamelControl(camel, rider, "mirror_navigation");
            return;
        }

        // rider 有直接移动意图（无导航目标）→ 骆驼移动到同一位置
        if (rider.getMoveControl().hasWanted()) {
            // Reached only when neither navigation branch applied, meaning the rider's movement is
            // driven directly through its move control.
            Vec3 wanted = new Vec3(rider.getMoveControl().getWantedX(), rider.getMoveControl().getWantedY(),
                    rider.getMoveControl().getWantedZ());
            // Non-finite coordinates are not forwarded; such a wanted point falls through to the
            // idle branch below.
            if (Double.isFinite(wanted.x) && Double.isFinite(wanted.y) && Double.isFinite(wanted.z)) {
                camelNav.stop();
                camel.getMoveControl().setWantedPosition(wanted.x, wanted.y, wanted.z, desiredSpeed);
                hyw$logCamelControl(camel, rider, "mirror_move_control");
                return;
            }
        }

        // rider 无任何移动意图 → 骆驼停止导航，水平速度衰减
        if (camelNav.isInProgress()) {
            // The camel's navigation is stopped only if running, so an idle camel is not stopped
            // again every tick.
            camelNav.stop();
            hyw$logCamelControl(camel, rider, "stop_idle_navigation");
        }
                // The horizontal velocity is quartered on every idle tick and the vertical
                // velocity is kept, so falling is unaffected; 0.4 becomes 0.1 and then 0.025 over
                // two ticks. This runs even when no navigation was stopped.
                Vec3 movement = camel.getDeltaMovement();
                camel.setDeltaMovement(movement.x * 0.25D, movement.y, movement.z * 0.25D);
                hyw$logCamelControl(camel, rider, "idle");
    }

    @org.spongepowered.asm.mixin.Unique
    private void hyw$mirrorRiderGroupPath(PathNavigation camelNav, Path riderPath, double desiredSpeed) {
        // The fast path applies only if the rider still holds the very Path object copied before
        // and the camel still runs the copy made from it; anything else reinstalls the path.
        Path camelCurrentPath = camelNav.getPath();
        if (hyw$mirroredRiderGroupPath == riderPath
                && hyw$mirroredCamelGroupPath != null
                && camelCurrentPath == hyw$mirroredCamelGroupPath) {
            // 已在镜像同一路径：双方进度对齐到较靠前的节点
            int sharedIndex = Math.max(riderPath.getNextNodeIndex(), hyw$mirroredCamelGroupPath.getNextNodeIndex());
            // Both paths move to the larger next-node index and never back. For example, with the
            // rider at node 5 and the camel at node 7, the rider's path is advanced to 7, so
            // whichever mover is ahead pulls the other along.
            if (riderPath.getNextNodeIndex() < sharedIndex) {
                riderPath.setNextNodeIndex(sharedIndex);
            }
            if (hyw$mirroredCamelGroupPath.getNextNodeIndex() < sharedIndex) {
                hyw$mirroredCamelGroupPath.setNextNodeIndex(sharedIndex);
            }
            // The path is already in place, so only the speed is refreshed.
            camelNav.setSpeedModifier(desiredSpeed);
            return;
        }

        GroupPath copiedPath;
        if (riderPath instanceof GroupPath groupPath) {
            // A GroupPath is copied together with its progress, so the camel gets its own path
            // object and does not share the rider's.
            copiedPath = groupPath.copyWithProgress();
        } else {
            // 将非 GroupPath 路径转为 GroupPath（保留全部节点和进度）后再交给骆驼
            java.util.List<Node> nodes = new java.util.ArrayList<>();
            // Every node from index 0 is copied, including those already passed, so node indices
            // match the rider's path and progress can be compared by index.
            for (int i = 0; i < riderPath.getNodeCount(); i++) {
                nodes.add(riderPath.getNode(i));
            }
            copiedPath = new GroupPath(nodes, riderPath.getTarget(), riderPath.canReach());
            // The rider's progress is carried over, so the camel starts at the same next node and
            // not at the start of the path.
            copiedPath.setNextNodeIndex(riderPath.getNextNodeIndex());
        }

        // The camel's current navigation is stopped before the copy is installed.
        camelNav.stop();
        if (camelNav.moveTo(copiedPath, desiredSpeed)) {
            hyw$mirroredRiderGroupPath = riderPath;
            // The recorded path is whatever navigation holds after moveTo if it is a GroupPath,
            // falling back to the copy; later identity checks compare against this object.
            Path installedPath = camelNav.getPath();
            hyw$mirroredCamelGroupPath = installedPath instanceof GroupPath groupPath ? groupPath : copiedPath;
        } else {
            // On failure both fields are cleared, so the next tick tries a full copy again and
            // does not take the fast path.
            hyw$mirroredRiderGroupPath = null;
            hyw$mirroredCamelGroupPath = null;
        }
    }

    @org.spongepowered.asm.mixin.Unique
    private void hyw$clearMirroredGroupPath(PathNavigation camelNav) {
        // The camel is stopped only while it still runs the mirrored copy, so a path installed
        // later by the non-group branches is left alone. This runs on every non-group tick, and
        // once the fields are null it only resets them.
        if (hyw$mirroredCamelGroupPath != null && camelNav.getPath() == hyw$mirroredCamelGroupPath) {
            camelNav.stop();
        }
        hyw$mirroredRiderGroupPath = null;
        hyw$mirroredCamelGroupPath = null;
    }

    /**
     * 让骆驼导航跟随到新的目标位置。
     * 已有相同目标且导航正在执行、未卡住时只更新速度，避免每 tick 都调用 moveTo 重算路径。
     */
    @org.spongepowered.asm.mixin.Unique
    private void hyw$moveCamelNavigationTo(PathNavigation camelNav, BlockPos target, double desiredSpeed) {
        // A null camel target never equals the target, which forces a fresh moveTo.
        BlockPos currentCamelTarget = camelNav.getTargetPos();
        // 已有相同且有效的目标，仅更新速度
        if (target.equals(currentCamelTarget)
                && camelNav.isInProgress()
                && !camelNav.isStuck()) {
            // Same target, still running and not stuck: only the speed changes, so the path is not
            // computed again every tick, while a stuck camel gets a new moveTo.
            camelNav.setSpeedModifier(desiredSpeed);
            return;
        }
        // The camel aims at the centre of the target block in x and z; target (10, 64, -3) becomes
        // (10.5, 64, -2.5).
        camelNav.moveTo(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, desiredSpeed);
    }

    @org.spongepowered.asm.mixin.Unique
    private double hyw$getCamelNavigationSpeed() {
        // The constant also appears in the control log as navSpeed.
        return 1.0D;
    }

    @org.spongepowered.asm.mixin.Unique
    private void hyw$logCamelControl(Camel camel, BaseCombatEntity rider, String phase) {
        // Besides the flag, logging happens only on ticks where tickCount is a multiple of 20, so
        // one line per second at the standard 20 ticks per second.
        if (!HywLogger.ENABLE_CAMEL_CONTROL_DEBUG || camel.level() == null || camel.tickCount % 20 != 0) {
            return;
        }
        PathNavigation riderNavigation = rider.getNavigation();
        PathNavigation camelNavigation = camel.getNavigation();
        Path riderPath = riderNavigation == null ? null : riderNavigation.getPath();
        Path camelPath = camelNavigation == null ? null : camelNavigation.getPath();
        // riderSpeed is the camel's own movement-speed attribute, so targetSpeed and baseSpeed
        // always print the same value.
        double camelSpeed = camel.getAttributeValue(Attributes.MOVEMENT_SPEED);
        double riderSpeed = camelSpeed;
        double navigationSpeed = hyw$getCamelNavigationSpeed();
        HywLogger.camelControlInfo(HywLogger.LOGGER,
                "CamelControlDebug | phase={} | camel={}#{} | rider={}#{} | camelPos=({},{},{}) | targetSpeed={} | baseSpeed={} | navSpeed={} | "
                        + "riderNavProgress={} | riderNavDone={} | riderNavStuck={} | riderTarget={} | riderPathTarget={} | riderPathCanReach={} | riderMoveWanted={} | riderWanted=({},{},{}) | "
                        + "camelNavProgress={} | camelNavDone={} | camelNavStuck={} | camelTarget={} | camelPathTarget={} | camelPathCanReach={} | camelMoveWanted={} | camelWanted=({},{},{}) | "
                        + "sitting={} | poseTransition={} | delta=({},{},{})",
                phase,
                camel.getType(), camel.getId(),
                rider.getType(), rider.getId(),
                hyw$fmt(camel.getX()), hyw$fmt(camel.getY()), hyw$fmt(camel.getZ()),
                hyw$fmt(riderSpeed), hyw$fmt(camelSpeed), hyw$fmt(navigationSpeed),
                riderNavigation != null && riderNavigation.isInProgress(),
                riderNavigation == null || riderNavigation.isDone(),
                riderNavigation != null && riderNavigation.isStuck(),
                riderNavigation == null ? null : riderNavigation.getTargetPos(),
                riderPath == null ? null : riderPath.getTarget(),
                riderPath != null && riderPath.canReach(),
                rider.getMoveControl().hasWanted(),
                hyw$fmt(rider.getMoveControl().getWantedX()),
                hyw$fmt(rider.getMoveControl().getWantedY()),
                hyw$fmt(rider.getMoveControl().getWantedZ()),
                camelNavigation != null && camelNavigation.isInProgress(),
                camelNavigation == null || camelNavigation.isDone(),
                camelNavigation != null && camelNavigation.isStuck(),
                camelNavigation == null ? null : camelNavigation.getTargetPos(),
                camelPath == null ? null : camelPath.getTarget(),
                camelPath != null && camelPath.canReach(),
                camel.getMoveControl().hasWanted(),
                hyw$fmt(camel.getMoveControl().getWantedX()),
                hyw$fmt(camel.getMoveControl().getWantedY()),
                hyw$fmt(camel.getMoveControl().getWantedZ()),
                camel.isCamelSitting(),
                camel.isInPoseTransition(),
                hyw$fmt(camel.getDeltaMovement().x),
                hyw$fmt(camel.getDeltaMovement().y),
                hyw$fmt(camel.getDeltaMovement().z));
    }

    @org.spongepowered.asm.mixin.Unique
    private void hyw$logCamelRidingRotation(Camel camel, BaseCombatEntity rider, Entity passenger, String phase,
                                            int seatIndex, boolean frontSeat, float forwardOffset, float yOffset,
                                            Vec3 seatOffset, Vec3 originalAttachment, Vec3 unrotatedOffset) {
        // Any int modulo 1 is 0, so only the flag and the level check gate this log, and it writes
        // on every call, including every attachment-point query.
        if (!HywLogger.ENABLE_CAMEL_RIDING_ROTATION_DEBUG || camel.level() == null || camel.tickCount % 1 != 0) {
            return;
        }
        LivingEntity target = rider.getTarget();
        Entity controller = camel.getControllingPassenger();
        Entity firstPassenger = camel.getFirstPassenger();
        float visualYaw = hyw$getSeatVisualYaw(camel);
        HywLogger.camelRidingRotationInfo(HywLogger.LOGGER,
                "CamelRidingRotDebug | side={} | phase={} | tick={} | camel={}#{} | passenger={}#{} | rider={}#{} | target={} | controller={} | firstPassenger={} | "
                        + "seatIndex={} | frontSeat={} | passengerCount={} | sitting={} | poseTransition={} | camelPos=({},{},{}) | camelDelta=({},{},{}) | "
                        + "camelYRot={} | camelYRotO={} | camelBody={} | camelBodyO={} | camelHead={} | camelHeadO={} | visualYaw={} | visualMinusBody={} | visualMinusYRot={} | "
                        + "riderYRot={} | riderBody={} | riderHead={} | riderSyncedMountYaw={} | forwardOffset={} | yOffset={} | seatOffset=({},{},{}) | originalAttachment={} | unrotatedOffset={} | passengerPos=({},{},{})",
                camel.level().isClientSide ? "client" : "server", phase, camel.tickCount,
                camel.getType(), camel.getId(),
                passenger.getType(), passenger.getId(),
                rider.getType(), rider.getId(),
                target == null ? "null" : target.getType() + "#" + target.getId(),
                controller == null ? "null" : controller.getType() + "#" + controller.getId(),
                firstPassenger == null ? "null" : firstPassenger.getType() + "#" + firstPassenger.getId(),
                seatIndex, frontSeat, camel.getPassengers().size(),
                camel.isCamelSitting(), camel.isInPoseTransition(),
                hyw$fmt(camel.getX()), hyw$fmt(camel.getY()), hyw$fmt(camel.getZ()),
                hyw$fmt(camel.getDeltaMovement().x), hyw$fmt(camel.getDeltaMovement().y), hyw$fmt(camel.getDeltaMovement().z),
                hyw$fmtYaw(camel.getYRot()), hyw$fmtYaw(camel.yRotO),
                hyw$fmtYaw(camel.yBodyRot), hyw$fmtYaw(camel.yBodyRotO),
                hyw$fmtYaw(camel.yHeadRot), hyw$fmtYaw(camel.yHeadRotO),
                hyw$fmtYaw(visualYaw),
                hyw$fmtYaw(Mth.wrapDegrees(visualYaw - camel.yBodyRot)),
                hyw$fmtYaw(Mth.wrapDegrees(visualYaw - camel.getYRot())),
                hyw$fmtYaw(rider.getYRot()), hyw$fmtYaw(rider.yBodyRot), hyw$fmtYaw(rider.yHeadRot),
                hyw$fmtYaw(rider.getSyncedMountedVehicleVisualBodyRot()),
                hyw$fmt(forwardOffset), hyw$fmt(yOffset),
                hyw$fmt(seatOffset.x), hyw$fmt(seatOffset.y), hyw$fmt(seatOffset.z),
                hyw$fmtVec(originalAttachment), hyw$fmtVec(unrotatedOffset),
                hyw$fmt(passenger.getX()), hyw$fmt(passenger.getY()), hyw$fmt(passenger.getZ()));
    }

    @org.spongepowered.asm.mixin.Unique
    private String hyw$fmtVec(Vec3 vec) {
        // A null vector prints as the text null, so the log call cannot fail on a missing vector.
        if (vec == null) {
            return "null";
        }
        return "(" + hyw$fmt(vec.x) + "," + hyw$fmt(vec.y) + "," + hyw$fmt(vec.z) + ")";
    }

    @org.spongepowered.asm.mixin.Unique
    private String hyw$fmt(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is; 12.3456
        // prints as 12.35.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    @org.spongepowered.asm.mixin.Unique
    private String hyw$fmtYaw(double value) {
        // The angle is wrapped into the range -180 to 180 before formatting, so 350 prints as
        // -10.00.
        return hyw$fmt(Mth.wrapDegrees(value));
    }
}
