/*
 * Coordinates how combat units and players alert nearby allies and react to being hit, keeping
 * per-entity alert state in a weak map keyed by entity. Events such as a target change, a hurt, a
 * projectile hit, or damage a player deals or takes either schedule work or share the enemy's
 * position at once. sharePosition offers the alert to formation members first and then to the
 * nearest eligible allies; each recipient that accepts may target the enemy or get an internal
 * move goal, and may relay the alert within the same group. The per-tick entry point runs moving
 * objectives, pending counters, path-failure returns and the timed return home before firing any
 * delayed support share.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.goals.CombatSurfaceMoveGoal;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.simulation.SimulationClock;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;
import minelio.hundred_years_war.main.utils.TargetListManager;

/**
 * Static-only holder; all per-entity data lives in STATES and is reached through getState.
 */
public final class CombatAlertCoordinator {
    /**
     * Delay, in the entity's own tickCount, between locking onto a target and broadcasting it; a
     * target taken at tick 500 is shared at tick 560.
     */
    private static final int SUPPORT_SHARE_DELAY_TICKS = 60;
    /**
     * Idle ticks, after arriving at an objective with no target, before the unit is sent back to
     * its saved position.
     */
    private static final int RETURN_AFTER_NO_TARGET_TICKS = 60;
    /**
     * After sharing or accepting a share, the entity neither shares nor receives for this many
     * ticks.
     */
    private static final int SUPPORT_COOLDOWN_TICKS = 100;
    /**
     * Used as the counterattack cooldown and also as the lifetime of a pending counter and of the
     * recorded recent attacker.
     */
    private static final int COUNTER_COOLDOWN_TICKS = 100;
    /**
     * Block radius used twice: to inflate the bounding box for the search and as an exact
     * squared-distance check, so entities in the box corners beyond 30 are excluded.
     */
    private static final double SUPPORT_RANGE = 30.0;
    /**
     * Cap on direct recipients per share call; formation recipients and nearby units count against
     * the same cap.
     */
    private static final int MAX_SUPPORT_RECIPIENTS = 2;
    /**
     * Chance that an accepting recipient relays the alert onward, ignoring its own support
     * cooldown.
     */
    private static final double CHAIN_SHARE_CHANCE = 0.5;
    /**
     * Multiplier on the follow-range attribute giving the furthest a unit travels for an alert; a
     * follow range of 16 allows 96 blocks.
     */
    private static final double MAX_ALERT_DISTANCE_FOLLOW_RANGE_MULTIPLIER = 6.0;

    /**
     * Goal priority for alert move goals; forced returns after a path failure use 1 instead.
     */
    private static final int INTERNAL_MOVE_ATTACK_PRIORITY = 3;

    /**
     * Weak keys let discarded entities drop out without explicit removal. The map is not
     * synchronized.
     */
    private static final Map<LivingEntity, AlertState> STATES = new WeakHashMap<>();

    private CombatAlertCoordinator() {
    }

    /**
     * Removes formation-response state and every alert entry whose entity's level belongs to this
     * server; entries belonging to other servers stay.
     */
    public static void clear(MinecraftServer server) {
        FormationCombatResponse.clear(server);
        STATES.keySet().removeIf(entity -> entity.level().getServer() == server);
    }

    /**
     * Per-tick driver for a combat unit. Movement, counter and return handling run only for units
     * that are neither grouped in a formation nor tactically managed by an army; the support-share
     * step at the end runs for all.
     */
    public static void tick(BaseCombatEntity entity) {
        if (!isServerEntity(entity)) {
            return;
        }

        // Non-combat units have any leftover alert move and saved return position cleared every
        // tick.
        if (entity instanceof NonCombatUnit) {
            clearNonCombatAlertState(entity);
            return;
        }

        AlertState state = getState(entity);
        // Formation logic ticks before the grouped check, so a unit that joins a formation this
        // tick already skips the solo handling below.
        FormationCombatResponse.tick(entity);
        if (!FormationCombatResponse.grouped(entity) && !ArmyManager.isTacticallyManaged(entity)) {
            tickMovingObjective(entity, state);
            tickPendingCounter(entity, state);
            // A path-failure return that was just issued or is still waiting ends the tick,
            // skipping the timed return and support sharing.
            if (processPathFailureReturn(entity, state)) {
                return;
            }
            tickReturnToSavedPosition(entity, state);
        }
        LivingEntity target = pendingSupportTarget(state);
        // With nothing pending, this only schedules a share for the current target; the share
        // itself fires on a later tick.
        if (target == null) {
            scheduleSupportShareIfReady(entity, state);
            return;
        }

        long currentTick = entity.tickCount;
        // Waits until the scheduled tick; a pending target always has a real share time, because
        // both fields are set together.
        if (currentTick < state.pendingSupportShareAt) {
            return;
        }
        // The pending share is consumed before the checks below, so a failed check drops it
        // instead of retrying; a new one can be scheduled on a later tick.
        clearPendingSupportShare(state);

        if (isSupportCooldownActive(state, currentTick)) {
            return;
        }

        // The share only goes out if the scheduled target is still alive, still this unit's
        // current target, and still attackable.
        if (!isActiveTarget(target)
                || entity.getHywTarget() != target
                || !entity.isValidOrForcedAttackTarget(target)) {
            return;
        }

        CombatSurfaceTarget targetPos = CombatSurfaceTarget.capture(target);
        FormationCombatResponse.onObservedTarget(entity, target);
        // The group id ties this share and any relayed shares together.
        UUID groupId = createAlertGroupId(entity, targetPos, target, "support");
        sharePosition(entity, targetPos, target, groupId, new HashSet<>(), false);
    }

