// Stand-in for net.minecraft.core.particles.ParticleOptions: the host type the mod compiles and runs against.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
