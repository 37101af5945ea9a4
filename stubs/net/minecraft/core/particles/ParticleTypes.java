// Stand-in for net.minecraft.core.particles.ParticleTypes: the host type the mod compiles and runs against.
package net.minecraft.core.particles;

public class ParticleTypes {
}