    /**
     * Schedules a delayed support share for the current target unless one is already pending or
     * the support cooldown runs. With a valid target at tick 1000, the share is set for tick 1060.
     */
    private static void scheduleSupportShareIfReady(BaseCombatEntity entity, AlertState state) {
        LivingEntity target = entity.getHywTarget();
        long currentTick = entity.tickCount;
        if (pendingSupportTarget(state) != null || isSupportCooldownActive(state, currentTick)) {
            return;
        }
        if (!isActiveTarget(target) || target == entity || !entity.isValidOrForcedAttackTarget(target)) {
            return;
        }

        state.pendingSupportTarget = new WeakReference<>(target);
        state.pendingSupportShareAt = currentTick + SUPPORT_SHARE_DELAY_TICKS;
    }

    /**
     * On a valid new target, restarts the share delay, so switching between targets keeps pushing
     * the share back. An active cooldown cancels any pending share instead. Invalid targets leave
     * the pending share untouched.
     */
    public static void onTargetChanged(BaseCombatEntity entity, @Nullable LivingEntity oldTarget, @Nullable LivingEntity newTarget) {
        if (!isServerEntity(entity) || entity instanceof NonCombatUnit) {
            return;
        }

        AlertState state = getState(entity);
        if (!isActiveTarget(newTarget) || newTarget == entity || !entity.isValidOrForcedAttackTarget(newTarget)) {
            return;
        }

        long currentTick = entity.tickCount;
        if (isSupportCooldownActive(state, currentTick)) {
            clearPendingSupportShare(state);
            return;
        }

        // Reporting the same pending target again keeps its original share time.
        if (pendingSupportTarget(state) == newTarget && state.pendingSupportShareAt != Long.MIN_VALUE) {
            return;
        }

        state.pendingSupportTarget = new WeakReference<>(newTarget);
        state.pendingSupportShareAt = currentTick + SUPPORT_SHARE_DELAY_TICKS;
    }

    /**
     * Handles damage to auto-combat units. It marks the attacker hostile and records it as the
     * recent attacker. Then either the formation answers, or a counterattack is queued, but the
     * counter only happens if the unit had no target.
     */
    public static void onHurt(
            BaseCombatEntity entity,
            DamageSource source,
            boolean hadTargetBeforeHurt
    ) {
        if (!isServerEntity(entity) || source == null || entity instanceof NonCombatUnit || !entity.isAutoCombatStrategy()) {
            return;
        }

        LivingEntity attacker = resolveDamageSourceTarget(source);
        if (!canRetaliateAgainst(entity, attacker)) {
            return;
        }
        TemporaryHostileTargetManager.markHostile(entity, attacker);
        AlertState state = getState(entity);
        state.recentAttacker = attacker.getUUID();
        // This expiry is on the simulation clock, not tickCount; recentAttacker compares against
        // the same clock.
        state.attackerUntil = SimulationClock.now(entity.level().getServer()) + COUNTER_COOLDOWN_TICKS;

        // When the formation takes the threat, the attacker's position is shared at once and no
        // solo counter is queued.
        if (FormationCombatResponse.onThreat(entity, attacker)) {
            CombatSurfaceTarget targetPos = CombatSurfaceTarget.capture(attacker);
            UUID groupId = createAlertGroupId(entity, targetPos, attacker, "formation_counter");
            sharePosition(entity, targetPos, attacker, groupId, new HashSet<>(), false);
            return;
        }
        // A unit that is already fighting keeps its target; the hit only marks and records the
        // attacker.
        if (hadTargetBeforeHurt || hasCurrentTarget(entity)) {
            return;
        }

        long currentTick = entity.tickCount;
        if (currentTick < state.counterCooldownUntil) {
            return;
        }

        if (!canAcceptInternalMoveAttack(entity)) {
            return;
        }

        // The counter stays pending for up to 100 ticks. Allies are alerted first, then
        // tickPendingCounter tries to act within this same call.
        state.pendingCounterEnemy = attacker.getUUID();
        state.pendingCounterUntil = currentTick + COUNTER_COOLDOWN_TICKS;
        CombatSurfaceTarget observed = CombatSurfaceTarget.capture(attacker);
        sharePosition(entity, observed, attacker, createAlertGroupId(entity, observed, attacker, "counter_observed"), new HashSet<>(), false);
        tickPendingCounter(entity, state);
    }

    /**
     * Counts as already having a target only if one is current at the moment of the hit.
     */
    public static void onProjectileHit(BaseCombatEntity entity, DamageSource source) {
        onHurt(entity, source, hasCurrentTarget(entity));
    }

