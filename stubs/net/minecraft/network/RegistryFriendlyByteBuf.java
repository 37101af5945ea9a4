// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf: the host type the mod compiles and runs against.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
