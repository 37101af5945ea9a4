// Stand-in for net.neoforged.neoforge.event.entity.player.PlayerEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.event.entity.player;

public abstract class PlayerEvent extends net.neoforged.bus.api.Event {
}