    /**
     * Returns the attacker recorded by onHurt while its simulation-clock window is open and it is
     * still a valid retaliation target, else null. The lookup is by UUID in the entity's own
     * level, so an attacker in another level yields null.
     */
    @Nullable
    public static LivingEntity recentAttacker(BaseCombatEntity entity) {
        AlertState state = STATES.get(entity);
        if (state == null || state.recentAttacker == null
                || SimulationClock.now(entity.level().getServer()) >= state.attackerUntil
                || !(entity.level() instanceof ServerLevel level)) {
            return null;
        }
        Entity attacker = level.getEntity(state.recentAttacker);
        return attacker instanceof LivingEntity living && canRetaliateAgainst(entity, living) ? living : null;
    }

    /**
     * A player's attack shares the target position with nearby units, limited only by the player's
     * support cooldown, which sharePosition sets when anyone could be recruited.
     */
    public static void onPlayerDamageDealt(Player player, @Nullable LivingEntity target) {
        if (!isServerEntity(player) || !canPlayerAlertAgainst(player, target)) {
            return;
        }

        AlertState state = getState(player);
        long currentTick = player.tickCount;
        if (isSupportCooldownActive(state, currentTick)) {
            return;
        }

        CombatSurfaceTarget targetPos = CombatSurfaceTarget.capture(target);
        UUID groupId = createAlertGroupId(player, targetPos, target, "player_attack");
        sharePosition(player, targetPos, target, groupId, new HashSet<>(), false);
    }

    /**
     * Shares the attacker's position when a player is hurt. The player's counter cooldown is set
     * before the share, so it applies even when nobody accepts.
     */
    public static void onPlayerHurt(Player player, DamageSource source) {
        if (!isServerEntity(player) || source == null) {
            return;
        }

        AlertState state = getState(player);
        long currentTick = player.tickCount;
        if (currentTick < state.counterCooldownUntil) {
            return;
        }

        LivingEntity attacker = resolveDamageSourceTarget(source);
        if (!canPlayerAlertAgainst(player, attacker)) {
            return;
        }

        CombatSurfaceTarget targetPos = CombatSurfaceTarget.capture(attacker);
        UUID groupId = createAlertGroupId(player, targetPos, attacker, "player_counter");
        state.counterCooldownUntil = currentTick + COUNTER_COOLDOWN_TICKS;
        sharePosition(player, targetPos, attacker, groupId, new HashSet<>(), false);
    }

    /**
     * The attacker must be live and not the retaliator. It must also not be fully submerged,
     * blacklisted or under relation protection. A BaseCombatSupport attacker must also not be
     * neutral.
     */
    private static boolean canRetaliateAgainst(BaseCombatEntity retaliator, @Nullable LivingEntity attacker) {
        if (!isActiveTarget(attacker) || attacker == retaliator) {
            return false;
        }
        if (CombatTargetingHelper.fullySubmerged(attacker)) {
            return false;
        }
        // An armed galley hit by a non-galley keeps its current target when that target is one it
        // prioritizesHull for, can see and may attack, so the hit cannot pull it away.
        if (retaliator instanceof AbstractGalleyEntity ship
                && ship.hasShipWeapons()
                && !(attacker instanceof AbstractGalleyEntity)) {
            LivingEntity current = ship.getHywTarget();
            if (ship.prioritizesHull(current)
                    && ship.hasCombatTargetVisibility(current)
                    && ship.isValidOrForcedAttackTarget(current)) {
                return false;
            }
        }
        if (CombatTargetingHelper.isBlacklistedTarget(retaliator, attacker)) {
            return false;
        }
        if (ServerRelationHelper.isRelationProtected(retaliator, attacker)) {
            return false;
        }
        return !(attacker instanceof BaseCombatSupport) || !ServerRelationHelper.isNeutralRelation(retaliator, attacker);
    }

    /**
     * Broadcasts an enemy position and returns how many recipients accepted. visited is shared
     * across the whole chain, so no entity is asked twice in one alert. If the formation accepts
     * 1, at most 1 nearby ally is picked; if that ally accepts and rolls below 0.5, it re-shares
     * to its own neighbours.
     */
    private static int sharePosition(
            LivingEntity sharer,
            CombatSurfaceTarget targetPos,
            @Nullable LivingEntity enemy,
            UUID groupId,
            Set<UUID> visited,
            boolean ignoreSharerCooldown
    ) {
        if (!isServerEntity(sharer) || groupId == null) {
            return 0;
        }

        long currentTick = sharer.tickCount;
        AlertState sharerState = getState(sharer);
        // Relayed shares pass true, because the relaying recipient has just started its own
        // cooldown in acceptSharedPosition.
        if (!ignoreSharerCooldown && isSupportCooldownActive(sharerState, currentTick)) {
            return 0;
        }
        if (!canShareSupportPosition(sharer)) {
            return 0;
        }

        // The sharer is marked visited first so no recipient can alert it back.
        visited.add(sharer.getUUID());
        int accepted = FormationCombatResponse.share(sharer, enemy, visited, MAX_SUPPORT_RECIPIENTS);
        List<BaseCombatEntity> recipients = findSupportRecipients(
                sharer,
                targetPos,
                visited,
                MAX_SUPPORT_RECIPIENTS - accepted
        );
        // With no candidates and no formation acceptance, no cooldown is set, so the sharer may
        // try again next tick.
        if (recipients.isEmpty() && accepted == 0) {
            return 0;
        }

        // The cooldown starts even if every listed recipient then declines.
        sharerState.supportCooldownUntil = currentTick + SUPPORT_COOLDOWN_TICKS;
        for (BaseCombatEntity recipient : recipients) {
            if (acceptSharedPosition(recipient, targetPos, enemy, groupId, visited)) {
                accepted++;
                // Each relay hop rolls independently, so a chain two hops deep happens with
                // probability 0.25 along a path; visited and cooldowns end the recursion.
                if (recipient.getRandom().nextDouble() < CHAIN_SHARE_CHANCE) {
                    sharePosition(recipient, targetPos, enemy, groupId, visited, true);
                }
            }
        }
        return accepted;
    }

