// Stand-in for net.neoforged.neoforge.event.server.ServerStoppingEvent: fired when the server begins to stop, before it saves.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
