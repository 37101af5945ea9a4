// Stand-in for net.neoforged.neoforge.event.tick.ServerTickEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.event.tick;

public abstract class ServerTickEvent extends net.neoforged.bus.api.Event {
}
