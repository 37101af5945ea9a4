// Stand-in for net.minecraft.network.protocol.Packet: a packet for a listener kind; one that the stand-in's client handles hands itself to its listener, the others are inert value holders.
package net.minecraft.network.protocol;

public interface Packet<T> {
    default void handle(T handler) {
    }
}
