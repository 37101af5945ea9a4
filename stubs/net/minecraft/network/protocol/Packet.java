// Stand-in for net.minecraft.network.protocol.Packet: the host type the mod compiles and runs against.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
