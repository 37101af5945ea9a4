/*
 * Decides where a free-standing pavise entity may stand and creates it. place rejects non-finite
 * input, positions outside build height or the world border, unloaded chunks, missing three-point
 * ground support, overlap with blocks or entities, and positions a player may not build at. It
 * then spawns the entity on the server with a placement sound. groundInFront finds a top face just
 * ahead of an actor to use as the requested position. migrate turns a block-stored pavise into an
 * entity whose UUID comes from dimension and position, so migrating the same position twice
 * returns the existing entity instead of making a duplicate.
 */
package minelio.hundred_years_war.main.blocks.pavise;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseEntity;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/**
 * Defines pavise placement geometry and entity placement.
 */
public final class PavisePlacement {
    private PavisePlacement() { }

    /**
     * Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0), matching Minecraft's facing for entity
     * yaw.
     */
    public static Vec3 forward(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }

    public static PaviseEntity place(Level level, Vec3 requestedPosition, float yaw,
                                     ItemStack shield, Entity source, UUID owner) {
        // Rejects an empty shield or any NaN or infinite input before any geometry is built from
        // it.
        if (shield.isEmpty() || !Float.isFinite(yaw)
                || !Double.isFinite(requestedPosition.x)
                || !Double.isFinite(requestedPosition.y)
                || !Double.isFinite(requestedPosition.z)) return null;
        PaviseBounds bounds = new PaviseBounds(requestedPosition, yaw);
        // Build height is checked at the block cells holding the bounds corners, while the world
        // border is compared against the exact bounds coordinates.
        BlockPos boundsMin = BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ);
        BlockPos boundsMax = BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ);
        if (!level.isInWorldBounds(boundsMin) || !level.isInWorldBounds(boundsMax)
                || bounds.minX < level.getWorldBorder().getMinX()
                || bounds.maxX > level.getWorldBorder().getMaxX()
                || bounds.minZ < level.getWorldBorder().getMinZ()
                || bounds.maxZ > level.getWorldBorder().getMaxZ()
                || !areaLoaded(level, requestedPosition) || !hasSupport(level, requestedPosition, yaw)
                || !hasBlockClearance(level, bounds, source)) return null;
        VoxelShape bodyAndFoot = bounds.collisionShape();
        // The box query is coarse; the AND join with the pavise collision shape decides whether an
        // alive, non-spectator living or collidable entity really overlaps.
        for (Entity blocker : level.getEntities((Entity) null, bounds, entity -> !entity.isSpectator()
                && entity.isAlive() && (entity instanceof LivingEntity || entity.canBeCollidedWith()))) {
            if (Shapes.joinIsNotEmpty(bodyAndFoot, Shapes.create(blocker.getBoundingBox()), BooleanOp.AND)) return null;
        }
        if (source instanceof Player player) {
            if (!player.mayBuild()) return null;
            // The range starts one block below the bounds to include the supporting blocks, and
            // any refused position cancels placement.
            for (BlockPos position : BlockPos.betweenClosed(boundsMin.below(), boundsMax)) {
                if (!level.mayInteract(player, position) || !player.mayUseItemAt(position, Direction.UP, shield)) return null;
            }
        }
        PaviseEntity entity = new PaviseEntity(HywEntityRegistry.PAVISE.get(), level);
        entity.initialize(shield, owner, yaw);
        entity.recordSource(source, owner != null);
        entity.setPos(requestedPosition);
        // On the client the entity is returned without being added to the world, indexed or
        // announced with a sound.
        if (level.isClientSide) return entity;
        if (!level.addFreshEntity(entity)) return null;
        entity.updateObstacleIndex();
        level.playSound(null, requestedPosition.x, requestedPosition.y, requestedPosition.z,
                SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1.0F, 0.8F);
        return entity;
    }

    public static boolean areaLoaded(Level level, Vec3 position) {
        BlockPos center = BlockPos.containing(position);
        // Requires the chunks under a 3 by 2 by 3 block area around the position.
        return level.hasChunksAt(center.offset(-1, 0, -1), center.offset(1, 1, 1));
    }

    /**
     * The pavise has two front prop points and one base/rear prop point.
     * Every point must have support.
     */
    public static boolean hasSupport(Level level, Vec3 position, float yaw) {
        Vec3 forward = forward(yaw);
        // Right is forward turned a quarter turn; for yaw 0, forward (0, 0, 1) gives right (1, 0,
        // 0). The props sit 0.35 to each side and 0.30 behind.
        Vec3 right = new Vec3(forward.z, 0.0D, -forward.x);
        return supportedAt(level, position.add(right.scale(0.35D)))
                && supportedAt(level, position.add(right.scale(-0.35D)))
                && supportedAt(level, position.subtract(forward.scale(0.30D)));
    }

    /**
     * Uses the collision shape of the block just below the point.
     */
    private static boolean supportedAt(Level level, Vec3 position) {
        // Sampling 0.01 below means a point lying exactly on a block's top face resolves to that
        // block, and an unloaded chunk counts as no support.
        BlockPos below = BlockPos.containing(position.add(0.0D, -0.01D, 0.0D));
        if (!level.hasChunkAt(below)) return false;
        VoxelShape support = level.getBlockState(below).getCollisionShape(level, below);
        // The block's collision surface must cross the short vertical segment from 0.02 above to
        // 0.08 below the point.
        return support.clip(position.add(0.0D, 0.02D, 0.0D), position.add(0.0D, -0.08D, 0.0D), below) != null;
    }

    /** Checks that no block collision overlaps the pavise shape. */
    public static boolean hasBlockClearance(Level level, PaviseBounds bounds, Entity source) {
        VoxelShape paviseShape = bounds.collisionShape();
        for (VoxelShape blockShape : level.getBlockCollisions(source, bounds)) {
            // Any block collision sharing volume with the pavise shape blocks placement; bounding
            // boxes that only touch do not.
            if (Shapes.joinIsNotEmpty(paviseShape, blockShape, BooleanOp.AND)) return false;
        }
        return true;
    }

    public static Vec3 groundInFront(LivingEntity actor, float yaw) {
        // The ray runs from 0.60 above to 0.75 below a point 0.70 blocks ahead, and it ignores
        // fluids.
        Vec3 target = actor.position().add(forward(yaw).scale(0.70D));
        BlockHitResult hit = actor.level().clip(new ClipContext(target.add(0.0D, 0.60D, 0.0D),
                target.add(0.0D, -0.75D, 0.0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
        // Only an upward-facing block hit counts; hitting a wall side or nothing returns null.
        return hit.getType() == HitResult.Type.BLOCK
                && hit.getDirection() == Direction.UP ? hit.getLocation() : null;
    }

    public static UUID legacyEntityId(Level level, BlockPos pos) {
        // nameUUIDFromBytes hashes the dimension key and packed position, so the same block
        // position always maps to the same id.
        String identity = "hundred_years_war:pavise:" + level.dimension().location() + ":" + pos.asLong();
        return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8));
    }

    public static PaviseEntity migrate(Level level, BlockPos pos, Direction facing, ItemStack shield,
                                      UUID owner, long expiresAt, long leaseUntil) {
        if (!(level instanceof ServerLevel server) || shield.isEmpty()) return null;
        UUID id = legacyEntityId(level, pos);
        Entity existing = server.getEntity(id);
        // Returns an existing pavise as is; if a different entity already holds that id, this
        // returns null and the caller keeps the block.
        if (existing instanceof PaviseEntity pavise) return pavise;
        if (existing != null) return null;
        PaviseEntity entity = new PaviseEntity(HywEntityRegistry.PAVISE.get(), level);
        entity.setUUID(id);
        entity.initialize(shield, owner, facing.toYRot());
        entity.restoreLifetime(expiresAt, leaseUntil);
        // The entity stands at the block's bottom center, pushed 0.1875 blocks along the facing
        // direction.
        entity.setPos(Vec3.atBottomCenterOf(pos).add(forward(facing.toYRot()).scale(0.1875D)));
        if (!level.addFreshEntity(entity)) return null;
        entity.updateObstacleIndex();
        return entity;
    }
}
