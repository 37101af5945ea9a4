// Stand-in for net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.client.event;

public class RegisterClientReloadListenersEvent extends net.neoforged.bus.api.Event {
}
