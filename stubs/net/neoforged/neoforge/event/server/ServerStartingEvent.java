// Stand-in for net.neoforged.neoforge.event.server.ServerStartingEvent: fired before the worlds' data is read and the server starts ticking.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) { super(server); }
}
