// Stand-in for net.minecraft.client.ParticleStatus: the particle amount option.
package net.minecraft.client;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
