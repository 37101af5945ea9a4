// Stand-in for net.minecraft.core.particles.ParticleType: the host type the mod compiles and runs against.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
