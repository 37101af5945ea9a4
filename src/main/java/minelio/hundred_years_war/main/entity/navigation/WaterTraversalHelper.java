/*
 * Reshapes a mob's movement input while it swims, for army units and the mounts that carry them.
 * prepareTravel is the entry point: it skips passengers, player-steered mounts, turrets,
 * recall-frozen units and mobs not in water, then applies buoyancy toward the surface. It then
 * rescales the horizontal input by the mob's wanted speed against its land speed and a per-kind
 * factor. Strength above 1 becomes an extra relative-movement push, since the returned input is
 * capped at unit length.
 */
package minelio.hundred_years_war.main.entity.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.entities.tags.TurretUnit;

public final class WaterTraversalHelper {
    private WaterTraversalHelper() {
    }

    public static boolean isUnitSwimmer(LivingEntity entity) {
        // A passenger, or a mount steered by a player, is never treated as a unit swimmer.
        if (entity.isPassenger() || entity.getControllingPassenger() instanceof Player) {
            return false;
        }
        if (entity instanceof BaseCombatEntity) {
            return !(entity instanceof TurretUnit);
        }
        // A mount qualifies when a combat unit rides it or when it is flagged as an NPC horse or
        // camel.
        return entity instanceof AbstractHorse horse
                && (horse.getFirstPassenger() instanceof BaseCombatEntity
                || horse instanceof HywHorseEntity hywHorse && hywHorse.isNpcHorse()
                || horse instanceof HywCamelEntity hywCamel && hywCamel.isNpcCamel());
    }

    public static double speedScale(LivingEntity entity) {
        if (entity instanceof SiegeUnit) {
            return 0.75D;
        }
        if (entity instanceof AbstractHorse) {
            return 1.2D;
        }
        // Bodies 1.4 or more wide get a slightly lower factor than narrower ones.
        return entity.getBbWidth() >= 1.4F ? 0.9D : 1.0D;
    }

    public static Vec3 prepareTravel(LivingEntity entity, Vec3 input) {
        if (!(entity instanceof Mob mob)
                || !isUnitSwimmer(entity)
                || !entity.isInWater()
                || !entity.isEffectiveAi()
                || entity.isDeadOrDying()) {
            return input;
        }
        if (entity instanceof BaseCombatEntity unit && unit.isArmyRecallFrozen()) {
            return input;
        }
        // A recall-frozen rider also leaves its mount's input untouched.
        if (entity.getFirstPassenger() instanceof BaseCombatEntity rider && rider.isArmyRecallFrozen()) {
            return input;
        }

        // Buoyancy comes before the crew check, so a unit that cannot run crew logic still floats
        // but keeps its raw input.
        applyBuoyancy(mob);
        if (entity instanceof BaseCombatEntity unit && !unit.canExecuteCrewDependentLogic()) {
            return input;
        }

        double horizontal = Math.sqrt(input.x * input.x + input.z * input.z);
        double landSpeed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (horizontal < 1.0E-7D || landSpeed <= 1.0E-7D) {
            return input;
        }

        // Example: horizontal 0.05, land speed 0.1 and the horse factor 1.2 give min(1, 0.5) * 1.2
        // = 0.6; from horizontal 0.1 up, strength is 1.2.
        double strength = inputStrength(horizontal, landSpeed, speedScale(entity));

        Vec3 direction = new Vec3(input.x / horizontal, 0.0D, input.z / horizontal);
        if (strength > 1.0D) {
            // Only the part above 1 turns into a push: a horse at full input gets 0.02 * 0.2 =
            // 0.004 along the input direction.
            entity.moveRelative((float) (0.02D * (strength - 1.0D)), direction);
        }
        double scale = Math.min(1.0D, strength);
        // Horizontal input becomes a unit direction scaled to at most 1, and vertical input passes
        // through unchanged.
        return new Vec3(direction.x * scale, input.y, direction.z * scale);
    }

    static double inputStrength(double horizontal, double landSpeed, double speedScale) {
        // Returns 0 for negligible input or speed instead of dividing by a near-zero land speed.
        if (horizontal <= 1.0E-7D || landSpeed <= 1.0E-7D) {
            return 0.0D;
        }
        return Math.min(1.0D, horizontal / landSpeed) * speedScale;
    }

    private static void applyBuoyancy(Mob mob) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int x = Mth.floor(mob.getX());
        int z = Mth.floor(mob.getZ());
        int bottom = Mth.floor(mob.getY());
        double surface = Double.NaN;

        // The scan reaches body height rounded up plus 2, kept between 4 and 16 blocks and below
        // the world top; height 1.95 gives a limit 4 blocks above the feet block.
        int limit = Math.min(
                mob.level().getMaxBuildHeight() - 1,
                bottom + Math.min(16, Math.max(4, Mth.ceil(mob.getBbHeight()) + 2)));
        for (int y = bottom; y <= limit; y++) {
            pos.set(x, y, z);
            FluidState fluid = mob.level().getFluidState(pos);
            // The scan stops at the first block without water, so surface becomes the top of the
            // unbroken water column from the feet; if the feet block holds no water, surface stays
            // NaN and nothing happens.
            if (!fluid.is(FluidTags.WATER)) {
                break;
            }
            surface = y + fluid.getHeight(mob.level(), pos);
        }

        if (!Double.isFinite(surface)) {
            return;
        }

        Vec3 velocity = mob.getDeltaMovement();
        // Vertical speed above 0.2 in either direction is left alone.
        if (Math.abs(velocity.y) > 0.2D) {
            return;
        }

        double draft = Math.min(0.4D, mob.getBbHeight() * 0.3D);
        // The target is the surface minus a draft of 30 percent of height, capped at 0.4; height
        // 1.0, surface 64.9 and Y 64.0 give 0.6 * 0.25 + 0.006 = 0.156, clamped to 0.1.
        double vertical = Mth.clamp((surface - draft - mob.getY()) * 0.25D + 0.006D, -0.06D, 0.1D);
        mob.setDeltaMovement(velocity.x, vertical, velocity.z);
        // Fall distance is reset so falling built up before floating does not carry over.
        mob.resetFallDistance();
    }
}
