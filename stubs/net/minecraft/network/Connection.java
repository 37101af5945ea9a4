// Stand-in for net.minecraft.network.Connection: the host type the mod compiles and runs against.
package net.minecraft.network;

public class Connection {
}
