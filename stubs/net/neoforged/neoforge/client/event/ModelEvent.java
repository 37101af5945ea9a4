// Stand-in for net.neoforged.neoforge.client.event.ModelEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.client.event;

public abstract class ModelEvent extends net.neoforged.bus.api.Event {
}
