// Stand-in for net.neoforged.neoforge.client.event.RegisterMenuScreensEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.client.event;

public class RegisterMenuScreensEvent extends net.neoforged.bus.api.Event {
}
