// Stand-in for net.neoforged.neoforge.event.RegisterCommandsEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent extends net.neoforged.bus.api.Event {
}
