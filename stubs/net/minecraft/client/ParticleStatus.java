// Stand-in for net.minecraft.client.ParticleStatus: the host type the mod compiles and runs against.
package net.minecraft.client;

public enum ParticleStatus {
}
