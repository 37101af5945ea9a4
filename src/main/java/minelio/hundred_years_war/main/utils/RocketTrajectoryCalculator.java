/*
 * Finds a launch velocity and pitch that carry a rocket from one point to another, and builds a
 * matching direction vector. For a given pitch, coastTicks first works out how long the unpowered
 * part of the flight must last from the height the shot must clear. calculateVelocityForFixedAngle
 * then binary-searches the number of burn ticks whose burn-plus-coast distance along the shot line
 * reaches the target, and encodes that tick count as a velocity. calculateForRocketLauncher picks
 * a starting pitch from the height-to-distance ratio, falls back to nearby and preset pitches, and
 * can add random spread. interceptPoint repeats this to lead a moving target, using flightTicks to
 * decode the velocity back into ticks.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class RocketTrajectoryCalculator {

    // Minecraft物理常量
    private static final float GRAVITY = 9.81f; // m/s²
    /**
     * 9.81 / 400 ≈ 0.024525; coastTicks divides the required vertical drop by this value to get
     * its target reach.
     */
    private static final float GRAVITY_TICK = GRAVITY / (20.0f * 20.0f); // 每tick重力加速度
    /**
     * Velocity and burn ticks are tied by this factor: velocity = (ticks + 0.5) / 3, and
     * flightTicks recovers ticks as (int)(velocity * 3).
     */
    private static final float BURN_TIME_FACTOR = 3.0f; // 火箭烧毁时间因子
    /**
     * Scales both the burn-phase distance and the burnout speed in burnAndCoastDistance.
     */
    private static final float ACCELERATION_FACTOR = 0.01f;

    // 轨迹结果数据类
    public static class TrajectoryResult {
        public final float velocity;   // 最终的飞行速度
        public final float pitch;      // 最终的仰角 degrees
        public final Vec3 launchVector; // 最终的发射向量
        /**
         * When false, every other field is zero (see failure()), so callers must check this before
         * using velocity, pitch or the vector.
         */
        public final boolean success;  // 计算是否成功

        public TrajectoryResult(float velocity, float pitch, Vec3 launchVector, boolean success) {
            this.velocity = velocity;
            this.pitch = pitch;
            this.launchVector = launchVector;
            this.success = success;
        }

        public static TrajectoryResult failure() {
            return new TrajectoryResult(0, 0, Vec3.ZERO, false);
        }
    }

    /**
     * 计算火箭弹道到达目标位置
     *
     * @param startPos  火箭发射位置
     * @param targetPos 目标位置
     * @param fixedPitch 固定仰角（度），如果为null则依次尝试一组预设仰角
     * @return 轨迹计算结果，包含速度、角度和发射向量
     */
    public static TrajectoryResult calculateRocketTrajectory(Vec3 startPos, Vec3 targetPos, Float fixedPitch) {
        // 计算位置差
        float deltaX = (float)(targetPos.x - startPos.x);
        float deltaY = (float)(targetPos.y - startPos.y);
        float deltaZ = (float)(targetPos.z - startPos.z);

        // 计算水平距离
        float horizontalDistance = Mth.sqrt(deltaX * deltaX + deltaZ * deltaZ);

        // 计算偏航角（水平方向）
        float yaw = (float) Math.toDegrees(Math.atan2(-deltaX, deltaZ));

        // 如果指定了固定仰角，直接使用它计算所需速度
        if (fixedPitch != null) {
            // A non-positive velocity means no solution at this pitch and the method falls through
            // to failure; no 60 speed cap applies on this path.
            float velocity = calculateVelocityForFixedAngle(
                horizontalDistance,
                deltaY,
                fixedPitch
            );
            if (velocity > 0) {
                Vec3 launchVector = createLaunchVector(yaw, fixedPitch, velocity);
                return new TrajectoryResult(velocity, fixedPitch, launchVector, true);
            }
        } else {
            // 自动寻找最优仰角
            // 尝试不同仰角来找到最优解
            float[] testAngles = {39.0f, 35.0f, 45.0f, 30.0f, 50.0f, 25.0f, 55.0f, 20.0f, 60.0f, 15.0f};

            // Pitches are tried nearest to 39 first, and the first giving a velocity in (0, 60] is
            // returned, so this is the first acceptable angle rather than a compared best.
            for (float testPitch : testAngles) {
                float velocity = calculateVelocityForFixedAngle(
                    horizontalDistance,
                    deltaY,
                    testPitch
                );

                if (velocity > 0 && velocity <= 60.0f) {  // 限制最大速度
                    Vec3 launchVector = createLaunchVector(yaw, testPitch, velocity);
                    return new TrajectoryResult(velocity, testPitch, launchVector, true);
                }
            }
        }

        // 无法计算轨迹
        return TrajectoryResult.failure();
    }

    /**
     * 计算指定仰角下达到目标所需的速度
     */
    private static float calculateVelocityForFixedAngle(float horizontalDistance,
                                                        float deltaY,
                                                        float pitch) {
        final double pitchRadians = Math.toRadians(pitch);
        final double coastTicks = coastTicks(horizontalDistance, deltaY, pitchRadians);
        // coastTicks is NaN when this pitch cannot clear the height or needs more than its
        // 1024-tick search range; that case is reported as -1.
        if (!Double.isFinite(coastTicks)) {
            return -1.0f;
        }
        // The coast factor depends only on the coast duration, so it is computed once and reused
        // for every burn-tick candidate.
        final double coastTravel = AirTrajectory.travel(coastTicks);
        // Distance is measured along the launch direction: 20 blocks horizontal at 45° gives 20 /
        // 0.7071 ≈ 28.28.
        final double alongShotDistance = horizontalDistance / Math.cos(pitchRadians);
        // 二分查找所需的推进tick数
        int low = 0;
        int high = 1024;
        // If even 1024 burn ticks fall short, no velocity at this pitch reaches the target.
        if (burnAndCoastDistance(high, coastTravel) < alongShotDistance) {
            return -1.0f;
        }
        // Keeps low short of the target and high reaching it (low = 0 is taken as short) until the
        // two are adjacent.
        while (high - low > 1) {
            final int middle = (low + high) >>> 1;
            if (burnAndCoastDistance(middle, coastTravel) < alongShotDistance) {
                low = middle;
            } else {
                high = middle;
            }
        }
        // 取距离目标更近的一端
        final int rawTicks = (low > 0 && alongShotDistance - burnAndCoastDistance(low, coastTravel)
                < burnAndCoastDistance(high, coastTravel) - alongShotDistance) ? low : high;
        // low is chosen only when non-zero and strictly closer. The +0.5 puts the value mid-tick
        // so flightTicks' truncation returns rawTicks: 29 ticks gives 29.5 / 3 ≈ 9.83, and
        // (int)(9.83 * 3) = 29.
        return (rawTicks + 0.5f) / BURN_TIME_FACTOR;
    }

    /**
     * 估算飞行总tick数（推进时间加滑行时间）
     */
    public static double flightTicks(Vec3 origin, Vec3 target, TrajectoryResult launch) {
        final double horizontalDistance = target.subtract(origin).horizontalDistance();
        final double coastTicks = coastTicks(horizontalDistance, target.y - origin.y,
                Math.toRadians(launch.pitch));
        // The result is NaN whenever coastTicks finds no solution for this pitch, which
        // interceptPoint checks before using it.
        return (int) (launch.velocity * BURN_TIME_FACTOR) + coastTicks;
    }

    /**
     * 迭代计算移动目标的拦截瞄准点
     */
    public static Vec3 interceptPoint(Vec3 origin, Vec3 target, Vec3 targetVel) {
        // Only horizontal speed counts. The test is negated so that a NaN speed also returns the
        // target unchanged.
        final double targetSpeed = targetVel.horizontalDistance();
        if (!(targetSpeed > 0.001)) return target;
        double lastFlight = 0.0;
        double bestDebt = Double.POSITIVE_INFINITY;
        Vec3 bestAim = target;
        // Fixed-point iteration: aim where the target will be after the previous flight-time
        // estimate, starting from zero, then recompute the flight time for that aim.
        for (int i = 0; i < 8; i++) {
            final Vec3 aim = target.add(targetVel.scale(lastFlight));
            // No random spread here, so the same aim always yields the same launch and flight
            // time.
            final TrajectoryResult launch = calculateForRocketLauncher(origin, aim, false);
            if (!launch.success) break;
            final double flight = flightTicks(origin, aim, launch);
            if (!Double.isFinite(flight)) break;
            // Debt is how far the target moves, in blocks, during the gap between the used and the
            // new flight time; a 4-tick change at 0.1 blocks per tick gives 0.4.
            final double debt = Math.abs(flight - lastFlight) * targetSpeed;
            if (debt < bestDebt) {
                bestDebt = debt;
                bestAim = aim;
            }
            // Converged below 0.025 blocks. Otherwise the loop runs at most 8 rounds and returns
            // the lowest-debt aim seen, which is the plain target if the first launch fails.
            if (debt <= 0.025) break;
            lastFlight = flight;
        }
        return bestAim;
    }

    /**
     * 根据重力下落量求出滑行tick数，无解时返回NaN
     */
    private static double coastTicks(double horizontalDistance, double height, double pitch) {
        // This is the height the straight launch line reaches at the target's horizontal distance,
        // minus the target height; it is negative when the target is above that line.
        final double coastNum = horizontalDistance * Math.tan(pitch) - height;
        final double coastDenom = GRAVITY_TICK;
        // Example: 20 blocks at 45° with the target level gives 20 / 0.024525 ≈ 815.5.
        final double coastTicks = coastNum / coastDenom;
        int low = 0;
        int high = 1024;
        // A negative reach, or one beyond what 1024 ticks can cover, has no solution.
        if (coastTicks < 0.0 || coastTicks > AirTrajectory.fall(high) + AirTrajectory.travel(high)) {
            return Double.NaN;
        }
        // Finds the integer tick where the summed fall and travel values from AirTrajectory first
        // reach coastTicks.
        while (high - low > 1) {
            final int middle = (low + high) >>> 1;
            if (AirTrajectory.fall(middle) + AirTrajectory.travel(middle) < coastTicks) {
                low = middle;
            } else {
                high = middle;
            }
        }
        final double lowReach = AirTrajectory.fall(low) + AirTrajectory.travel(low);
        // Adds a fraction inside the crossing tick, dividing the remainder by the step value at
        // high, so the result is a fractional tick count.
        return low + (coastTicks - lowReach) / AirTrajectory.travel(high);
    }

    /**
     * 推进阶段距离加上熄火后滑行距离
     */
    private static double burnAndCoastDistance(int burnTicks, double coastTravel) {
        final double burnTravel = AirTrajectory.travel(burnTicks);
        // The binary search in calculateVelocityForFixedAngle treats this total as growing with
        // burnTicks.
        final double burnDistance = ACCELERATION_FACTOR * (2 * burnTravel + AirTrajectory.fall(burnTicks));
        final double burnoutSpeed = ACCELERATION_FACTOR * (1 + 0.98f * burnTravel);
        // Coast distance is the burnout speed times the coast factor computed once per pitch.
        return burnDistance + burnoutSpeed * coastTravel;
    }

    /**
     * 根据偏航角、俯仰角和速度创建发射向量
     */
    private static Vec3 createLaunchVector(float yaw, float pitch, float velocity) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);

        // 计算水平和垂直分量
        double horizontalComponent = velocity * Math.cos(pitchRad);
        double verticalComponent = velocity * Math.sin(pitchRad);

        // 计算XYZ分量
        double vx = -horizontalComponent * Math.sin(yawRad);
        double vy = verticalComponent;
        // This is the inverse of the yaw from atan2(-dx, dz): yaw 0 points along +Z, and yaw -90°
        // gives vx = h, vz = 0, along +X.
        double vz = horizontalComponent * Math.cos(yawRad);

        return new Vec3(vx, vy, vz);
    }

    /**
     * 智能计算最优发射角度
     * 基于目标高度和距离自动选择最佳仰角
     */
    public static float calculateOptimalLaunchAngle(Vec3 startPos, Vec3 targetPos) {
        double heightDiff = targetPos.y - startPos.y;
        double horizontalDistance = Math.sqrt(
            Math.pow(targetPos.x - startPos.x, 2) +
            Math.pow(targetPos.z - startPos.z, 2)
        );

        // 根据高度差调整角度
        float heightRatio = (float)(heightDiff / Math.max(horizontalDistance, 1.0));

        // 如果目标很高，使用更高的角度
        if (heightRatio > 0.5f) {
            // The ratio is the height difference over the horizontal distance, with the distance
            // floored at 1 to avoid dividing by zero. A ratio of 1.0 gives min(75, 75) = 75.
            return Math.min(75.0f, 55.0f + heightRatio * 20.0f);
        }
        // 如果目标较高，使用略高的角度
        else if (heightRatio > 0.2f) {
            // A ratio of 0.3 gives 45 + 4.5 = 49.5.
            return 45.0f + heightRatio * 15.0f;
        }
        // 正常情况使用39度
        else if (heightRatio > -0.2f) {
            return 39.0f;
        }
        // 目标较低，使用较低角度
        else if (heightRatio > -0.5f) {
            // A ratio of -0.3 gives 35 - 3 = 32. In the last branch a ratio of -1 gives max(25,
            // 22) = 25, the floor.
            return 35.0f + heightRatio * 10.0f;
        }
        // 目标很低，使用更低角度
        else {
            return Math.max(25.0f, 30.0f + heightRatio * 8.0f);
        }
    }

    /**
     * 火箭炮专用发射方法 - 自动选择最优角度
     */
    public static TrajectoryResult calculateForRocketLauncher(Vec3 startPos,
                                                              Vec3 targetPos,
                                                              boolean addRandomSpread) {
        // 根据高度差选择最优仰角
        float optimalAngle = calculateOptimalLaunchAngle(startPos, targetPos);

        // Always passes a non-null pitch, so the fixed-pitch path of calculateRocketTrajectory is
        // the one used.
        TrajectoryResult result = calculateRocketTrajectory(startPos, targetPos, optimalAngle);

        // 如果使用最优角度失败，尝试备用角度
        if (!result.success) {
            // Tries ±5° and ±10° around the first pick, then preset pitches; the first success
            // wins.
            float[] fallbackAngles = generateFallbackAngles(optimalAngle);
            for (float angle : fallbackAngles) {
                result = calculateRocketTrajectory(startPos, targetPos, angle);
                if (result.success) break;
            }
        }

        // 如果启用了随机散布
        if (result.success && addRandomSpread) {
            float accuracy = 0.25f; // 基础精度
            // Uniform spread of up to ±7.5° in yaw (0.75 × 10) and ±11.25° in pitch (0.75 × 15).
            float yawSpread = (float)(Math.random() - 0.5) * 2.0f * (1.0f - accuracy) * 10.0f;
            float pitchSpread = (float)(Math.random() - 0.5) * 2.0f * (1.0f - accuracy) * 15.0f;
            // Not random: velocity always rises by 2% (velocity / 50).
            float velocityAdjustment = result.velocity / 50.0f;

            // Yaw is recovered from the launch vector with the same atan2 form used when it was
            // built.
            float newYaw = (float)Math.toDegrees(Math.atan2(-result.launchVector.x, result.launchVector.z)) + yawSpread;
            // Pitch is clamped to [15, 75] after spread, and velocity is kept at least 1.
            float newPitch = Math.max(15.0f, Math.min(75.0f, result.pitch + pitchSpread));
            float newVelocity = Math.max(1.0f, result.velocity + velocityAdjustment);

            Vec3 adjustedVector = createLaunchVector(newYaw, newPitch, newVelocity);
            return new TrajectoryResult(newVelocity, newPitch, adjustedVector, true);
        }

        return result;
    }

    /**
     * With an optimal angle of 39 the list starts 44, 34, 49, 29. Preset angles may repeat earlier
     * ones and are simply tried again.
     */
    private static float[] generateFallbackAngles(float optimalAngle) {
        return new float[] {
            optimalAngle + 5.0f,
            optimalAngle - 5.0f,
            optimalAngle + 10.0f,
            optimalAngle - 10.0f,
            45.0f, 39.0f, 55.0f, 30.0f, 65.0f, 25.0f
        };
    }
}
