/*
 * Moves army units between the live world and stored tag records, and finds places to put them
 * back. canStore decides whether a unit may leave the world. snapshot captures its tag, along with
 * its mount's tag, and remove or removeWithPoof then takes both out. instantiate rebuilds an
 * entity from the stored unit record. The safePosition family, landingBounds and the landing
 * checks choose and validate positions, and teleport or freeze then handle units that stay in the
 * world.
 */
package minelio.hundred_years_war.main.army;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBounds;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * Stores complete entity records outside the live world and restores them at landing positions.
 */
final class ArmyEntityStorage {
    private ArmyEntityStorage() {
    }

    /**
     * A ship may only be stored when it is not moored, has nobody aboard, its hull area plus a
     * block is loaded, and no living entity stands on or just above it. Other units must have no
     * passengers, and they may sit only on a horse or camel that carries nobody else.
     */
    static boolean canStore(BaseCombatEntity entity) {
        if (entity instanceof AbstractGalleyEntity ship) {
            if (ship.isNavyMoored() || NavyPlatformService.hasOnboardEntities(ship)) return false;
            NavyBounds hull = NavyCollision.hullBounds(ship);
            if (!(ship.level() instanceof ServerLevel level) || !FleetPlacement.loaded(level, hull.inflate(1.0))) return false;
            // The search box is the hull raised by four blocks, so it catches anyone the platform
            // service ties to this ship and anyone whose box the hull supports.
            if (!level.getEntities(ship, hull.inflate(0.0, 4.0, 0.0),
                    other -> other instanceof LivingEntity living && living.isAlive() && !living.isSpectator()
                            && (NavyPlatformService.supportShip(other) == ship
                            || NavyCollision.supports(hull, other.getBoundingBox()))).isEmpty()) return false;
        }
        if (!entity.getPassengers().isEmpty()) return false;
        Entity vehicle = entity.getVehicle();
        // A unit with its horse enabled but no vehicle is refused, since snapshot would then have
        // no mount data to save.
        if (entity instanceof CavalryMountToggleable mountable && mountable.isHorseEnabled() && vehicle == null) return false;
        return vehicle == null
                || entity instanceof CavalryMountToggleable
                && vehicle.getPassengers().size() == 1
                && (vehicle instanceof HywHorseEntity || vehicle instanceof HywCamelEntity);
    }

    static CompoundTag snapshot(BaseCombatEntity entity) {
        CompoundTag tag = new CompoundTag();
        entity.saveWithoutId(tag);
        tag.putString("id", EntityType.getKey(entity.getType()).toString());
        // Passengers are removed so that restoring a unit never spawns its riders as well.
        tag.remove("Passengers");
        if (entity instanceof AbstractGalleyEntity) clearShipReferences(tag);
        // The mount is saved inside the unit's own tag without its rider link. HorseSpawned is set
        // to false so that the restored unit spawns a fresh mount from that data.
        if (entity instanceof CavalryMountToggleable && entity.getVehicle() != null) {
            CompoundTag mount = new CompoundTag();
            entity.getVehicle().saveWithoutId(mount);
            mount.remove("Passengers");
            mount.remove("RiderUUID");
            tag.put("SavedHorseData", mount);
            tag.remove("HorseUUID");
            tag.putBoolean("HorseSpawned", false);
        }
        return tag;
    }

    /**
     * Sends entity event 60 for the unit and for its horse or camel, then removes them through
     * remove; a ship that canStore rejects is left in place and false is returned.
     */
    static boolean removeWithPoof(BaseCombatEntity entity) {
        if (entity instanceof AbstractGalleyEntity && !canStore(entity)) return false;
        entity.level().broadcastEntityEvent(entity, (byte) 60);
        if (entity instanceof CavalryMountToggleable && entity.getVehicle() != null
                && (entity.getVehicle() instanceof HywHorseEntity || entity.getVehicle() instanceof HywCamelEntity)) {
            entity.getVehicle().level().broadcastEntityEvent(entity.getVehicle(), (byte) 60);
        }
        return remove(entity);
    }

