// Stand-in for net.neoforged.neoforge.client.event.RegisterClientCommandsEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.client.event;

public class RegisterClientCommandsEvent extends net.neoforged.bus.api.Event {
}
