// Stand-in for net.minecraft.server.level.DistanceManager: the host type the mod compiles and runs against.
package net.minecraft.server.level;

public abstract class DistanceManager {
}
