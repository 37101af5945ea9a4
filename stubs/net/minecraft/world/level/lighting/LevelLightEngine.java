// Stand-in for net.minecraft.world.level.lighting.LevelLightEngine: the host type the mod compiles and runs against.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
