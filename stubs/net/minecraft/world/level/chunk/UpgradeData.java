// Stand-in for net.minecraft.world.level.chunk.UpgradeData: the host type the mod compiles and runs against.
package net.minecraft.world.level.chunk;

public class UpgradeData {
}
