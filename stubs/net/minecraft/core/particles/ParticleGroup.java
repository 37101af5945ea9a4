// Stand-in for net.minecraft.core.particles.ParticleGroup: the host type the mod compiles and runs against.
package net.minecraft.core.particles;

public class ParticleGroup {
}
