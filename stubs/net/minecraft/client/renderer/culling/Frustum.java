// Stand-in for net.minecraft.client.renderer.culling.Frustum: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
