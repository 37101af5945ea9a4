// Stand-in for net.minecraft.server.level.ChunkTrackingView: the chunks a player sees, a circle of chunks around a centre.
package net.minecraft.server.level;

import java.util.function.Consumer;
import net.minecraft.world.level.ChunkPos;

public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = new ChunkTrackingView() {
        public boolean contains(int x, int z, boolean includeOuter) { return false; }
        public void forEach(Consumer<ChunkPos> action) {}
    };

    static ChunkTrackingView of(ChunkPos center, int viewDistance) { return new Positioned(center, viewDistance); }

    static boolean isInViewDistance(int cx, int cz, int viewDistance, int x, int z) {
        int dx = Math.max(0, Math.abs(x - cx) - 1), dz = Math.max(0, Math.abs(z - cz) - 1);
        long a = Math.max(0, Math.max(dx, dz) - 1), b = Math.min(dx, dz);
        return a * a + b * b < (long) viewDistance * viewDistance;
    }

    boolean contains(int x, int z, boolean includeOuter);

    default boolean contains(int x, int z) { return contains(x, z, true); }

    default boolean contains(ChunkPos pos) { return contains(pos.x, pos.z); }

    void forEach(Consumer<ChunkPos> action);

    record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
        public boolean contains(int x, int z, boolean includeOuter) {
            return isInViewDistance(center.x, center.z, includeOuter ? viewDistance + 1 : viewDistance, x, z);
        }

        public void forEach(Consumer<ChunkPos> action) {
            for (int x = center.x - viewDistance - 1; x <= center.x + viewDistance + 1; x++)
                for (int z = center.z - viewDistance - 1; z <= center.z + viewDistance + 1; z++)
                    if (contains(x, z)) action.accept(new ChunkPos(x, z));
        }
    }
}
