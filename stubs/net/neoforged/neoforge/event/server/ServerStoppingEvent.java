// Stand-in for net.neoforged.neoforge.event.server.ServerStoppingEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent extends net.neoforged.bus.api.Event {
}
