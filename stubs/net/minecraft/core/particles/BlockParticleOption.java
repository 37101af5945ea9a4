// Stand-in for net.minecraft.core.particles.BlockParticleOption: the host type the mod compiles and runs against.
package net.minecraft.core.particles;

public class BlockParticleOption implements ParticleOptions {
}