    static boolean remove(BaseCombatEntity entity) {
        if (entity instanceof AbstractGalleyEntity && !canStore(entity)) return false;
        Entity vehicle = entity.getVehicle();
        // The vehicle is read before dismounting so that its rider reference can be cleared
        // afterwards. It is discarded only if it is a horse or camel with nobody left on it.
        entity.stopRiding();
        if (entity instanceof CavalryMountToggleable) {
            if (vehicle instanceof HywHorseEntity horse) horse.setRiderEntity(null);
            if (vehicle instanceof HywCamelEntity camel) camel.setRiderEntity(null);
            if ((vehicle instanceof HywHorseEntity || vehicle instanceof HywCamelEntity) && vehicle.getPassengers().isEmpty()) {
                vehicle.discard();
            }
        }
        entity.discard();
        return true;
    }

    /**
     * Only units in the STORED or POSSESSED state with a saved tag are rebuilt. Any other case
     * returns null without setting a problem.
     */
    static BaseCombatEntity instantiate(ArmyData.Unit unit, ServerLevel level) {
        if (unit == null || level == null || unit.entity.isEmpty()) return null;
        if (unit.presence != ArmyData.Presence.STORED && unit.presence != ArmyData.Presence.POSSESSED) return null;
        try {
            // The stored tag is copied before the record's id, epoch and NoAI flag are written
            // over it, so the unit record itself is not changed.
            CompoundTag tag = unit.entity.copy();
            tag.putUUID("UUID", unit.id);
            tag.putLong("HywArmyEpoch", unit.epoch);
            tag.putBoolean("NoAI", unit.previousNoAi);
            tag.remove("Passengers");
            clearShipReferences(tag);
            // The identity function is used as the spawn callback, so the entity is created here
            // but not added to the level.
            Entity entity = EntityType.loadEntityRecursive(tag, level, value -> value);
            if (entity instanceof BaseCombatEntity combatant) {
                // Ships are restored without an owner, and every other unit gets the owner from
                // the record.
                combatant.setOwnerUUID(combatant instanceof AbstractGalleyEntity ? null : unit.owner);
                combatant.setArmyGeneral(unit.role == ArmyData.Role.GENERAL);
                combatant.setArmyFormationMember(unit.formation != null);
                combatant.clearCommandedGoals();
                combatant.clearFollowTargets();
                combatant.setTarget(null);
                combatant.setHywTarget(null);
                combatant.setNoAi(unit.previousNoAi);
                return combatant;
            }
        } catch (RuntimeException exception) {
            HywLogger.LOGGER.error("Cannot restore army unit {} ({})", unit.id, unit.type, exception);
        }
        // Any failure, whether a load exception or a non-combat entity type, marks the unit as
        // invalid_entity and returns null.
        unit.problem = "invalid_entity";
        return null;
    }

    static Vec3 safePosition(ServerLevel level, Entity entity, Vec3 center, int radius) {
        return safePosition(level, entity, center, radius, null);
    }

    static Vec3 safePosition(ServerLevel level, Entity entity, Vec3 center, int radius, Entity replaced) {
        return safePosition(level, entity, center, radius, replaced, point -> true);
    }

    static Vec3 safePosition(
            ServerLevel level,
            Entity entity,
            Vec3 center,
            int radius,
            Entity replaced,
            Predicate<Vec3> acceptedSurface
    ) {
        // The unbounded overload: no check limit, no deadline, stride 1, and living entities count
        // as obstacles.
        return safePosition(
                level,
                entity,
                center,
                radius,
                replaced,
                acceptedSurface,
                Integer.MAX_VALUE,
                Long.MAX_VALUE,
                1,
                false
        );
    }

    /**
     * Searches rings with a stride of two and gives up after 1024 candidates or about two milliseconds.
     */
    static Vec3 initialSafePosition(
            ServerLevel level,
            Entity entity,
            Vec3 center,
            int radius,
            Predicate<Vec3> acceptedSurface
    ) {
        return safePosition(
                level,
                entity,
                center,
                radius,
                null,
                acceptedSurface,
                1024,
                System.nanoTime() + 2_000_000L,
                2,
                false
        );
    }

