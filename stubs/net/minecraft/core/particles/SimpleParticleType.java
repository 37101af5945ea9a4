// Stand-in for net.minecraft.core.particles.SimpleParticleType: the host type the mod compiles and runs against.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
