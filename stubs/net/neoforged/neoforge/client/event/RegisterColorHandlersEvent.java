// Stand-in for net.neoforged.neoforge.client.event.RegisterColorHandlersEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.client.event;

public abstract class RegisterColorHandlersEvent extends net.neoforged.bus.api.Event {
}
