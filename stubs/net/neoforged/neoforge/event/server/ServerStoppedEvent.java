// Stand-in for net.neoforged.neoforge.event.server.ServerStoppedEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent extends net.neoforged.bus.api.Event {
}
