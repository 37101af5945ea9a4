/*
 * Moves a ranged infantry unit into cover behind one pavise and makes it crouch there between
 * shots. bind checks eligibility through accepts and claims the shield; tick then runs each game
 * tick, and clear releases everything. accepts is checked again through active on every tick, so
 * any new command, queue entry, hold, formation, mode change or loss of threat evidence drops the
 * cover at once. crouchApplied records whether this controller crouched the unit, so clear undoes
 * only its own pose change.
 */
package minelio.hundred_years_war.main.entity.entities.pavise;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchShieldCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareMoveControl;
import minelio.hundred_years_war.main.entity.utils.BaseCombatAiControl;
import minelio.hundred_years_war.main.entity.utils.MeleeCapableRangedAttacker;

public final class PaviseCoverController {
    private final BaseCombatEntity unit;
    private final PaviseThreatTracker threats;
    private PaviseEntity shield;
    private boolean crouchApplied;
    /**
     * Game time until which the unit is kept standing after an attack.
     */
    private long standUntil;
    /**
     * Value of tickCount before which a new path is not requested.
     */
    private int repathAt;

    public PaviseCoverController(BaseCombatEntity unit) {
        this.unit = unit;
        this.threats = new PaviseThreatTracker(unit);
    }

    public void onProjectileHit(DamageSource source, Entity impact) {
        threats.onProjectileHit(source, impact);
    }

    public boolean hasUsefulCover(PaviseEntity candidate) {
        return threats.useful(candidate);
    }

    /**
     * A unit counts as infantry if it is ranged, not a siege unit and not riding. A unit that can
     * switch between melee and ranged counts only while in ranged mode.
     */
    public static boolean isInfantry(BaseCombatEntity unit) {
        return unit instanceof RangedUnit
                && !(unit instanceof SiegeUnit)
                && !unit.isPassenger()
                && (!(unit instanceof MeleeCapableRangedAttacker ranged) || ranged.isUsingRanged());
    }

    public boolean accepts(PaviseEntity candidate) {
        return isInfantry(unit)
                && unit.isAlive()
                && !unit.isNoAi()
                && !BaseCombatAiControl.isDisabled(unit.level().getServer())
                && !unit.shouldMoveOnly()
                && unit.getCurrentCommandedGoal() == null
                && unit.getGoalQueue().isEmpty()
                && !unit.commandHold()
                && !unit.isHolding()
                && !unit.hasFormationGroup()
                && !(unit instanceof FrenchShieldCrossbowmanEntity)
                && (shield == null || shield == candidate)
                && hasUsefulCover(candidate);
    }

    public boolean bind(PaviseEntity candidate) {
        if (!accepts(candidate)) {
            return false;
        }
        this.shield = candidate;
        // Other movement modes are switched off so they cannot pull the unit away from cover once
        // it is bound.
        unit.stopCrossDomainMovement();
        unit.setForceMoveOnly(false);
        unit.setKiteEdgeGuardActive(false);
        unit.setWanderEdgeGuardActive(false);
        return true;
    }

    public boolean active() {
        return shield != null && shield.isAlive() && accepts(shield);
    }

    public void clear() {
        // Navigation is stopped only when no command, queued goal or move-only order is active, so
        // releasing cover never cancels orders the unit was given.
        if (shield != null && unit.getCurrentCommandedGoal() == null
                && unit.getGoalQueue().isEmpty() && !unit.shouldMoveOnly()) {
            unit.getNavigation().stop();
            if (unit.getMoveControl() instanceof LadderAwareMoveControl control) {
                control.clearMoveTarget();
            }
        }
        this.shield = null;
        // The pose is restored only if this controller crouched the unit, and only from CROUCHING.
        if (crouchApplied) {
            unit.setShiftKeyDown(false);
            if (unit.getPose() == Pose.CROUCHING) {
                unit.setPose(Pose.STANDING);
            }
            crouchApplied = false;
        }
        this.standUntil = 0L;
    }

    public void tick() {
        if (shield == null) {
            return;
        }
        // Cover is dropped if it stops being active, the shield is more than 8 blocks away (64
        // squared), is no longer friendly or bound to this unit, or has no room for the shooter.
        if (!active() || unit.distanceToSqr(shield) > 64.0D || !shield.isFriendlyTo(unit) || !shield.isBoundTo(unit) || !shield.hasShooterSpace(unit)) {
            clear();
            return;
        }

        Vec3 destination = shield.shooterPosition(unit);
        Vec3 offset = destination.subtract(unit.position());
        double horizontal = offset.horizontalDistanceSqr();
        // Near means within 1 block horizontally and half a block vertically. Nearer than that,
        // the final approach uses small pushes instead of pathfinding.
        boolean near = horizontal < 1.0D && Math.abs(offset.y) < 0.5D;
        if (near) {
            unit.getNavigation().stop();
            if (unit.getMoveControl() instanceof LadderAwareMoveControl control) {
                control.clearMoveTarget();
            }
            // No push is given when already within 0.02 blocks (0.0004 squared), when airborne, or
            // when the horizontal sweep toward the spot would collide.
            if (horizontal > 0.0004D && unit.onGround() && unit.level().noCollision(
                    unit, unit.getBoundingBox().expandTowards(offset.x, 0.0D, offset.z))) {
                double distance = Math.sqrt(horizontal);
                Vec3 direction = new Vec3(offset.x / distance, 0.0D, offset.z / distance);
                // The target speed is 0.65 times the distance, capped at 0.08, less the speed
                // already heading toward the spot; the result is clamped to 0 to 0.035. At 0.5
                // blocks from rest this gives 0.035; at 0.05 blocks it gives 0.0325.
                double impulse = Math.min(0.035D, Math.max(0.0D, Math.min(0.08D, distance * 0.65D)
                        - unit.getDeltaMovement().dot(direction)));
                unit.push(direction.x * impulse, 0.0D, direction.z * impulse);
            }
        } else if (unit.tickCount >= repathAt) {
            repathAt = unit.tickCount + 10;
            unit.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.0D);
        }

        long now = unit.level().getGameTime();
        // When an attack's damage tick is between 1 and 20, the unit is kept standing for the next
        // 30 game ticks.
        if (unit.isAttacking() && unit.getAttackDamageTick() > 0 && unit.getAttackDamageTick() <= 20) {
            standUntil = now + 30L;
        }
        // The unit stands during that hold, or when its target is alive and it is not attacking
        // and its cooldown is over, or, with no target, for 20 ticks out of every 60.
        boolean standing = now < standUntil
                || (unit.getHywTarget() != null && unit.getHywTarget().isAlive()
                && !unit.isAttacking() && unit.getAttackCoolDown() <= 0)
                || (unit.getHywTarget() == null && Math.floorMod(unit.tickCount, 60) < 20);
        AABB standingBox = unit.getDimensions(Pose.STANDING).makeBoundingBox(unit.position());
        // Standing is cancelled if the standing-size box would collide at the current position.
        if (standing && !unit.level().noCollision(unit, standingBox)) {
            standing = false;
        }
        boolean crouch = near && !standing;
        unit.setShiftKeyDown(crouch);
        // Only STANDING and CROUCHING are swapped, so other poses are left alone.
        if (unit.getPose() == Pose.STANDING || unit.getPose() == Pose.CROUCHING) {
            unit.setPose(crouch ? Pose.CROUCHING : Pose.STANDING);
        }
        this.crouchApplied = crouch;
    }
}
