// Stand-in for net.minecraft.world.level.PathNavigationRegion: the host type the mod compiles and runs against.
package net.minecraft.world.level;

public class PathNavigationRegion implements BlockGetter, CollisionGetter {
    public int getHeight() { return 384; }
    public int getMinBuildHeight() { return -64; }
    // ---- appended by the entity helper: vanilla constructor PathNavigation uses ----
    protected Level level;
    public PathNavigationRegion(Level level, net.minecraft.core.BlockPos from, net.minecraft.core.BlockPos to) { this.level = level; }
}
