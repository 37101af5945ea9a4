// Stand-in for net.minecraft.network.protocol.game.ClientboundSetPassengersPacket: an inert value holder (nothing is sent over a wire).
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.network.protocol.Packet;

/**
 * handle does nothing here; the public packet calls handleSetEntityPassengersPacket.
 */
public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.getId();
        this.passengers = vehicle.getPassengers().stream().mapToInt(Entity::getId).toArray();
    }

    public int getVehicle() { return vehicle; }
    public int[] getPassengers() { return passengers; }
}
