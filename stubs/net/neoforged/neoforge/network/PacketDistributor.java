// Stand-in for net.neoforged.neoforge.network.PacketDistributor: the host type the mod compiles and runs against.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
