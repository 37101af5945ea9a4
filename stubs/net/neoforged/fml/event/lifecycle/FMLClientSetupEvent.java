// Stand-in for net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: the host type the mod compiles and runs against.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends net.neoforged.bus.api.Event {
}
