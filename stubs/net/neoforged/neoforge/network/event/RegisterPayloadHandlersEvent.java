// Stand-in for net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent extends net.neoforged.bus.api.Event {
}
