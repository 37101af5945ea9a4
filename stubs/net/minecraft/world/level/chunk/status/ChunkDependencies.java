// Stand-in for net.minecraft.world.level.chunk.status.ChunkDependencies: the statuses neighbour chunks need, by distance.
package net.minecraft.world.level.chunk.status;

import java.util.List;

public final class ChunkDependencies {
    private final List<ChunkStatus> dependencyByRadius;

    public ChunkDependencies(List<ChunkStatus> dependencyByRadius) { this.dependencyByRadius = List.copyOf(dependencyByRadius); }

    public int getRadius() { return dependencyByRadius.size() - 1; }

    public int size() { return dependencyByRadius.size(); }

    public ChunkStatus get(int distance) { return dependencyByRadius.get(distance); }

    /**
     * With no matching status this gives -1; the game throws IllegalArgumentException.
     */
    public int getRadiusOf(ChunkStatus status) {
        int r = -1;
        for (int i = 0; i < dependencyByRadius.size(); i++) if (dependencyByRadius.get(i).isOrAfter(status)) r = i;
        return r;
    }
}
