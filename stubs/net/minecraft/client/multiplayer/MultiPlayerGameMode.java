// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode: the host type the mod compiles and runs against.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
}
