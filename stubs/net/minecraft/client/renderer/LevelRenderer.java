// Stand-in for net.minecraft.client.renderer.LevelRenderer: the host type the mod compiles and runs against.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
