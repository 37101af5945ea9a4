// Stand-in for net.minecraft.server.MinecraftServer: the host type the mod compiles and runs against.
package net.minecraft.server;

public abstract class MinecraftServer {
}
