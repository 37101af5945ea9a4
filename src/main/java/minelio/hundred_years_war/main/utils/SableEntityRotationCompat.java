/*
 * Converts positions and directions between the world and the moving sub-levels (ships, contraptions)
 * of the optional Sable mod, so that units standing on a sub-level path, face and aim in its local
 * frame while orders, rendering and range checks use world coordinates. Whether Sable is loaded is
 * asked once through ModList. Without it there is only the world frame: every position is its own
 * world position, every projection and mapping returns its input unchanged, no coordinate space
 * (null) is reported, and long-distance pathing always applies. With Sable loaded, a position or
 * entity counts as being in a sub-level when it lies in a Sable plot (SablePlotCompat, which
 * reaches Sable by reflection), and group pathing is then left to the unit's own navigation; the
 * sub-level pose itself is not reachable from here, so the projections stay identities and the
 * plot coordinates are used as they are.
 */
package minelio.hundred_years_war.main.utils;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

public final class SableEntityRotationCompat {
    private static final boolean SABLE_LOADED = ModList.get().isLoaded("sable");

    private SableEntityRotationCompat() {
    }

    /**
     * A sub-level's world origin and its local axes in world coordinates; axes are unit vectors.
     */
    public record CoordinateSpaceProjection(Vec3 worldOrigin, Vec3 xAxis, Vec3 yAxis, Vec3 zAxis) {
    }

    public static boolean isInSableSubLevel(Entity entity) {
        return SABLE_LOADED && entity != null && SablePlotCompat.isInSablePlot(entity.level(), entity.blockPosition());
    }

    public static boolean isInSableSubLevel(Level level, BlockPos pos) {
        return SABLE_LOADED && level != null && pos != null && SablePlotCompat.isInSablePlot(level, pos);
    }

    public static boolean isInSableSubLevel(Level level, Vec3 pos) {
        return pos != null && isInSableSubLevel(level, BlockPos.containing(pos));
    }

    public static boolean isInSameSableSubLevel(Level level, Vec3 pos, Entity entity) {
        return isInSableSubLevel(level, pos) && isInSableSubLevel(entity);
    }

    /**
     * Identifies the frame an entity or position is in; null is the world frame, the only one
     * reachable without Sable's pose API.
     */
    public static Object getCoordinateSpace(Entity entity) {
        return null;
    }

    public static Object getCoordinateSpace(Level level, BlockPos pos) {
        return null;
    }

    public static Object getCoordinateSpace(Level level, Vec3 pos) {
        return null;
    }

    public static Object getSableCoordinateSpace(Level level, Vec3 pos) {
        return getCoordinateSpace(level, pos);
    }

    public static boolean isInCoordinateSpace(Entity entity, Object coordinateSpace) {
        return Objects.equals(getCoordinateSpace(entity), coordinateSpace);
    }

    public static boolean isInSameCoordinateSpace(Entity entity, Vec3 pos) {
        return entity != null && Objects.equals(getCoordinateSpace(entity), getCoordinateSpace(entity.level(), pos));
    }

    /** Null for the world frame: callers then draw without a transform. */
    public static CoordinateSpaceProjection getCoordinateSpaceProjection(Level level, Object coordinateSpace, Vec3 localOrigin, float partialTick) {
        if (coordinateSpace == null || localOrigin == null) {
            return null;
        }
        return new CoordinateSpaceProjection(localOrigin, new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1));
    }

    public static Vec3 getEntityWorldPosition(Entity entity) {
        return entity.position();
    }

    /** The position the entity's own logic works in (its sub-level frame when it stands on one). */
    public static Vec3 getEntityLogicalPosition(Entity entity) {
        return entity.position();
    }

    public static Vec3 getLongDistancePathingPosition(Entity entity) {
        return entity.position();
    }

    public static BlockPos getLongDistancePathingBlockPos(Entity entity) {
        return entity.blockPosition();
    }

    /** The entity's position expressed in the frame the target lies in. */
    public static Vec3 getEntityPositionInTargetSpace(Entity entity, BlockPos target) {
        return entity.position();
    }

    public static Vec3 getEntityPositionInTargetSpace(Entity entity, Vec3 target) {
        return entity.position();
    }

    public static Vec3 getPositionInEntitySubLevel(Entity entity, Vec3 worldPosition) {
        return worldPosition;
    }

    public static Vec3 mapWorldPositionToCoordinateSpace(Object coordinateSpace, Vec3 worldPosition) {
        return worldPosition;
    }

    public static Vec3 projectPositionToWorld(Level level, Object coordinateSpace, Vec3 position) {
        return position;
    }

    public static Vec3 projectCommandPositionToWorld(Level level, Vec3 position) {
        return position;
    }

    /** Client side: the position where the sub-level is drawn at this partial tick. */
    public static Vec3 projectToWorld(Level level, Vec3 position, float partialTick) {
        return position;
    }

    public static Vec3 projectLocalDirectionToWorld(Entity entity, Vec3 direction) {
        return direction;
    }

    public static Vec3 projectLocalDirectionToWorld(Level level, Vec3 position, Vec3 direction) {
        return direction;
    }

    public static Vec3 projectLocalOffsetToWorld(Mob mob, Vec3 offset) {
        return offset;
    }

    public static BlockPos convertBlockPositionToEntityNavigationTarget(Mob mob, Object coordinateSpace, BlockPos target) {
        return target;
    }

    /**
     * Long-distance (group) pathing works in the world frame, so it applies unless the entity or
     * the target is on a sub-level.
     */
    public static boolean shouldUseLongDistancePathing(Entity entity, BlockPos target) {
        return !isInSableSubLevel(entity) && (entity == null || !isInSableSubLevel(entity.level(), target));
    }

    public static boolean shouldUseLongDistancePathing(Entity entity, Vec3 target) {
        return target == null || shouldUseLongDistancePathing(entity, BlockPos.containing(target));
    }

    /** Sub-levels would keep their own paths apart; the world needs no mark. */
    public static void markLongDistancePath(Entity entity, Path path) {
    }

    /**
     * Minecraft's yaw for a horizontal direction: +Z is 0 degrees, -X is 90. For example (1, 0, 0)
     * gives -90.
     */
    public static float horizontalDirectionToYaw(Vec3 direction) {
        return (float) (Mth.atan2(direction.z, direction.x) * Mth.RAD_TO_DEG) - 90.0F;
    }

    /** The client's frame partial tick, used to place positions between two ticks. */
    public static float getClientPartialTick() {
        return net.minecraft.client.Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
    }
}
