// Stand-in for net.minecraft.server.level.ServerPlayer: the host type the mod compiles and runs against.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
}
