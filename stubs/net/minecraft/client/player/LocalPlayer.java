// Stand-in for net.minecraft.client.player.LocalPlayer: the host type the mod compiles and runs against.
package net.minecraft.client.player;

public class LocalPlayer extends AbstractClientPlayer {
}
