/*
 * Stops the client from applying a vehicle's passenger list while the vehicle or any of its
 * passengers is not yet in the current level, and applies the list once it can be. The handler
 * hook stores such a packet by vehicle id and cancels it. The add-entity hook re-checks every
 * stored packet after each new entity and sends the complete ones back through the handler. Both
 * hooks first compare the level with the one the stored packets were taken for, and drop them all
 * when it has changed.
 */
package minelio.hundred_years_war.client.mixins;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Holds back passenger packets whose entities are not known yet and replays them once they are added.
@Mixin(ClientPacketListener.class)
public abstract class PassengerPacketOrderingMixin {
    /**
     * Cap on stored packets. When it is reached and a packet for a new vehicle arrives, the oldest
     * stored packet is dropped.
     */
    @Unique
    private static final int HYW_MAX_PENDING_PASSENGER_PACKETS = 1024;

    @Shadow
    private ClientLevel level;

    @Shadow
    public abstract void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet);

    /**
     * Keyed by vehicle id, so a newer packet for the same vehicle replaces the older one.
     * Re-putting an existing key keeps its original place in the LinkedHashMap, so the first key
     * is always the vehicle stored earliest.
     */
    @Unique
    private final Map<Integer, ClientboundSetPassengersPacket> hyw$pendingPassengerPackets = new LinkedHashMap<>();

    /**
     * The level that the stored ids refer to.
     */
    @Unique
    private ClientLevel hyw$pendingPassengerLevel;

    /**
     * Runs just before the handler's first read of the level field. Cancelling skips the normal
     * handling, so an incomplete packet changes nothing.
     */
    @Inject(
        method = "handleSetEntityPassengersPacket(Lnet/minecraft/network/protocol/game/ClientboundSetPassengersPacket;)V",
        at = @At(value = "FIELD", target = "Lnet/minecraft/client/multiplayer/ClientPacketListener;level:Lnet/minecraft/client/multiplayer/ClientLevel;", ordinal = 0),
        cancellable = true
    )
    private void hyw$deferUnknownPassengerEntities(ClientboundSetPassengersPacket packet, CallbackInfo ci) {
        hyw$ensureCurrentLevel();
        if (hyw$hasAllPassengerEntities(packet)) {
            // A complete packet wins over any older stored one for this vehicle, which would
            // otherwise be replayed later on top of it.
            hyw$pendingPassengerPackets.remove(packet.getVehicle());
            return;
        }
        // Only a new key can grow the map, so eviction is skipped when the vehicle is already
        // stored.
        if (hyw$pendingPassengerPackets.size() >= HYW_MAX_PENDING_PASSENGER_PACKETS
            && !hyw$pendingPassengerPackets.containsKey(packet.getVehicle())) {
            Integer oldestVehicle = hyw$pendingPassengerPackets.keySet().iterator().next();
            hyw$pendingPassengerPackets.remove(oldestVehicle);
        }
        hyw$pendingPassengerPackets.put(packet.getVehicle(), packet);
        ci.cancel();
    }

    @Inject(
        method = "handleAddEntity(Lnet/minecraft/network/protocol/game/ClientboundAddEntityPacket;)V",
        at = @At("RETURN")
    )
    private void hyw$retryPendingPassengerPackets(ClientboundAddEntityPacket packet, CallbackInfo ci) {
        hyw$ensureCurrentLevel();
        if (hyw$pendingPassengerPackets.isEmpty()) {
            return;
        }
        // Ready packets are collected first because replaying goes back through the handler hook,
        // which changes the map. Changing it while iterating it would throw.
        List<ClientboundSetPassengersPacket> readyPackets = new ArrayList<>();
        for (ClientboundSetPassengersPacket pendingPacket : hyw$pendingPassengerPackets.values()) {
            if (hyw$hasAllPassengerEntities(pendingPacket)) {
                readyPackets.add(pendingPacket);
            }
        }
        for (ClientboundSetPassengersPacket readyPacket : readyPackets) {
            // The two-argument remove only succeeds while the key still maps to this exact packet.
            // On replay the hook finds every entity present and lets the normal handling run.
            if (hyw$pendingPassengerPackets.remove(readyPacket.getVehicle(), readyPacket)) {
                handleSetEntityPassengersPacket(readyPacket);
            }
        }
    }

    @Unique
    private void hyw$ensureCurrentLevel() {
        // A new level, or a null one, means the stored ids no longer refer to its entities, so the
        // map is emptied.
        if (hyw$pendingPassengerLevel != level) {
            hyw$pendingPassengerPackets.clear();
            hyw$pendingPassengerLevel = level;
        }
    }

    @Unique
    private boolean hyw$hasAllPassengerEntities(ClientboundSetPassengersPacket packet) {
        // With no level every packet counts as incomplete and is stored.
        if (level == null || level.getEntity(packet.getVehicle()) == null) {
            return false;
        }
        for (int passengerId : packet.getPassengers()) {
            if (level.getEntity(passengerId) == null) {
                return false;
            }
        }
        return true;
    }
}