    /**
     * Same bounded search as {@link #initialSafePosition}, but only terrain collision is checked; other entities
     * are ignored.
     */
    static Vec3 campaignReinforcementPosition(
            ServerLevel level,
            Entity entity,
            Vec3 center,
            int radius,
            Predicate<Vec3> acceptedSurface
    ) {
        return safePosition(
                level,
                entity,
                center,
                radius,
                null,
                acceptedSurface,
                1024,
                System.nanoTime() + 2_000_000L,
                2,
                true
        );
    }

    /**
     * Ships are placed by FleetPlacement. Other entities are tried on square rings of growing
     * Chebyshev distance around the center block, and up to thirteen heights are tried at each
     * column. The first position that is loaded, inside the border and build height, standing on
     * solid support, dry, accepted by the caller and free of collisions is returned; otherwise the
     * result is null.
     */
    private static Vec3 safePosition(
            ServerLevel level,
            Entity entity,
            Vec3 center,
            int radius,
            Entity replaced,
            Predicate<Vec3> acceptedSurface,
            int maxChecks,
            long deadlineNanos,
            int ringStep,
            boolean ignoreLivingEntities
    ) {
        if (entity instanceof AbstractGalleyEntity ship) {
            return FleetPlacement.find(level, ship, center, radius, replaced, acceptedSurface);
        }
        BlockPos origin = BlockPos.containing(center);
        // The box is built at the origin, so maxY is the body height that is checked against the
        // build limit.
        AABB bounds = landingBounds(entity, Vec3.ZERO);
        double feetHeight = bounds.maxY;
        for (int distance = 0; distance <= radius; distance += ringStep) {
            for (int z = -distance; z <= distance; z += ringStep) {
                for (int x = -distance; x <= distance; x += ringStep) {
                    // Only the edge of each square is visited. With stride 2 at distance 2, that
                    // means the eight points from -2 to 2 whose larger coordinate is 2.
                    if (Math.max(Math.abs(x), Math.abs(z)) != distance) continue;
                    // Vertical offsets alternate 0, +1, -1, +2, -2, ...
                    for (int offset = 0; offset <= 12; offset++) {
                        // Every height tried counts against maxChecks, so 1024 checks cover about
                        // 78 columns with all thirteen heights.
                        if (maxChecks-- <= 0
                                || (deadlineNanos != Long.MAX_VALUE && System.nanoTime() >= deadlineNanos)) {
                            return null;
                        }
                        // Offsets 1, 2, 3, 4 map to y +1, -1, +2, -2, reaching at most ±6 at
                        // offset 12.
                        int y = offset == 0 ? 0 : ((offset + 1) / 2) * (offset % 2 == 1 ? 1 : -1);
                        BlockPos feet = origin.offset(x, y, z);
                        if (!ArmyChunkTickets.ready(level, feet) || !level.getWorldBorder().isWithinBounds(feet)
                                || feet.getY() < level.getMinBuildHeight() + 1
                                || feet.getY() + feetHeight >= level.getMaxBuildHeight()) continue;
                        VoxelShape support = level.getBlockState(feet.below()).getCollisionShape(level, feet.below());
                        // The feet must stand on a block with a collision shape and must not be
                        // inside any fluid.
                        if (support.isEmpty() || !level.getFluidState(feet).isEmpty()) continue;
                        // The unit stands on the top of the support's shape; a support block whose
                        // shape tops out at 0.5 gives a height of feet.y - 0.5.
                        double bottom = feet.getY() - 1.0 + support.max(Direction.Axis.Y);
                        // When an entity is being replaced, the exact center is kept at distance 0
                        // and zero height, so it lands where the old one stood.
                        boolean current = replaced != null && distance == 0 && y == 0;
                        if (current) bottom = center.y;
                        Vec3 position = current ? center : new Vec3(feet.getX() + 0.5, bottom, feet.getZ() + 0.5);
                        if (!acceptedSurface.test(position)) continue;
                        AABB moved = bounds.move(position);
                        boolean loaded = true;
                        // Every chunk under the moved box must be loaded, not just the chunk at
                        // the feet.
                        for (int chunkZ = (int) Math.floor(moved.minZ) >> 4; chunkZ <= (int) Math.floor(moved.maxZ) >> 4; chunkZ++) {
                            for (int chunkX = (int) Math.floor(moved.minX) >> 4; chunkX <= (int) Math.floor(moved.maxX) >> 4; chunkX++) {
                                loaded &= ArmyChunkTickets.ready(level, new BlockPos(chunkX * 16, feet.getY(), chunkZ * 16));
                            }
                        }
                        if (!loaded) continue;
                        // When ignoring living entities, or when replacing one, only block
                        // collisions are tested; otherwise the level's full noCollision check is
                        // used.
                        boolean terrainClear = ignoreLivingEntities || replaced != null
                                ? !level.getBlockCollisions(entity, moved).iterator().hasNext()
                                : level.noCollision(entity, moved);
                        if (!terrainClear) continue;
                        // The unit's own vehicle, the replaced entity and that entity's vehicle do
                        // not count as blocking.
                        if (ignoreLivingEntities || level.getEntities(entity, moved, other ->
                                other.isAlive() && !other.isSpectator() && other != entity.getVehicle()
                                        && other != replaced && (replaced == null || other != replaced.getVehicle())
                        ).isEmpty()) {
                            return position;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The width is the larger of the entity's own width and that of its pathing target. The box
     * starts 0.01 above the feet so it does not touch the floor. With the horse enabled, the width
     * is at least 1.6 and the height grows by 1.6, so a 0.6 by 1.95 unit becomes 1.6 by 3.55.
     */
    static AABB landingBounds(Entity entity, Vec3 position) {
        if (entity instanceof AbstractGalleyEntity ship) return FleetPlacement.bounds(ship, position);
        Entity size = entity instanceof BaseCombatEntity combatant ? combatant.getPathingPositionTarget() : entity;
        double radius = Math.max(entity.getBbWidth(), size.getBbWidth());
        double height = entity.getBbHeight();
        if (entity instanceof CavalryMountToggleable mountable && mountable.isHorseEnabled()) {
            radius = Math.max(radius, 1.6);
            height += 1.6;
        }
        return new AABB(
                position.x - radius / 2.0, position.y + 0.01, position.z - radius / 2.0,
                position.x + radius / 2.0, position.y + height, position.z + radius / 2.0
        );
    }

    static boolean loadedLandingBody(ServerLevel level, Entity entity, Vec3 position) {
        AABB box = landingBounds(entity, position);
        // The 0.0001 shrink keeps a box edge that lies exactly on a chunk border from pulling in
        // the next chunk; a maxX of 16.0 still maps only to chunk 0.
        for (int chunkX = (int) Math.floor(box.minX + 0.0001) >> 4; chunkX <= (int) Math.floor(box.maxX - 0.0001) >> 4; chunkX++) {
            for (int chunkZ = (int) Math.floor(box.minZ + 0.0001) >> 4; chunkZ <= (int) Math.floor(box.maxZ - 0.0001) >> 4; chunkZ++) {
                if (!ArmyChunkTickets.ready(level, new BlockPos(chunkX << 4, (int) Math.floor(position.y), chunkZ << 4))) return false;
            }
        }
        return true;
    }

    /**
     * Confirms that the entire body remains dry once its actual bounds have been computed.
     */
    static boolean dryLandingBody(ServerLevel level, Entity entity, Vec3 position) {
        if (entity instanceof AbstractGalleyEntity ship) {
            return FleetPlacement.accepts(level, ship, position, null);
        }
        // The loaded check comes first, so the fluid lookups below never touch a chunk that is not
        // ready.
        if (!loadedLandingBody(level, entity, position)) return false;
        AABB box = landingBounds(entity, position);
        int minX = (int) Math.floor(box.minX + 0.0001);
        int maxX = (int) Math.floor(box.maxX - 0.0001);
        int minZ = (int) Math.floor(box.minZ + 0.0001);
        int maxZ = (int) Math.floor(box.maxZ - 0.0001);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            // Every block column of the footprint is checked from the floor block up to the block
            // holding the top of the box.
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY - 0.0001); y++) {
                if (!level.getFluidState(cursor.set(x, y, z)).isEmpty()) return false;
            }
        }
        return true;
    }

    /**
     * Rejects positions whose footprint touches a hidden chunk or a simulated building that is not materialized.
     */
    static boolean campaignLandingAllowed(ServerLevel level, Entity entity, Vec3 position) {
        // The footprint uses the same width as landingBounds but ignores height; only ships use
        // their full bounds.
        Entity size = entity instanceof BaseCombatEntity combatant ? combatant.getPathingPositionTarget() : entity;
        double radius = Math.max(entity.getBbWidth(), size.getBbWidth());
        if (entity instanceof CavalryMountToggleable mountable && mountable.isHorseEnabled()) {
            radius = Math.max(radius, 1.6);
        }
        AABB body = entity instanceof AbstractGalleyEntity ? landingBounds(entity, position) : null;
        double minX = body == null ? position.x - radius / 2.0 : body.minX;
        double maxX = body == null ? position.x + radius / 2.0 : body.maxX;
        double minZ = body == null ? position.z - radius / 2.0 : body.minZ;
        double maxZ = body == null ? position.z + radius / 2.0 : body.maxZ;
        SimulatedBuildingRegistry registry = SimulatedBuildingRegistry.get(level);
        for (int chunkX = (int) Math.floor(minX) >> 4; chunkX <= (int) Math.floor(maxX) >> 4; chunkX++) {
            for (int chunkZ = (int) Math.floor(minZ) >> 4; chunkZ <= (int) Math.floor(maxZ) >> 4; chunkZ++) {
                ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
                if (ChunkVisibilityManager.isChunkHidden(level, chunk)) return false;
                // Buildings that are already materialized exist as real blocks, so only the other
                // states can block a landing.
                for (SimulatedBuildingRecord record : registry.getByChunk(chunk.toLong())) {
                    if (record.materializationState() == SimulatedBuildingStates.MaterializationState.MATERIALIZED) {
                        continue;
                    }
                    SimulatedBuildingPlacement placement = record.placement();
                    // The placement's max corner is a block coordinate, so one is added to cover
                    // that whole block in the overlap test.
                    if (maxX > placement.minPos().getX() && minX < placement.maxPos().getX() + 1.0
                            && maxZ > placement.minPos().getZ() && minZ < placement.maxPos().getZ() + 1.0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Stops the unit's AI, goals, navigation, targets, item use and movement input; a mob vehicle
     * gets its AI, navigation and movement input stopped the same way.
     */
    static void freeze(BaseCombatEntity entity) {
        entity.setNoAi(true);
        entity.clearCommandedGoals();
        entity.getNavigation().stop();
        entity.setTarget(null);
        entity.setHywTarget(null);
        entity.stopUsingItem();
        entity.setXxa(0.0F);
        entity.setYya(0.0F);
        entity.setZza(0.0F);
        if (entity.getVehicle() instanceof Mob mount) {
            mount.setNoAi(true);
            mount.getNavigation().stop();
            mount.setXxa(0.0F);
            mount.setYya(0.0F);
            mount.setZza(0.0F);
        }
    }

    /**
     * Works only within the entity's current level. Ships must also pass canStore and fleet
     * placement at the target.
     */
    static boolean teleport(BaseCombatEntity entity, ServerLevel level, Vec3 position) {
        if (entity.level() != level) return false;
        if (entity instanceof AbstractGalleyEntity ship
                && (!canStore(entity) || !FleetPlacement.accepts(level, ship, position, null))) return false;
        Entity vehicle = entity.getVehicle();
        // The rider dismounts first, and the vehicle is moved on its own, before the rider is
        // moved and forced back onto it.
        if (vehicle != null) {
            entity.stopRiding();
            vehicle.teleportTo(position.x, position.y, position.z);
        }
        entity.teleportTo(position.x, position.y, position.z);
        if (vehicle != null) entity.startRiding(vehicle, true);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0F;
        // The home position moves to the landing block so that behaviour tied to home follows the
        // unit.
        entity.setHomePosition(BlockPos.containing(position));
        return true;
    }

    /**
     * Removes the ship's connection, boarding and unloading entries so a restored ship starts
     * without them.
     */
    private static void clearShipReferences(CompoundTag tag) {
        tag.remove("NavyConnections");
        tag.remove("NavyBoardingOrders");
        tag.remove("GalleyUnload");
    }
}
