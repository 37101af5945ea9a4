// Stand-in for net.minecraft.world.level.lighting.LightEngine: the host type the mod compiles and runs against.
package net.minecraft.world.level.lighting;

public abstract class LightEngine {
}
