// Stand-in for net.minecraft.world.level.ServerLevelAccessor: a level access that knows its server level (passed to Mob.finalizeSpawn).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