    /**
     * Returns whether one recipient takes the alert. A named enemy must be a selectable
     * retaliation target; the recipient then targets it and, if it can't attack it yet, also moves
     * toward the position. With no enemy, only the move is tried. Accepting marks it visited,
     * starts its cooldown and clears its pending share.
     */
    private static boolean acceptSharedPosition(
            BaseCombatEntity recipient,
            CombatSurfaceTarget targetPos,
            @Nullable LivingEntity enemy,
            UUID groupId,
            Set<UUID> visited
    ) {
        if (!isServerEntity(recipient) || groupId == null) {
            return false;
        }
        if (!canReceiveSharedPosition(recipient, targetPos, visited)) {
            return false;
        }

        // The hostile mark is applied even when the enemy then proves not selectable.
        boolean known = isActiveTarget(enemy) && canRetaliateAgainst(recipient, enemy);
        if (known) {
            TemporaryHostileTargetManager.markHostile(recipient, enemy);
        }
        boolean admitted = known && CombatTargetAccess.evaluate(recipient, enemy).selectable();
        // A named enemy that cannot be admitted rejects the alert outright instead of falling back
        // to a plain move.
        if (enemy != null && !admitted) {
            return false;
        }

        // A move is only issued when there is no admitted enemy or it can't be attacked from here,
        // and the position is in range and reachable.
        boolean moved = (!admitted || !CombatTargetAccess.canAttackNow(recipient, enemy))
                && canReachAlertPosition(recipient, targetPos)
                && issueInternalMoveAttack(recipient, targetPos, groupId, false);
        if (admitted && recipient.isValidOrForcedAttackTarget(enemy)) {
            recipient.setHywTarget(enemy);
        }
        if (!moved && !admitted) {
            return false;
        }
        // Must come after issueInternalMoveAttack, which resets movementEnemy to null; it lets
        // tickMovingObjective track the enemy if it moves.
        if (moved && enemy != null) {
            getState(recipient).movementEnemy = enemy.getUUID();
        }

        visited.add(recipient.getUUID());
        AlertState state = getState(recipient);
        state.supportCooldownUntil = recipient.tickCount + SUPPORT_COOLDOWN_TICKS;
        clearPendingSupportShare(state);
        return true;
    }

    /**
     * Allies in SUPPORT_RANGE with a protected relation to the sharer that can receive now, sorted
     * nearest first and capped at limit, which is clamped at zero.
     */
    private static List<BaseCombatEntity> findSupportRecipients(
            LivingEntity sharer,
            CombatSurfaceTarget targetPos,
            Set<UUID> visited,
            int limit
    ) {
        AABB area = sharer.getBoundingBox().inflate(SUPPORT_RANGE);
        return sharer.level().getEntitiesOfClass(BaseCombatEntity.class, area, candidate ->
                        candidate != sharer
                                && isWithinSupportRange(sharer, candidate)
                                && ServerRelationHelper.isRelationProtected(sharer, candidate)
                                && canReceiveSharedPosition(candidate, targetPos, visited)
                ).stream()
                .sorted(Comparator.comparingDouble(candidate -> physicalDistanceSqr(sharer, candidate)))
                .limit(Math.max(0, limit))
                .toList();
    }

    /**
     * Players pass the crew check; only BaseCombatEntity sharers must be able to run
     * crew-dependent logic.
     */
    private static boolean canShareSupportPosition(LivingEntity entity) {
        return entity != null
                && entity.isAlive()
                && !entity.isRemoved()
                && !(entity instanceof NonCombatUnit)
                && (!(entity instanceof BaseCombatEntity combatEntity) || combatEntity.canExecuteCrewDependentLogic());
    }

    /**
     * Requires a server-side, solo, auto-combat unit not yet visited and not on support cooldown,
     * with no target. It must have no follow, patrol, hold or forced-attack order, and at most a
     * replaceable alert move queued. A null position skips the range check.
     */
    private static boolean canReceiveSharedPosition(
            BaseCombatEntity recipient,
            CombatSurfaceTarget targetPos,
            Set<UUID> visited
    ) {
        if (!isServerEntity(recipient)
                || recipient instanceof NonCombatUnit
                || FormationCombatResponse.grouped(recipient)
                || ArmyManager.isTacticallyManaged(recipient)
                || visited.contains(recipient.getUUID())) {
            return false;
        }

        long currentTick = recipient.tickCount;
        if (isSupportCooldownActive(getState(recipient), currentTick)) {
            return false;
        }

        if (!recipient.isAutoCombatStrategy()
                || !recipient.canExecuteCrewDependentLogic()
                || recipient.isArmyRecallFrozen()
                || recipient.isNoAi()
                || BaseCombatAiControl.isDisabled(recipient.level().getServer())
                || recipient.getFollowTarget() != null
                || recipient.getFollowVehicleTarget() != null
                || !recipient.getPatrolPoints().isEmpty()
                || !recipient.getNavyPatrolPoints().isEmpty()
                || recipient.isForceAttackTarget()
                || recipient.commandHold()
                || recipient.isHolding()
                || !canUseOrReplaceInternalMoveAttack(recipient)) {
            return false;
        }

        if (hasCurrentTarget(recipient)) {
            return false;
        }
        return targetPos == null || withinAlertRange(recipient, targetPos);
    }

