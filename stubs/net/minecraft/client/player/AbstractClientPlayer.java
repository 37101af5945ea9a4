// Stand-in for net.minecraft.client.player.AbstractClientPlayer: the host type the mod compiles and runs against.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
}
