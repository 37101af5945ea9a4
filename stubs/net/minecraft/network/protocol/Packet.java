// Stand-in for net.minecraft.network.protocol.Packet: a packet for a listener kind (the stand-in packets are inert value holders).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
