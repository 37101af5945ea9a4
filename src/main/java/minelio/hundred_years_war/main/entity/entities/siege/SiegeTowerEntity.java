/*
 * Wheeled siege tower, twelve blocks tall. Up to eight soldiers board it and ride inside (internal
 * seats, carried without AI), and one player may stand on top and drive it. It never fights:
 * pushed against a wall, it lets its troops out at an unload point on the wall top, one every half
 * second until it is empty. The unload point comes from an unload order or from the operating
 * player's aim, which may be anywhere within the tower's pick range.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Keeps two linked views of seating: the seats list fixes each seat's kind and offset, and
 * seatByEntity maps each rider to the seat it holds, with addPassenger and removePassenger keeping
 * them in step through assignSeat and releaseSeat. The unload point is set through
 * setUnloadTarget, either by an order or by the operator's primary action, which also stops
 * navigation and resets the cooldown. On each server tick, once the cooldown has run out and the
 * point is in reach, the earliest-seated troop still aboard is put down through
 * unloadPassengerToGround, and the point is cleared when no troop is left. The point is saved and
 * restored with the entity.
 */
public class SiegeTowerEntity extends PlayerOperatedSiegeEntity implements SiegeUnit, MultiSeatVehicle, UnloadPassengerable {
    /**
     * Together with the driver's platform this gives getMaxPassengers a value of 9.
     */
    private static final int TROOP_SEATS = 8;
    /**
     * Added to the tower's bounding-box width in canEntityMount, so the usable boarding range
     * grows with the model's size.
     */
    private static final double BOARDING_DISTANCE = 4.0D;
    /**
     * Horizontal reach of an unload point, which canUnloadAtPosition widens by half the
     * bounding-box width.
     */
    private static final double MAX_UNLOAD_DISTANCE = 5.0D;
    /**
     * Vertical window for the unload point: up to 13 blocks above the tower's feet and 6.5 blocks
     * below them.
     */
    private static final double UNLOAD_HEIGHT_RANGE = 13.0D;
    /**
     * Ten ticks is half a second at the game's twenty ticks per second.
     */
    private static final int UNLOAD_INTERVAL_TICKS = 10;

    /**
     * Seat 0 is the driver's platform on top; the troop seats are stacked inside the frame.
     */
    private final List<Seat> seats = new ArrayList<>();
    /**
     * Insertion order decides which troop unloads first, because tick takes the first entry that
     * sits in an internal seat.
     */
    private final Map<Entity, Seat> seatByEntity = new LinkedHashMap<>();
    private Vec3 unloadTarget;
    /**
     * Counts down once per server tick while an unload target is set; setUnloadTarget resets it to
     * zero.
     */
    private int unloadCooldown;

