// Stand-in for net.minecraft.client.Minecraft: the host type the mod compiles and runs against.
package net.minecraft.client;

public class Minecraft {
}
