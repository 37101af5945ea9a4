// Stand-in for net.minecraft.client.particle.Particle: the host type the mod compiles and runs against.
package net.minecraft.client.particle;

public abstract class Particle {
}
