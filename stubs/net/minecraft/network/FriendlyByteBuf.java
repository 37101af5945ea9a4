// Stand-in for net.minecraft.network.FriendlyByteBuf: the host type the mod compiles and runs against.
package net.minecraft.network;

public class FriendlyByteBuf {
}
