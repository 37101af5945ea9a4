// Stand-in for net.minecraft.server.TickTask: the host type the mod compiles and runs against.
package net.minecraft.server;

public class TickTask {
}
