// Stand-in for net.minecraft.client.multiplayer.ClientLevel: the host type the mod compiles and runs against.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
}
