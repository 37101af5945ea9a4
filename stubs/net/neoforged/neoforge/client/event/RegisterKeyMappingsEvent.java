// Stand-in for net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.client.event;

public class RegisterKeyMappingsEvent extends net.neoforged.bus.api.Event {
}
