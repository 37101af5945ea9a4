// Stand-in for net.neoforged.neoforge.event.tick.LevelTickEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.event.tick;

public abstract class LevelTickEvent extends net.neoforged.bus.api.Event {
}
