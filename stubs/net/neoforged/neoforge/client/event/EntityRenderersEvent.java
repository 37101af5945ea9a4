// Stand-in for net.neoforged.neoforge.client.event.EntityRenderersEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.client.event;

public abstract class EntityRenderersEvent extends net.neoforged.bus.api.Event {
}
