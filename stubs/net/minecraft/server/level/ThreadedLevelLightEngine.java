// Stand-in for net.minecraft.server.level.ThreadedLevelLightEngine: the host type the mod compiles and runs against.
package net.minecraft.server.level;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
}
