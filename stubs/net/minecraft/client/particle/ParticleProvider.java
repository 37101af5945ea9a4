// Stand-in for net.minecraft.client.particle.ParticleProvider: the host type the mod compiles and runs against.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public interface ParticleProvider<T extends ParticleOptions> {
}
