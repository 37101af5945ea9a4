// Stand-in for net.minecraft.server.level.ServerBossEvent: the host type the mod compiles and runs against.
package net.minecraft.server.level;

import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
}
