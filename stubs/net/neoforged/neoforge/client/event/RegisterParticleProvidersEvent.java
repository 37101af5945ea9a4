// Stand-in for net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.client.event;

public class RegisterParticleProvidersEvent extends net.neoforged.bus.api.Event {
}