    public SiegeTowerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        seats.add(new Seat(SeatType.PLAYER, new Vec3(0.0D, 10.5D, 0.0D), false, SeatPose.STANDING));
        // Bit 0 of i picks x, bit 1 picks z and i / 4 picks the storey; for example, i = 5 gives x
        // 0.5, z -0.5 and height 1 + 1 * 4 = 5, so seats 0 to 3 sit at height 1 and seats 4 to 7
        // at height 5.
        for (int i = 0; i < TROOP_SEATS; i++) {
            double x = (i % 2 == 0 ? -0.5D : 0.5D);
            double z = ((i / 2) % 2 == 0 ? -0.5D : 0.5D);
            seats.add(new Seat(SeatType.INTERNAL, new Vec3(x, 1.0D + (i / 4) * 4.0D, z), true, SeatPose.STANDING));
        }
    }

    /**
     * Zero attack damage and full knockback resistance suit a unit that never attacks and should
     * not be shoved off a wall by hits.
     */
    public static AttributeSupplier.Builder createSiegeTowerAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.MAX_HEALTH, 300.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(HywAttributes.ATTACK_REACH, 16.0);
    }

    /**
     * Movement orders only: follow, patrol and return home, without targets.
     */
    @Override
    protected void registerGoals() {
        // A goal selector prefers the lower priority number, so following outranks patrolling, and
        // patrolling outranks returning home.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0D, 5.0D, 20.0D, 25.0D, 50.0D));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0D, 40));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0D));
    }

    @Override
    public boolean isValidTarget(LivingEntity target) {
        // Returning false for every entity means the tower never picks a combat target.
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server unloads troops, and with no unload point there is nothing to do.
        if (this.level().isClientSide || unloadTarget == null) {
            return;
        }
        if (unloadCooldown > 0) {
            unloadCooldown--;
            return;
        }
        // While the point is out of reach the tower simply waits, so troops begin leaving on the
        // first tick after it is pushed close enough.
        if (!canUnloadAtPosition(unloadTarget)) {
            return;
        }
        // Only internal seats are considered, so this loop never unloads the player on the
        // platform.
        Entity troop = seatByEntity.entrySet().stream()
                .filter(entry -> entry.getValue().getType() == SeatType.INTERNAL)
                .map(Map.Entry::getKey).findFirst().orElse(null);
        if (troop == null) {
            // With the tower empty the order ends; passing null clears the point without stopping
            // navigation.
            setUnloadTarget(null);
            return;
        }
        unloadPassengerToGround(troop);
        unloadCooldown = UNLOAD_INTERVAL_TICKS;
    }

    /**
     * The operator's shot sets the unload point at the aim.
     */
    @Override
    protected boolean performPlayerPrimaryAction(Vec3 targetPosition) {
        // A null aim leaves any existing unload point unchanged.
        if (targetPosition == null) {
            return false;
        }
        setUnloadTarget(targetPosition);
        return true;
    }

    @Override
    public List<Seat> getAllSeats() {
        // Returns an unmodifiable copy of the list, but the Seat objects inside it are the same
        // ones the tower mutates.
        return List.copyOf(seats);
    }

    @Override
    public int getMaxPassengers() {
        return seats.size();
    }

    @Override
    public int getPassengerCount() {
        // Counts actual riders, which can include a player who was let aboard without a seat.
        return this.getPassengers().size();
    }

    /**
     * Players take the driver's platform, soldiers the first free troop seat; siege engines and
     * anything else get no seat.
     */
    @Override
    public Optional<Seat> assignSeat(Entity entity) {
        // An entity that already holds a seat gets that same seat back, so repeated calls never
        // occupy a second one.
        Seat current = seatByEntity.get(entity);
        if (current != null) {
            return Optional.of(current);
        }
        // Combat units that are themselves siege units get null and therefore no seat, as does
        // anything that is neither a player nor a combat unit.
        SeatType wanted = entity instanceof Player ? SeatType.PLAYER
                : entity instanceof BaseCombatEntity && !(entity instanceof SiegeUnit) ? SeatType.INTERNAL : null;
        if (wanted == null) {
            return Optional.empty();
        }
        // Seats are tried in list order, so troops fill the lower storey before the upper one.
        for (Seat seat : seats) {
            if (seat.getType() == wanted && !seat.isOccupied()) {
                seat.setOccupant(entity);
                seatByEntity.put(entity, seat);
                return Optional.of(seat);
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<Seat> getSeatForEntity(Entity entity) {
        return Optional.ofNullable(seatByEntity.get(entity));
    }

    @Override
    public void releaseSeat(Entity entity) {
        Seat seat = seatByEntity.remove(entity);
        if (seat != null) {
            seat.setOccupant(null);
        }
    }

    /**
     * Boarding needs a free seat of the right kind and an entity within four blocks.
     */
    @Override
    public boolean canEntityMount(Entity entity) {
        // Rejects entities that are already riding something, as well as those farther than 4
        // blocks plus the tower's width.
        if (entity == null || entity.isPassenger() || this.distanceTo(entity) > BOARDING_DISTANCE + this.getBbWidth()) {
            return false;
        }
        SeatType wanted = entity instanceof Player ? SeatType.PLAYER
                : entity instanceof BaseCombatEntity && !(entity instanceof SiegeUnit) ? SeatType.INTERNAL : null;
        // Uses the same classification as assignSeat, so an entity accepted here is one that
        // assignSeat would also seat.
        return wanted != null && seats.stream().anyMatch(seat -> seat.getType() == wanted && !seat.isOccupied());
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // A player is accepted even when the platform is taken; such a rider has no seat and
        // positionRider falls back to the default placement.
        return seatByEntity.containsKey(passenger) || canEntityMount(passenger) || passenger instanceof Player;
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        // The seat is assigned only after the entity has become a passenger; if no seat is free,
        // it rides without one.
        assignSeat(passenger);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // Freeing the seat here lets later boarders take it, including after
        // unloadPassengerToGround calls stopRiding.
        releaseSeat(passenger);
    }

    /**
     * Seats are fixed in the tower's frame and turn with its body.
     */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        Seat seat = seatByEntity.get(passenger);
        if (seat == null) {
            super.positionRider(passenger, moveFunction);
            return;
        }
        // The seat offset is turned by the negative body yaw in radians; at a yaw of 180 the seat
        // at (0.5, 1, -0.5) ends up at (-0.5, 1, 0.5).
        Vec3 offset = seat.getPosition().yRot((float) -Math.toRadians(this.getTrueYBodyRot()));
        moveFunction.accept(passenger, this.getX() + offset.x, this.getY() + offset.y, this.getZ() + offset.z);
    }

    @Override
    public boolean canUnloadAtPosition(Vec3 position) {
        if (position == null) {
            return false;
        }
        double dx = position.x - this.getX();
        double dz = position.z - this.getZ();
        double dy = position.y - this.getY();
        // With a bounding-box width of 2, a point counts as in reach up to 6 blocks away
        // horizontally and from 6.5 blocks below to 13 blocks above the tower; a wall top 4 blocks
        // out and 11 up passes.
        return Math.sqrt(dx * dx + dz * dz) <= MAX_UNLOAD_DISTANCE + this.getBbWidth() * 0.5D
                && dy >= -0.5D * UNLOAD_HEIGHT_RANGE && dy <= UNLOAD_HEIGHT_RANGE;
    }

    @Override
    public boolean hasUnloadTarget() {
        return unloadTarget != null;
    }

    @Override
    public Vec3 getUnloadTarget() {
        return unloadTarget;
    }

    @Override
    public void setUnloadTarget(Vec3 targetPosition) {
        this.unloadTarget = targetPosition;
        // A zero cooldown lets the first troop leave on the next tick the point is in reach.
        this.unloadCooldown = 0;
        if (targetPosition != null) {
            // Navigation stops so the tower holds still against the wall while it unloads.
            this.getNavigation().stop();
        }
    }

    @Override
    public double getMaxUnloadDistance() {
        return MAX_UNLOAD_DISTANCE;
    }

    @Override
    public double getUnloadHeightRange() {
        return UNLOAD_HEIGHT_RANGE;
    }

    /**
     * Puts the passenger down at the unload point, on the first standable spot found by scanning
     * down at most four blocks, and makes that spot its home.
     */
    @Override
    public void unloadPassengerToGround(Entity passenger) {
        if (this.level().isClientSide || passenger == null) {
            return;
        }
        // Without an unload point, the passenger is put down at the tower's own position.
        Vec3 target = unloadTarget != null ? unloadTarget : this.position();
        // Jitters each landing spot by up to 0.3 blocks on each horizontal axis, so troops that
        // unload in turn do not stack on one spot.
        double x = target.x + (this.getRandom().nextDouble() - 0.5D) * 0.6D;
        double z = target.z + (this.getRandom().nextDouble() - 0.5D) * 0.6D;
        BlockPos feet = BlockPos.containing(x, target.y, z);
        // Steps down while the block below the feet is air, at most four times; from y 70 with air
        // at 69 and 68 and a solid block at 67, the feet end at 68. If the drop is deeper than
        // that, the entity is placed in midair at the last step.
        for (int i = 0; i < 4 && this.level().isEmptyBlock(feet.below()); i++) {
            feet = feet.below();
        }
        // The check must run before stopRiding, because after dismounting the vehicle is no longer
        // this tower.
        if (passenger instanceof BaseCombatEntity unit && passenger.getVehicle() == this) {
            unit.beginManualSiegeDismountCooldown();
        }
        // Dismounting runs removePassenger and frees the seat before the teleport.
        passenger.stopRiding();
        passenger.teleportTo(x, feet.getY(), z);
        if (passenger instanceof BaseCombatEntity unit) {
            // The landing spot becomes the unit's home, so it stays on the wall top rather than
            // heading back to its earlier home.
            unit.setHomePosition(feet);
        }
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SIEGE_TOWER.get();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Nothing is written when no point is set; on load, a missing X key restores null.
        if (unloadTarget != null) {
            compound.putDouble("UnloadTargetX", unloadTarget.x);
            compound.putDouble("UnloadTargetY", unloadTarget.y);
            compound.putDouble("UnloadTargetZ", unloadTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        unloadTarget = compound.contains("UnloadTargetX")
                ? new Vec3(compound.getDouble("UnloadTargetX"), compound.getDouble("UnloadTargetY"), compound.getDouble("UnloadTargetZ"))
                : null;
    }
}
