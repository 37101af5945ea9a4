// Stand-in for net.minecraft.client.particle.TextureSheetParticle: the host type the mod compiles and runs against.
package net.minecraft.client.particle;

public abstract class TextureSheetParticle extends Particle {
}
