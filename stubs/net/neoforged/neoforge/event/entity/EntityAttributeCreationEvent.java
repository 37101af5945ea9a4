// Stand-in for net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent extends net.neoforged.bus.api.Event {
}