    /**
     * Same order and strategy checks as receiving, plus alive and not removed, but without the
     * visited and cooldown checks; gates every internal move.
     */
    private static boolean canAcceptInternalMoveAttack(BaseCombatEntity entity) {
        return isServerEntity(entity)
                && entity.isAlive()
                && !entity.isRemoved()
                && !(entity instanceof NonCombatUnit)
                && !FormationCombatResponse.grouped(entity)
                && !ArmyManager.isTacticallyManaged(entity)
                && entity.isAutoCombatStrategy()
                && entity.canExecuteCrewDependentLogic()
                && !entity.isArmyRecallFrozen()
                && !entity.isNoAi()
                && !BaseCombatAiControl.isDisabled(entity.level().getServer())
                && entity.getFollowTarget() == null
                && entity.getFollowVehicleTarget() == null
                && entity.getPatrolPoints().isEmpty()
                && entity.getNavyPatrolPoints().isEmpty()
                && !entity.isForceAttackTarget()
                && !hasCurrentTarget(entity)
                && !entity.commandHold()
                && !entity.isHolding()
                && canUseOrReplaceInternalMoveAttack(entity);
    }

    private static boolean issueInternalMoveAttack(
            BaseCombatEntity entity,
            CombatSurfaceTarget targetPos,
            UUID groupId,
            boolean returnToSavedPosition
    ) {
        // Delegates with forceReturn false, so the normal alert priority is used.
        return issueInternalMoveAttack(entity, targetPos, groupId, returnToSavedPosition, false);
    }

    /**
     * Issues a move goal toward targetPos. An outgoing move saves the current spot as home only if
     * none is saved, so chained alerts keep the first home; returns keep it. Naval targets get a
     * CombatSurfaceMoveGoal, others a MoveToBlockGoal. movementEnemy is cleared here, so callers
     * set it afterwards.
     */
    private static boolean issueInternalMoveAttack(
            BaseCombatEntity entity,
            CombatSurfaceTarget targetPos,
            UUID groupId,
            boolean returnToSavedPosition,
            boolean forceReturn
    ) {
        // canAcceptInternalMoveAttack refuses units with a current target, so even a forced return
        // is not issued while fighting.
        if (!canAcceptInternalMoveAttack(entity) || targetPos == null || groupId == null
                || !CombatSurfaceTarget.canMove(entity, targetPos)) {
            return false;
        }
        // A non-empty queue must give up its current alert move, or nothing is issued.
        if (!entity.getGoalQueue().isEmpty() && !entity.clearCurrentCombatAlertMoveCommand()) {
            return false;
        }

        if (returnToSavedPosition) {
            entity.markCombatAlertObjectivePending();
        } else {
            entity.rememberCombatAlertReturnPositionIfAbsent();
            entity.markCombatAlertObjectivePending();
        }
        // Pathing tasks held for this entity by its owner's task manager are cleared before the
        // new goal is added.
        PathingTaskManagerRegistry.getInstance()
                .getTaskManager(entity.getOwnerUUID())
                .clearTasksForEntity(entity);
        int priority = forceReturn ? 1 : INTERNAL_MOVE_ATTACK_PRIORITY;
        if (CombatSurfaceTarget.requiresNavalMovement(entity, targetPos)) {
            entity.addCustomGoal(priority, new CombatSurfaceMoveGoal(
                    entity,
                    targetPos,
                    groupId,
                    true,
                    returnToSavedPosition
            ));
        } else {
            MoveToBlockGoal moveGoal = new MoveToBlockGoal(entity, 1.0, groupId, true, returnToSavedPosition);
            moveGoal.setTargetPos(targetPos.blockPosition(entity.level()));
            entity.addCustomGoal(priority, moveGoal);
        }
        AlertState state = getState(entity);
        state.movementTarget = targetPos;
        state.movementEnemy = null;
        return true;
    }

    /**
     * Called when an alert move cannot find a path. It only applies to a unit with no target, on
     * its current alert move, with a return target. It drops all targets and force-attack, and
     * flags the return for processPathFailureReturn on a later tick.
     */
    public static boolean requestReturnAfterPathFailure(BaseCombatEntity entity) {
        if (!isServerEntity(entity) || hasCurrentTarget(entity) || !entity.isCurrentCommandedCombatAlertMove()
                || entity.getCombatAlertReturnTarget() == null) {
            return false;
        }
        entity.setHywTarget(null);
        entity.setTarget(null);
        entity.setForceAttackTarget(false);
        getState(entity).pathFailureReturnPending = true;
        return true;
    }

