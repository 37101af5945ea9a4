// Stand-in for net.neoforged.neoforge.event.server.ServerStartingEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.event.server;

public class ServerStartingEvent extends net.neoforged.bus.api.Event {
}
