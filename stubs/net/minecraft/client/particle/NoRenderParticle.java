// Stand-in for net.minecraft.client.particle.NoRenderParticle: the host type the mod compiles and runs against.
package net.minecraft.client.particle;

public class NoRenderParticle extends Particle {
}