    /**
     * Returns true when the tick should stop here. The flag is cleared first and set again only
     * while the return spot is not yet movable, so the unit keeps waiting. If issuing the forced
     * return fails, the alert move and the saved return position are both dropped.
     */
    private static boolean processPathFailureReturn(BaseCombatEntity entity, AlertState state) {
        if (!state.pathFailureReturnPending || hasCurrentTarget(entity)) {
            return false;
        }
        state.pathFailureReturnPending = false;

        CombatSurfaceTarget returnPos = entity.getCombatAlertReturnTarget();
        if (returnPos == null || !entity.isCurrentCommandedCombatAlertMove()) {
            return false;
        }
        if (!CombatSurfaceTarget.canMove(entity, returnPos)) {
            state.pathFailureReturnPending = true;
            return true;
        }

        UUID groupId = createAlertGroupId(entity, returnPos, null, "unreachable_return");
        if (!issueInternalMoveAttack(entity, returnPos, groupId, true, true)) {
            entity.clearCurrentCombatAlertMoveCommand();
            entity.clearCombatAlertReturnPosition();
            return false;
        }
        return true;
    }

    /**
     * Acts on a queued counter. It is dropped when expired, when other orders fill the queue, or
     * when the attacker is gone or invalid. It waits while the unit cannot take moves, the
     * attacker is not selectable, or the position is out of reach. If it can attack now it just
     * targets; otherwise it moves and alerts allies.
     */
    private static void tickPendingCounter(BaseCombatEntity entity, AlertState state) {
        if (state.pendingCounterEnemy == null || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // pendingCounterUntil is in tickCount; a hit at tick 300 keeps the counter alive through
        // tick 399.
        if (entity.tickCount >= state.pendingCounterUntil
                || !canUseOrReplaceInternalMoveAttack(entity)) {
            state.pendingCounterEnemy = null;
            return;
        }

        Entity found = level.getEntity(state.pendingCounterEnemy);
        if (!(found instanceof LivingEntity attacker) || !canRetaliateAgainst(entity, attacker)) {
            state.pendingCounterEnemy = null;
            return;
        }
        if (!canAcceptInternalMoveAttack(entity)) {
            return;
        }

        CombatSurfaceTarget target = CombatSurfaceTarget.capture(attacker);
        if (!CombatTargetAccess.evaluate(entity, attacker).selectable()) {
            return;
        }
        if (entity.isValidTarget(attacker) && CombatTargetAccess.canAttackNow(entity, attacker)) {
            entity.setHywTarget(attacker);
            state.pendingCounterEnemy = null;
            // Targeting directly starts the counter cooldown just as a move does.
            state.counterCooldownUntil = entity.tickCount + COUNTER_COOLDOWN_TICKS;
            return;
        }
        if (!canReachAlertPosition(entity, target)) {
            return;
        }

        UUID groupId = createAlertGroupId(entity, target, attacker, "counter");
        if (!issueInternalMoveAttack(entity, target, groupId, false)) {
            return;
        }
        state.pendingCounterEnemy = null;
        // Set after the issue call, which clears movementEnemy.
        state.movementEnemy = attacker.getUUID();
        state.counterCooldownUntil = entity.tickCount + COUNTER_COOLDOWN_TICKS;
        sharePosition(entity, target, attacker, groupId, new HashSet<>(), false);
    }

    /**
     * While an alert move runs free of other orders, re-checks the objective every 20 ticks. A
     * chased enemy's live position replaces the target, or null if it is gone. An unmoved target
     * that remainsConnected is kept. Otherwise the move ends, the current spot becomes home, the
     * objective counts as arrived, and a new move is tried.
     */
    private static void tickMovingObjective(BaseCombatEntity entity, AlertState state) {
        if (!entity.isCurrentCommandedCombatAlertMove()
                || state.movementTarget == null
                || entity.tickCount < state.nextMovementCheck
                || entity.commandHold()
                || entity.isHolding()
                || entity.isArmyRecallFrozen()
                || entity.isNoAi()
                || entity.isForceAttackTarget()
                || entity.getFollowTarget() != null
                || entity.getFollowVehicleTarget() != null
                || !entity.getPatrolPoints().isEmpty()
                || !entity.getNavyPatrolPoints().isEmpty()) {
            return;
        }

        // The first check runs at once because nextMovementCheck starts at 0.
        state.nextMovementCheck = entity.tickCount + 20;
        CombatSurfaceTarget target = state.movementTarget;
        if (state.movementEnemy != null && entity.level() instanceof ServerLevel level) {
            Entity enemy = level.getEntity(state.movementEnemy);
            target = enemy instanceof LivingEntity living && isActiveTarget(living)
                    ? CombatSurfaceTarget.capture(living)
                    : null;
        }
        // Compared against the stored movementTarget with tolerance 1.0; a successful replan
        // stores the new target through issueInternalMoveAttack.
        boolean moved = target != null && !state.movementTarget.sameTarget(target, 1.0);
        if (target != null && !moved && CombatSurfaceTarget.remainsConnected(entity, target)) {
            return;
        }
        boolean returning = entity.isCurrentCommandedCombatAlertReturnMove();
        UUID enemy = state.movementEnemy;
        // Nothing changes if the current alert move cannot be cleared.
        if (!entity.clearCurrentCombatAlertMoveCommand()) {
            return;
        }
        // A naval position becomes the navy home anchor; otherwise its block position, or null,
        // becomes the command home.
        CombatSurfaceTarget current = CombatSurfaceTarget.capture(entity);
        if (current != null && current.isNaval()) {
            entity.setNavyHomeAnchor(current.anchor());
        } else {
            entity.setCommandHomePosition(current == null ? null : current.blockPosition(entity.level()));
        }
        entity.markCombatAlertObjectiveArrived();
        if (target != null
                && CombatSurfaceTarget.canMove(entity, target)
                && issueInternalMoveAttack(
                        entity,
                        target,
                        createAlertGroupId(entity, target, null, "surface_replan"),
                        returning
                )) {
            // Restored because issueInternalMoveAttack nulls movementEnemy.
            state.movementEnemy = enemy;
        } else if (!returning && enemy != null && target != null) {
            state.pendingCounterEnemy = enemy;
            state.pendingCounterUntil = entity.tickCount + COUNTER_COOLDOWN_TICKS;
        }
    }

    /**
     * Allowed with no commanded goal and an empty queue, or when the only queued item is the
     * current alert move, which can be replaced.
     */
    private static boolean canUseOrReplaceInternalMoveAttack(BaseCombatEntity entity) {
        return (entity.getCurrentCommandedGoal() == null && entity.getGoalQueue().isEmpty())
                || (entity.isCurrentCommandedCombatAlertMove() && entity.getGoalQueue().size() == 1);
    }

    /**
     * Sends a unit home once it has arrived at an alert objective and stayed targetless and free
     * for RETURN_AFTER_NO_TARGET_TICKS. Any disqualifying condition resets the timer. The first
     * idle tick 200 starts it, and the return is issued at tick 260 or later; a failed issue
     * leaves the timer running, so it retries each tick.
     */
    private static void tickReturnToSavedPosition(BaseCombatEntity entity, AlertState state) {
        if (!entity.hasCombatAlertReturnPosition()) {
            state.noTargetSince = Long.MIN_VALUE;
            return;
        }
        if (hasCurrentTarget(entity)) {
            state.noTargetSince = Long.MIN_VALUE;
            return;
        }
        if (!entity.hasCombatAlertObjectiveArrived() || entity.isCurrentCommandedCombatAlertReturnMove()) {
            state.noTargetSince = Long.MIN_VALUE;
            return;
        }
        if (!canAcceptInternalMoveAttack(entity)) {
            state.noTargetSince = Long.MIN_VALUE;
            return;
        }

        long currentTick = entity.tickCount;
        if (state.noTargetSince == Long.MIN_VALUE) {
            state.noTargetSince = currentTick;
            return;
        }
        if (currentTick - state.noTargetSince < RETURN_AFTER_NO_TARGET_TICKS) {
            return;
        }

        CombatSurfaceTarget returnPos = entity.getCombatAlertReturnTarget();
        if (returnPos == null) {
            state.noTargetSince = Long.MIN_VALUE;
            return;
        }
        UUID groupId = createAlertGroupId(entity, returnPos, null, "return");
        if (issueInternalMoveAttack(entity, returnPos, groupId, true)) {
            state.noTargetSince = Long.MIN_VALUE;
        }
    }

    private static boolean canReachAlertPosition(BaseCombatEntity entity, CombatSurfaceTarget targetPos) {
        return withinAlertRange(entity, targetPos) && CombatSurfaceTarget.canMove(entity, targetPos);
    }

    /**
     * A missing or sub-1 follow range counts as 1, so the limit is at least 6 blocks. Squared
     * world-space distances are compared, and a position with no world location counts as out of
     * range.
     */
    private static boolean withinAlertRange(BaseCombatEntity entity, CombatSurfaceTarget targetPos) {
        if (!isServerEntity(entity) || targetPos == null) {
            return false;
        }

        double followRange;
        AttributeInstance followRangeAttribute = entity.getAttribute(Attributes.FOLLOW_RANGE);
        followRange = Math.max(1.0, followRangeAttribute == null ? 0.0 : followRangeAttribute.getValue());
        double maxDistance = followRange * MAX_ALERT_DISTANCE_FOLLOW_RANGE_MULTIPLIER;
        Vec3 entityWorld = SableEntityRotationCompat.getEntityWorldPosition(entity);
        Vec3 targetWorld = targetPos.position(entity.level());
        return targetWorld != null && entityWorld.distanceToSqr(targetWorld) <= maxDistance * maxDistance;
    }

    private static boolean isWithinSupportRange(LivingEntity sharer, BaseCombatEntity candidate) {
        return physicalDistanceSqr(sharer, candidate) <= SUPPORT_RANGE * SUPPORT_RANGE;
    }

    /**
     * Squared distance between world positions from SableEntityRotationCompat, used for the range
     * filter and the nearest-first sort.
     */
    private static double physicalDistanceSqr(LivingEntity left, LivingEntity right) {
        Vec3 leftWorld = SableEntityRotationCompat.getEntityWorldPosition(left);
        Vec3 rightWorld = SableEntityRotationCompat.getEntityWorldPosition(right);
        return leftWorld.distanceToSqr(rightWorld);
    }

    /**
     * Either getHywTarget or getTarget being live marks the unit as busy.
     */
    public static boolean hasCurrentTarget(BaseCombatEntity entity) {
        return isActiveTarget(entity.getHywTarget()) || isActiveTarget(entity.getTarget());
    }

    /**
     * Clears pending shares, counters, path-failure and movement tracking, the alert move and the
     * saved return spot; cooldowns and the recent attacker are left.
     */
    private static void clearNonCombatAlertState(BaseCombatEntity entity) {
        AlertState state = getState(entity);
        clearPendingSupportShare(state);
        state.noTargetSince = Long.MIN_VALUE;
        state.pathFailureReturnPending = false;
        state.pendingCounterEnemy = null;
        state.movementTarget = null;
        state.movementEnemy = null;
        if (entity.isCurrentCommandedCombatAlertMove()) {
            entity.clearCurrentCombatAlertMoveCommand();
        }
        entity.clearCombatAlertReturnPosition();
    }

    /**
     * Null, dead and removed entities all count as inactive.
     */
    private static boolean isActiveTarget(@Nullable LivingEntity target) {
        return target != null && target.isAlive() && !target.isRemoved();
    }

    /**
     * The causing entity wins over the direct one, so a projectile with a living shooter resolves
     * to the shooter; an ownerless living direct entity is the fallback.
     */
    @Nullable
    private static LivingEntity resolveDamageSourceTarget(DamageSource source) {
        Entity sourceEntity = source.getEntity();
        if (sourceEntity instanceof LivingEntity livingEntity) {
            return livingEntity;
        }

        Entity directEntity = source.getDirectEntity();
        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        if (directEntity instanceof LivingEntity directLivingEntity) {
            return directLivingEntity;
        }
        return null;
    }

    /**
     * Builds a name-based UUID from reason, dimension, source, target UUID or "pos", position
     * anchor and the source's tickCount. The same inputs on the same tick always give the same id;
     * a different tick or reason gives a different one.
     */
    private static UUID createAlertGroupId(LivingEntity source, CombatSurfaceTarget targetPos, @Nullable LivingEntity target, String reason) {
        String dimensionKey = source.level() instanceof ServerLevel serverLevel
                ? serverLevel.dimension().location().toString()
                : "unknown";
        String targetKey = target == null ? "pos" : target.getUUID().toString();
        String key = "combat_alert:"
                + reason + ":"
                + dimensionKey + ":"
                + source.getUUID() + ":"
                + targetKey + ":"
                + (targetPos == null ? "unknown" : targetPos.anchor()) + ":"
                + source.tickCount;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Rejects a null entity, a null level, and client-side levels.
     */
    private static boolean isServerEntity(LivingEntity entity) {
        return entity != null && entity.level() != null && !entity.level().isClientSide;
    }

    /**
     * State is created lazily on first access and kept until the entity key is collected or clear
     * removes it.
     */
    private static AlertState getState(LivingEntity entity) {
        return STATES.computeIfAbsent(entity, ignored -> new AlertState());
    }

    /**
     * Player form of the retaliation check: it uses the global target blacklist and skips the
     * submerged and galley rules.
     */
    private static boolean canPlayerAlertAgainst(Player player, @Nullable LivingEntity target) {
        if (!isActiveTarget(target) || target == player) {
            return false;
        }
        if (TargetListManager.isInTargetBlacklist(target)) {
            return false;
        }
        if (ServerRelationHelper.isRelationProtected(player, target)) {
            return false;
        }
        return !(target instanceof BaseCombatSupport) || !ServerRelationHelper.isNeutralRelation(player, target);
    }

    /**
     * With the Long.MIN_VALUE default, the cooldown is never active.
     */
    private static boolean isSupportCooldownActive(AlertState state, long gameTime) {
        return gameTime < state.supportCooldownUntil;
    }

    /**
     * Long.MIN_VALUE marks that no share time is scheduled.
     */
    private static void clearPendingSupportShare(AlertState state) {
        state.pendingSupportTarget = null;
        state.pendingSupportShareAt = Long.MIN_VALUE;
    }

    @Nullable
    private static LivingEntity pendingSupportTarget(AlertState state) {
        return state.pendingSupportTarget == null ? null : state.pendingSupportTarget.get();
    }

    /**
     * Mutable per-entity record. Cooldown and schedule fields use the entity's tickCount, except
     * attackerUntil, which uses the simulation clock.
     */
    private static final class AlertState {
        private long supportCooldownUntil = Long.MIN_VALUE;
        private long counterCooldownUntil = Long.MIN_VALUE;
        @Nullable
        private WeakReference<LivingEntity> pendingSupportTarget;
        private long pendingSupportShareAt = Long.MIN_VALUE;
        private long noTargetSince = Long.MIN_VALUE;
        private boolean pathFailureReturnPending;
        private UUID pendingCounterEnemy;
        /**
         * Counter expiry; read only while pendingCounterEnemy is set.
         */
        private long pendingCounterUntil;
        /**
         * Position of the current alert move, compared with the chased enemy's live position to
         * detect drift.
         */
        private CombatSurfaceTarget movementTarget;
        /**
         * Enemy chased by the current move, or null for a plain position move.
         */
        private UUID movementEnemy;
        private long nextMovementCheck;
        /**
         * Attacker reported by recentAttacker until attackerUntil.
         */
        private UUID recentAttacker;
        private long attackerUntil;
    }
}
