// Stand-in for net.minecraft.client.Camera: the host type the mod compiles and runs against.
package net.minecraft.client;

public class Camera {
}
