// Stand-in for net.minecraft.network.protocol.common.custom.CustomPacketPayload: the host type the mod compiles and runs against.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
