// Stand-in for net.neoforged.neoforge.client.event.ClientTickEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.client.event;

public abstract class ClientTickEvent extends net.neoforged.bus.api.Event {
}
