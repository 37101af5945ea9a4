// Stand-in for net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket: an inert value holder (nothing is sent over a wire).
package net.minecraft.network.protocol.game;


import net.minecraft.network.protocol.Packet;

public class ClientboundSetCarriedItemPacket implements Packet<ClientGamePacketListener> {
    private final int slot;

    public ClientboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    public int getSlot() { return slot; }
}
