// Stand-in for net.minecraft.client.particle.ParticleRenderType: the host type the mod compiles and runs against.
package net.minecraft.client.particle;

public interface ParticleRenderType {
}
