// Stand-in for net.neoforged.neoforge.client.event.RenderLevelStageEvent: the host type the mod compiles and runs against.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent extends net.neoforged.bus.api.Event {
}
