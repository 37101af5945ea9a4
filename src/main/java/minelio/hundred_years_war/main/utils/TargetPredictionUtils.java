/*
 * Estimates a living target's horizontal movement per tick, scaled by 0.7 by default. On the
 * client it uses the difference from the previous-tick position. On the server it keeps one sample
 * per UUID in a shared static map. A sample is reused within the same tick, differenced against
 * the position on the next tick, and pruned at most every 20 ticks once it is older than 200
 * ticks.
 */
package minelio.hundred_years_war.main.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TargetPredictionUtils {
    private static final long TARGET_MOTION_SAMPLE_TTL = 200L;
    private static final long CLEANUP_INTERVAL = 20L;
    private static final double DEFAULT_VELOCITY_SCALE = 0.7;

    private static final Map<UUID, MotionSample> TARGET_MOTION_SAMPLES = new HashMap<>();
    private static long lastCleanupTick = -1L;

    private TargetPredictionUtils() {
    }

    public static Vec3 getHorizontalVelocity(final LivingEntity target) {
        return getHorizontalVelocity(target, DEFAULT_VELOCITY_SCALE);
    }

    public static Vec3 getHorizontalVelocity(final LivingEntity target, final double velocityScale) {
        if (target == null) {
            return Vec3.ZERO;
        }

        final var currentPos = target.position();
        if (target.level().isClientSide) {
            return new Vec3(currentPos.x - target.xo, 0.0, currentPos.z - target.zo).scale(velocityScale);
        }

        final long now = target.level().getGameTime();
        MotionSample sample = TARGET_MOTION_SAMPLES.get(target.getUUID());
        // A sample from another dimension is dropped, so positions in different dimensions are
        // never differenced.
        if (sample != null && sample.dimension != target.level().dimension()) {
            sample = null;
        }
        // A repeat call in the same tick at the same position reuses the stored velocity instead
        // of recomputing it.
        if (sample != null && sample.tick == now && sample.pos.equals(currentPos)) {
            return velocityScale == 1.0 ? sample.velocity : sample.velocity.scale(velocityScale);
        }

        // Uses the stored position only when the sample is exactly one tick old; otherwise it
        // falls back to the entity's previous-tick coordinates.
        var velocity = (sample != null && now - sample.tick == 1L)
            ? new Vec3(currentPos.x - sample.pos.x, 0.0, currentPos.z - sample.pos.z)
            : new Vec3(currentPos.x - target.xo, 0.0, currentPos.z - target.zo);

        // Fall back to the reported motion on the first tick or after a jump such as a teleport
        if (target.tickCount <= 1 || !(velocity.horizontalDistanceSqr() <= 64.0)) {
            // The 64 limit is a squared horizontal distance, meaning 8 per tick, and the negated
            // comparison also rejects NaN.
            final var reported = target.getDeltaMovement();
            velocity = new Vec3(reported.x, 0.0, reported.z);
            // If the reported motion also exceeds the limit, the velocity is set to zero.
            if (!(velocity.horizontalDistanceSqr() <= 64.0)) {
                velocity = Vec3.ZERO;
            }
        }

        TARGET_MOTION_SAMPLES.put(target.getUUID(), new MotionSample(currentPos, now, velocity, target.level().dimension()));
        cleanupOldSamples(now);
        return velocityScale == 1.0 ? velocity : velocity.scale(velocityScale);
    }

    private static void cleanupOldSamples(final long now) {
        // Runs at most once every CLEANUP_INTERVAL ticks; the first call always runs because
        // lastCleanupTick starts at −1.
        if (lastCleanupTick != -1L && now >= lastCleanupTick && now - lastCleanupTick < CLEANUP_INTERVAL) {
            return;
        }
        lastCleanupTick = now;
        TARGET_MOTION_SAMPLES.entrySet().removeIf(entry -> entry.getValue().tick > now
            || now - entry.getValue().tick > TARGET_MOTION_SAMPLE_TTL);
    }

    private record MotionSample(Vec3 pos, long tick, Vec3 velocity, ResourceKey<Level> dimension) {
    }
}
