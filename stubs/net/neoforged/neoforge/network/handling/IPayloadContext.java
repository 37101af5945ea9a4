// Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext: the host type the mod compiles and runs against.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
}
