// Stand-in for net.minecraft.network.protocol.game.ClientboundSetHealthPacket: an inert value holder (nothing is sent over a wire).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetHealthPacket implements Packet<ClientGamePacketListener> {
    private final float health;
    private final int food;
    private final float saturation;

    public ClientboundSetHealthPacket(float health, int food, float saturation) {
        this.health = health; this.food = food; this.saturation = saturation;
    }

    public float getHealth() { return health; }
}
