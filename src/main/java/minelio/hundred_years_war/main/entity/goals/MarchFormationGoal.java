/*
 * Runs one unit's part of a formation march, held by a MarchFormationManager.Member. Each tick it
 * asks the member to move the unit and keeps a transient movement-speed modifier on the unit, or
 * on its horse, so it travels at the member's formation speed. start clears the home position,
 * idle facing and current movement. stop undoes movement, removes the modifier and sets home to
 * the pathing target, so the unit holds where the march ends. The goal finishes when the member
 * goes inactive, or when a queued command or follow target can take over, and it then asks the
 * unit to execute next.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.utils.MarchIntent;
import minelio.hundred_years_war.main.entity.utils.MarchIntentProvider;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;

public final class MarchFormationGoal extends Goal
        implements CommandedGoal, MoveGoal, MarchIntentProvider {
    private BaseCombatEntity unit;
    private final MarchFormationManager.Member member;
    private boolean finished;
    private boolean displayRunning;
    /**
     * Identifies the speed modifier this goal adds and removes; the RIDER_SPEED_ID modifier is
     * stripped from the target whenever formation speed is applied.
     */
    private static final UUID FORMATION_SPEED_ID = UUID.fromString("550e8400-e29b-41d4-a716-446655440001");
    private static final UUID RIDER_SPEED_ID = UUID.fromString("550e8400-e29b-41d4-a716-446655440012");
    /**
     * The entity currently carrying the formation modifier, either the unit or its horse; null
     * when none is applied.
     */
    private LivingEntity speedTarget;

    public MarchFormationGoal(BaseCombatEntity unit, MarchFormationManager.Member member) {
        this.unit = unit;
        this.member = member;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    public List<BlockPos> getCommandPositions() {
        return member.commandPositions();
    }

    public List<MarchFormationManager.MarchCommand> getCommandMarkers() {
        return member.commandMarkers();
    }

    @Override
    public MarchIntent commandIntent() {
        MarchIntent intent = member.commandIntent();
        // While the goal is not running, any non-combat intent is reported as waiting.
        return !displayRunning && intent.kind() != MarchIntent.Kind.COMBAT
                ? MarchIntent.waiting() : intent;
    }

    public boolean isAttackMove() {
        return member.isAttackMove();
    }

    public Entity getCommandFollowTarget() {
        return member.commandFollowTarget();
    }

    public boolean ignoresEntryCollision(MarchFormationGoal other) {
        // Both goals must be unfinished before the member's entry-collision exemption applies.
        return !finished && !other.finished && member.ignoresEntryCollision(other.member);
    }

    @Override
    public boolean canUse() {
        // The goal gives way whenever the member is yielding to combat, and it resumes once that
        // ends, unless it has finished.
        return !finished && !member.yieldingToCombat();
    }

    @Override
    public boolean canContinueToUse() {
        return !finished && !member.yieldingToCombat();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticks on every game tick, so move and the speed checks are never skipped.
        return true;
    }

    @Override
    public void start() {
        displayRunning = true;
        unit.setHomePosition(null);
        unit.setCommandHold(member.isHolding());
        unit.clearIdleFacingDirection();
        PathfindingUtil.clearMovement(unit);
    }

    @Override
    public void tick() {
        // branches is true when another command is queued after this one or a follow target is
        // active.
        boolean branches = unit.hasQueuedCommandAfterCurrent() || unit.getActiveFollowTargetEntity() != null;
        if (!member.isActive() || (branches && member.canAdvanceQueuedCommand())) {
            // The member hands off its queued command only while it is still active.
            if (member.isActive() && branches) member.yieldQueuedCommand();
            finished = true;
            // stop runs here directly, so movement and speed are cleaned up in this tick; finished
            // then keeps canContinueToUse false.
            stop();
            executeNext();
            return;
        }
        // Naval movement, a member not yet released, or a holding member all run without the
        // formation speed modifier.
        if (member.usesNavalMovement() || !member.isReleased() || member.isHolding()) {
            releaseMovementSpeed();
        } else {
            applyMovementSpeed(member.getMovementSpeed());
        }
        member.move();
    }

    @Override
    public void stop() {
        displayRunning = false;
        member.stopNavalMovement();
        releaseMovementSpeed();
        unit.getNavigation().stop();
        unit.stopCrossDomainMovement();
        PathfindingUtil.clearMovement(unit);
        // Home becomes the block position of the pathing target, so the unit holds there
        // afterwards.
        unit.setHomePosition(unit.getPathingPositionTarget().blockPosition());
    }

    @Override
    public void executeNext() {
        unit.setShouldExecuteNext(true);
        unit.goalFinished();
    }

    @Override
    public void updateEntityReference(BaseCombatEntity newEntity) {
        // The modifier is removed first, because speedTarget refers to the old entity or its
        // horse.
        releaseMovementSpeed();
        unit = newEntity;
        member.replaceEntity(newEntity);
    }

    private void applyMovementSpeed(double speed) {
        // A mounted unit's speed comes from its horse, so the modifier goes there; a switch of
        // target removes it from the previous one.
        LivingEntity target = unit.getVehicle() instanceof AbstractHorse horse ? horse : unit;
        if (speedTarget != target) {
            releaseMovementSpeed();
            speedTarget = target;
        }
        AttributeInstance attribute = target.getAttribute(Attributes.MOVEMENT_SPEED);
        // A base value of zero or less would make the division below meaningless, so nothing is
        // applied.
        if (attribute == null || attribute.getBaseValue() <= 0.0) return;
        attribute.removeModifier(AttributeModifierIdUtil.id(RIDER_SPEED_ID));
        // Example: speed 0.3 with base 0.25 gives 0.3 / 0.25 - 1 = 0.2, and ADD_MULTIPLIED_TOTAL
        // scales the total by 1.2, giving 0.3 if no other modifiers apply; the 0.005 floor keeps
        // the result positive.
        double desiredMultiplier = Math.max(0.005, speed) / attribute.getBaseValue() - 1.0;
        AttributeModifier current = attribute.getModifier(AttributeModifierIdUtil.id(FORMATION_SPEED_ID));
        // A modifier within 0.001 of the wanted amount is left in place, which avoids removing and
        // adding it every tick.
        if (current != null && Math.abs(current.amount() - desiredMultiplier) < 0.001) return;
        attribute.removeModifier(AttributeModifierIdUtil.id(FORMATION_SPEED_ID));
        attribute.addTransientModifier(new AttributeModifier(AttributeModifierIdUtil.id(FORMATION_SPEED_ID),
                desiredMultiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    public void releaseMovementSpeed() {
        if (speedTarget == null) return;
        // Only the formation modifier is removed; the rider modifier stripped earlier is not
        // restored.
        AttributeInstance attribute = speedTarget.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute != null) attribute.removeModifier(AttributeModifierIdUtil.id(FORMATION_SPEED_ID));
        speedTarget = null;
    }
}
