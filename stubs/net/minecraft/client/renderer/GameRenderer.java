// Stand-in for net.minecraft.client.renderer.GameRenderer: the host type the mod compiles and runs against.
package net.minecraft.client.renderer;

public class GameRenderer {
}
