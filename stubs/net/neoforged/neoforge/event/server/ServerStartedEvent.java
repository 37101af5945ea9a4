// Stand-in for net.neoforged.neoforge.event.server.ServerStartedEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent extends net.neoforged.bus.api.Event {
}
