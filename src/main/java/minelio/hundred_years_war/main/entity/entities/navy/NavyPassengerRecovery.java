/*
 * Keeps the passenger UUIDs a ship may accept back as riders: those listed in its saved Passengers
 * tag, plus any added through a scroll. Each UUID is dropped once it attaches, and finishLoading
 * discards any that never returned.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Explicitly approves carrier cargo that may re-mount itself after loading. */
final class NavyPassengerRecovery {
    private final Set<UUID> savedPassengers = new HashSet<>();

    void read(CompoundTag ship) {
        // Reading replaces the previous set rather than merging with it. Entries without a UUID
        // are skipped.
        this.savedPassengers.clear();
        ListTag passengers = ship.getList("Passengers", Tag.TAG_COMPOUND);
        for (int i = 0; i < passengers.size(); i++) {
            CompoundTag passenger = passengers.getCompound(i);
            if (passenger.hasUUID("UUID")) {
                this.savedPassengers.add(passenger.getUUID("UUID"));
            }
        }
    }

    void allowScrollPassenger(UUID passenger) {
        this.savedPassengers.add(passenger);
    }

    boolean permits(UUID passenger) {
        return this.savedPassengers.contains(passenger);
    }

    void attached(UUID passenger) {
        this.savedPassengers.remove(passenger);
    }

    void finishLoading() {
        this.savedPassengers.clear();
    }
}
