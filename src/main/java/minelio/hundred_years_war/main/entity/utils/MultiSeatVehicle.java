/*
 * Seat bookkeeping for vehicles that carry several passengers at fixed places, such as ships and
 * crewed siege engines. Each Seat has a type (player, engineer or internal crew), a position in
 * the vehicle's own frame, a pose and its current occupant. Implementers decide how seats are
 * assigned; the defaults allow mounting while there is room and switch off the AI of passengers in
 * internal seats, which the crew of a ship occupies.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public interface MultiSeatVehicle {
    enum SeatType {
        PLAYER,
        ENGINEER,
        INTERNAL
    }

    enum SeatPose {
        SITTING,
        STANDING
    }

    class Seat {
        private final SeatType type;
        private final Vec3 position;
        /**
         * True when the occupant is drawn inside the vehicle and so is not shown.
         */
        private final boolean hidden;
        private final SeatPose pose;
        private Entity occupant;

        public Seat(SeatType type, Vec3 position, boolean hidden, SeatPose pose) {
            this.type = type;
            this.position = position;
            this.hidden = hidden;
            this.pose = pose;
        }

        public SeatType getType() {
            return type;
        }

        /**
         * Offset in the vehicle's own frame; subclasses may compute it on each call.
         */
        public Vec3 getPosition() {
            return position;
        }

        public boolean isHidden() {
            return hidden;
        }

        public SeatPose getPose() {
            return pose;
        }

        public Entity getOccupant() {
            return occupant;
        }

        public void setOccupant(Entity occupant) {
            this.occupant = occupant;
        }

        public boolean isOccupied() {
            return occupant != null;
        }
    }

    List<Seat> getAllSeats();

    int getMaxPassengers();

    int getPassengerCount();

    Optional<Seat> assignSeat(Entity entity);

    Optional<Seat> getSeatForEntity(Entity entity);

    void releaseSeat(Entity entity);

    /**
     * An entity that rides nothing may mount while the vehicle has room.
     */
    default boolean canEntityMount(Entity entity) {
        return entity != null && entity.getVehicle() == null && getPassengerCount() < getMaxPassengers();
    }

    /**
     * Crew in internal seats is carried without AI; everyone else keeps theirs.
     */
    default boolean shouldDisablePassengerAi(Entity entity, Seat seat) {
        return seat != null && seat.getType() == SeatType.INTERNAL;
    }
}
