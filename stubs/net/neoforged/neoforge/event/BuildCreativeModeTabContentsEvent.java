// Stand-in for net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent extends net.neoforged.bus.api.Event {
}
