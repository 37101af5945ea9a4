// Stand-in for net.minecraft.network.protocol.game.ClientboundSetExperiencePacket: an inert value holder (nothing is sent over a wire).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * handle does nothing here; the public packet calls the listener's handleSetExperience.
 */
public class ClientboundSetExperiencePacket implements Packet<ClientGamePacketListener> {
    private final float experienceProgress;
    private final int totalExperience;
    private final int experienceLevel;

    public ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) {
        this.experienceProgress = experienceProgress; this.totalExperience = totalExperience; this.experienceLevel = experienceLevel;
    }

    public int getTotalExperience() { return totalExperience; }
}
