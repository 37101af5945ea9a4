// Stand-in for net.minecraft.core.particles.ParticleGroup: a shared cap on how many particles of a group may live.
package net.minecraft.core.particles;

public class ParticleGroup {
    private final int limit;

    public ParticleGroup(int limit) { this.limit = limit; }

}
