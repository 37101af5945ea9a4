// Stand-in for net.minecraft.world.level.storage.WorldData: the save's world-wide settings; the mod reads only the generation options.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    WorldOptions worldGenOptions();
}
