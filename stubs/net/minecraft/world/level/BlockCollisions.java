// Stand-in for net.minecraft.world.level.BlockCollisions: iterates the block collision shapes (moved to their cells) that touch a box.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockCollisions<T> implements Iterator<T> {
    private final Iterator<T> results;

    public BlockCollisions(CollisionGetter level, Entity entity, AABB box, boolean onlySuffocatingBlocks,
                           BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> resultProvider) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        // Every match is collected here, with resultProvider called for each during construction;
        // the game's iterator scans lazily as next is called, so a caller that stops early never
        // visits the rest.
        List<T> list = new ArrayList<>();
        int x0 = Mth.floor(box.minX - 1.0E-7) - 1, x1 = Mth.floor(box.maxX + 1.0E-7) + 1;
        int y0 = Mth.floor(box.minY - 1.0E-7) - 1, y1 = Mth.floor(box.maxY + 1.0E-7) + 1;
        int z0 = Mth.floor(box.minZ - 1.0E-7) - 1, z1 = Mth.floor(box.maxZ + 1.0E-7) + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                BlockGetter chunk = level.getChunkForCollisions(x >> 4, z >> 4);
                if (chunk == null) continue;
                for (int y = y0; y <= y1; y++) {
                    int edges = (x == x0 || x == x1 ? 1 : 0) + (y == y0 || y == y1 ? 1 : 0) + (z == z0 || z == z1 ? 1 : 0);
                    if (edges == 3) continue;
                    pos.set(x, y, z);
                    BlockState state = chunk.getBlockState(pos);
                    if (onlySuffocatingBlocks && !state.isSuffocating(chunk, pos)) continue;
                    if ((edges == 1 && !state.hasLargeCollisionShape()) || (edges == 2 && !state.is(net.minecraft.world.level.block.Blocks.MOVING_PISTON))) {
                        if (edges > 0) continue;
                    }
                    VoxelShape shape = state.getCollisionShape(level, pos, context);
                    if (shape.isEmpty()) continue;
                    VoxelShape moved = shape.move(x, y, z);
                    boolean touches = false;
                    for (AABB part : moved.toAabbs()) {
                        if (part.intersects(box)) { touches = true; break; }
                    }
                    if (touches) {
                        T r = resultProvider.apply(pos, moved);
                        if (r != null) list.add(r);
                    }
                }
            }
        }
        this.results = list.iterator();
    }

    @Override public boolean hasNext() { return results.hasNext(); }

    @Override public T next() { return results.next(); }
}
