/*
 * Casts rays on the client from the main camera along its view direction to find the block the
 * player is looking at. Every method builds the same ray: the eye at the camera position, a unit
 * look vector from the camera's pitch and yaw, and an end point maxDist ahead. Each raw hit is
 * passed through CommandPickSanitizer before it is accepted. blockRayTrace clips once against
 * collision shapes, and blockRayTraceNonAir walks every block cell on the ray. The Solid and
 * Visible variants clip repeatedly, restarting just past any hit they reject. Misses are reported
 * at the ray's end point, except when the client has no player, level or renderer.
 */
package minelio.hundred_years_war.client.utils;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.blocks.ModBlocks;

public class TraceHelper {
    /**
     * Traces a ray from the player's camera position in the look direction and returns the block hit result.
     * This method precisely follows the player's line of sight. If no block is hit, it does NOT fallback to an approximation.
     *
     * @param maxDist The maximum distance to trace the ray.
     * @return A BlockHitResult representing the hit block, a miss result if no block was hit within distance,
     *         or null if the hit was discarded or no player is present.
     */
    public static HitResult blockRayTrace(double maxDist) {
        // Reads the client's current player, level and renderer on every call, so results always
        // follow the camera as it is at that moment.
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        // Without a level or renderer there is no camera to trace from. A present player still
        // gets a miss at its own position facing UP, while a missing player yields null, which
        // callers of this method must handle.
        if (player == null || minecraft.level == null || minecraft.gameRenderer == null) {
            if (player != null) {
                return BlockHitResult.miss(player.position(), Direction.UP, player.blockPosition());
            }
            return null;
        }

        // Get the camera position directly
        Camera cam = minecraft.gameRenderer.getMainCamera();
        Vec3 eye = cam.getPosition();

        // Get view direction
        Vec3 look = Vec3.directionFromRotation(cam.getXRot(), cam.getYRot());
        // directionFromRotation gives a unit vector, so the target lies exactly maxDist blocks
        // from the eye; for example, an eye at (0,64,0) looking along +Z with maxDist 5 gives a
        // target at (0,64,5). The clip below tests collision shapes and ignores fluids, so the ray
        // passes through water and through blocks with an empty collision shape.
        Vec3 target = eye.add(look.scale(maxDist));

        // Perform block ray tracing with collider shape
        BlockHitResult block = minecraft.level.clip(new ClipContext(
                eye,
                target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));

        // The sanitizer may replace or discard the hit. A null result is passed on to the caller
        // as null rather than turned into a miss.
        block = CommandPickSanitizer.sanitizeBlockHitResult(minecraft.level, player, eye, target, block);
        if (block == null) {
            return null;
        }

        if (block.getType() != HitResult.Type.MISS) {
            return block;
        }
        // When nothing is hit within range, return a miss that lies at maxDist along the ray
        // to provide a stable reference point.
        BlockPos pos = BlockPos.containing(target.x, target.y, target.z);
        // The miss face is the axis direction closest to the look vector, and pos is the cell
        // holding the end point, so a miss still carries a usable position.
        return BlockHitResult.miss(target, Direction.getNearest(look.x, look.y, look.z), pos);
    }

    /**
     * Passes false, so the placeholder block is treated like any other block and a solid
     * placeholder stops the trace.
     */
    public static BlockHitResult blockRayTraceSolid(double maxDist) {
        return blockRayTraceSolid(maxDist, false);
    }

