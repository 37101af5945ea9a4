// Stand-in for net.minecraft.client.MouseHandler: the host type the mod compiles and runs against.
package net.minecraft.client;

public class MouseHandler {
}
