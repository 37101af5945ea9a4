// Stand-in for net.minecraft.server.players.GameProfileCache: the host type the mod compiles and runs against.
package net.minecraft.server.players;

public class GameProfileCache {
}