    /**
     * Returns the first cell on the ray that holds anything but plain air, regardless of collision
     * or visual shape. Unlike blockRayTrace it never returns null: when the client is not ready
     * and there is no player, it yields a miss at the world origin.
     */
    public static BlockHitResult blockRayTraceNonAir(double maxDist, boolean ignorePlaceholderBlocks) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null || minecraft.level == null || minecraft.gameRenderer == null) {
            if (player != null) {
                return BlockHitResult.miss(player.position(), Direction.UP, player.blockPosition());
            }
            return BlockHitResult.miss(Vec3.ZERO, Direction.UP, BlockPos.ZERO);
        }

        Camera cam = minecraft.gameRenderer.getMainCamera();
        Vec3 eye = cam.getPosition();
        Vec3 look = Vec3.directionFromRotation(cam.getXRot(), cam.getYRot());
        Vec3 end = eye.add(look.scale(maxDist));
        // The face reported on hits is the one the ray enters through, nearest to the reversed
        // look vector; for example, a look of (1,0,0) gives WEST.
        Direction missDir = Direction.getNearest(-look.x, -look.y, -look.z);

        // traverseBlocks visits each cell the segment crosses, in order from the eye, and stops at
        // the first non-null visitor result. If every cell returns null, the fallback lambda
        // builds a miss at end.
        return BlockGetter.traverseBlocks(eye, end, minecraft.level, (level, blockPos) -> {
            BlockState state = level.getBlockState(blockPos);
            // A cell is skipped only when it is air and also holds no fluid, so water and lava
            // count as hits here.
            if (state.isAir() && level.getFluidState(blockPos).isEmpty()) {
                return null;
            }
            if (ignorePlaceholderBlocks && isPlaceholderBlock(state)) {
                return null;
            }

            // The traversal hands the visitor a position object that it goes on changing, so it is
            // copied before being stored. The hit location is the cell centre, not the exact entry
            // point, and inside is false.
            BlockPos immutablePos = blockPos.immutable();
            BlockHitResult hit = new BlockHitResult(
                    Vec3.atCenterOf(immutablePos),
                    missDir,
                    immutablePos,
                    false);
            // A null from the sanitizer makes the traversal continue to the next cell instead of
            // ending the trace.
            return CommandPickSanitizer.sanitizeBlockHitResult(level, player, eye, end, hit);
        },
                level -> BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z),
                        BlockPos.containing(end.x, end.y, end.z)));
    }

    /**
     * Traces a ray and returns a hit only when the hit block blocks motion.
     *
     * When ignorePlaceholderBlocks is true, this continues the trace past
     * placeholder blocks.
     */
    public static BlockHitResult blockRayTraceSolid(double maxDist, boolean ignorePlaceholderBlocks) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null || minecraft.level == null || minecraft.gameRenderer == null) {
            if (player != null) {
                return BlockHitResult.miss(player.position(), Direction.UP, player.blockPosition());
            }
            return BlockHitResult.miss(Vec3.ZERO, Direction.UP, BlockPos.ZERO);
        }

        Camera cam = minecraft.gameRenderer.getMainCamera();
        Vec3 eye = cam.getPosition();
        Vec3 look = Vec3.directionFromRotation(cam.getXRot(), cam.getYRot());
        Vec3 end = eye.add(look.scale(maxDist));
        // start moves forward along the ray between passes, while eye stays fixed, so the range
        // check is always measured from the camera.
        Vec3 start = eye;
        double maxDistSq = maxDist * maxDist;

        // Allows up to 64 clips. Each rejected hit restarts the clip 0.01 blocks past its hit
        // point, which lets the trace pass through colliding blocks that do not block motion and,
        // when asked, through placeholders.
        for (int attempt = 0; attempt < 64; attempt++) {
            BlockHitResult hit = minecraft.level.clip(new ClipContext(
                    start,
                    end,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player));
            hit = CommandPickSanitizer.sanitizeBlockHitResult(minecraft.level, player, start, end, hit);
            // Here a discarded hit ends the trace with a miss at the end point rather than with
            // null.
            if (hit == null) {
                return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z),
                        BlockPos.containing(end.x, end.y, end.z));
            }
            if (hit.getType() == HitResult.Type.MISS) {
                BlockPos pos = BlockPos.containing(end.x, end.y, end.z);
                return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), pos);
            }
            BlockPos hitPos = hit.getBlockPos();
            BlockState state = minecraft.level.getBlockState(hitPos);

            // A hit is accepted only when its state blocks motion and, if placeholders are being
            // ignored, is not the placeholder block.
            if (state.blocksMotion() && (!ignorePlaceholderBlocks || !isPlaceholderBlock(state))) {
                return hit;
            }

            Vec3 nextStart = hit.getLocation().add(look.scale(0.01));
            // Because look has unit length, this compares the true distance from the eye with
            // maxDist. With maxDist 10 (maxDistSq 100), a hit at 9.995 gives a next start at
            // 10.005, whose square is about 100.1, so the trace ends as a miss.
            if (nextStart.distanceToSqr(eye) > maxDistSq) {
                BlockPos pos = BlockPos.containing(end.x, end.y, end.z);
                return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), pos);
            }
            // Stops when the restart point is less than about 0.0003 blocks from the previous
            // start (a squared distance under 1e-7), so a trace that makes no progress falls
            // through to the final miss.
            if (nextStart.distanceToSqr(start) < 1.0e-7) {
                break;
            }
            start = nextStart;
        }

        // Reached after 64 passes or a stalled restart, and reported the same way as an ordinary
        // miss at the end point.
        BlockPos pos = BlockPos.containing(end.x, end.y, end.z);
        return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), pos);
    }

    /**
     * Traces a ray and returns the first visible block hit.
     *
     * When ignorePlaceholderBlocks is true, this continues the trace past
     * placeholder blocks.
     */
    public static BlockHitResult blockRayTraceVisible(double maxDist, boolean ignorePlaceholderBlocks) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null || minecraft.level == null || minecraft.gameRenderer == null) {
            if (player != null) {
                return BlockHitResult.miss(player.position(), Direction.UP, player.blockPosition());
            }
            return BlockHitResult.miss(Vec3.ZERO, Direction.UP, BlockPos.ZERO);
        }

        Camera cam = minecraft.gameRenderer.getMainCamera();
        Vec3 eye = cam.getPosition();
        Vec3 look = Vec3.directionFromRotation(cam.getXRot(), cam.getYRot());
        Vec3 end = eye.add(look.scale(maxDist));
        Vec3 start = eye;
        double maxDistSq = maxDist * maxDist;

        for (int attempt = 0; attempt < 64; attempt++) {
            // Clips against visual shapes instead of collision shapes. The only reason to skip a
            // hit in this method is the placeholder check below.
            BlockHitResult hit = minecraft.level.clip(new ClipContext(
                    start,
                    end,
                    ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE,
                    player));
            hit = CommandPickSanitizer.sanitizeBlockHitResult(minecraft.level, player, start, end, hit);
            if (hit == null) {
                return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z),
                        BlockPos.containing(end.x, end.y, end.z));
            }
            if (hit.getType() == HitResult.Type.MISS) {
                BlockPos pos = BlockPos.containing(end.x, end.y, end.z);
                return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), pos);
            }
            BlockPos hitPos = hit.getBlockPos();
            BlockState state = minecraft.level.getBlockState(hitPos);

            // Without ignorePlaceholderBlocks the first hit is always returned, so the loop makes
            // a single pass.
            if (!ignorePlaceholderBlocks || !isPlaceholderBlock(state)) {
                return hit;
            }

            Vec3 nextStart = hit.getLocation().add(look.scale(0.01));
            if (nextStart.distanceToSqr(eye) > maxDistSq) {
                BlockPos pos = BlockPos.containing(end.x, end.y, end.z);
                return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), pos);
            }
            if (nextStart.distanceToSqr(start) < 1.0e-7) {
                break;
            }
            start = nextStart;
        }

        BlockPos pos = BlockPos.containing(end.x, end.y, end.z);
        return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), pos);
    }

    /**
     * Compares by block only, so every state of the placeholder block matches.
     */
    private static boolean isPlaceholderBlock(BlockState state) {
        return state.is(ModBlocks.PLACEHOLDER_BLOCK.get());
    }
}
