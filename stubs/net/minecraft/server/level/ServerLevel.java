// Stand-in for net.minecraft.server.level.ServerLevel: the host type the mod compiles and runs against.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
}
