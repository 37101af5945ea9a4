// Stand-in for net.minecraft.client.particle.SpriteSet: the host type the mod compiles and runs against.
package net.minecraft.client.particle;

public interface SpriteSet {
}
