// Stand-in for net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeModificationEvent extends net.neoforged.bus.api.Event {
}
