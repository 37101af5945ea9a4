// Stand-in for net.minecraft.world.level.BlockGetter: read access to block states, fluids and block entities, with a block ray march (clip).
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Lacks vanilla's isBlockInLine, getBlockFloorHeight and getBlockStates helpers.
 */
public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        @SuppressWarnings("unchecked") T t = be != null && be.getType() == type ? (T) be : null;
        return Optional.ofNullable(t);
    }

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(); }

    /** Walks the cells the segment passes through and returns the first block or fluid shape hit, or a miss at the end point. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        return traverseBlocks(from, to, context, (ctx, pos) -> {
            BlockState state = getBlockState(pos);
            FluidState fluid = getFluidState(pos);
            BlockHitResult blockHit = clipWithInteractionOverride(from, to, pos, context.getBlockShape(state, this, pos), state);
            VoxelShape fluidShape = context.getFluidShape(fluid, this, pos);
            BlockHitResult fluidHit = fluidShape.clip(from, to, pos);
            double bd = blockHit == null ? Double.MAX_VALUE : from.distanceToSqr(blockHit.getLocation());
            double fd = fluidHit == null ? Double.MAX_VALUE : from.distanceToSqr(fluidHit.getLocation());
            return bd <= fd ? blockHit : fluidHit;
        }, ctx -> {
            Vec3 d = from.subtract(to);
            return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
        });
    }

    /**
     * Unlike vanilla, this ignores the block's interaction shape. Vanilla also clips that shape,
     * and when it is hit nearer than the given shape, it keeps this hit but takes the face of the
     * nearer one. Here the given shape's hit is returned as is.
     */
    default BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        return shape.clip(from, to, pos);
    }

    /** Visits the block cells from one point to another in order (3D DDA) until the visitor returns non-null. */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, java.util.function.BiFunction<C, BlockPos, T> hitFunction, java.util.function.Function<C, T> missFactory) {
        T hit = traverse(from, to, pos -> hitFunction.apply(context, pos));
        return hit != null ? hit : missFactory.apply(context);
    }

    private static <T> T traverse(Vec3 from, Vec3 to, java.util.function.Function<BlockPos, T> visitor) {
        if (from.equals(to)) return null;
        double tx = Mth.lerp(-1.0E-7, to.x, from.x), ty = Mth.lerp(-1.0E-7, to.y, from.y), tz = Mth.lerp(-1.0E-7, to.z, from.z);
        double fx = Mth.lerp(-1.0E-7, from.x, to.x), fy = Mth.lerp(-1.0E-7, from.y, to.y), fz = Mth.lerp(-1.0E-7, from.z, to.z);
        int x = Mth.floor(fx), y = Mth.floor(fy), z = Mth.floor(fz);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        T r = visitor.apply(pos.immutable());
        if (r != null) return r;
        double dx = tx - fx, dy = ty - fy, dz = tz - fz;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double ddx = sx == 0 ? Double.MAX_VALUE : sx / dx, ddy = sy == 0 ? Double.MAX_VALUE : sy / dy, ddz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double mx = ddx * (sx > 0 ? 1.0 - Mth.frac(fx) : Mth.frac(fx));
        double my = ddy * (sy > 0 ? 1.0 - Mth.frac(fy) : Mth.frac(fy));
        double mz = ddz * (sz > 0 ? 1.0 - Mth.frac(fz) : Mth.frac(fz));
        while (mx <= 1.0 || my <= 1.0 || mz <= 1.0) {
            if (mx < my) {
                if (mx < mz) { x += sx; mx += ddx; } else { z += sz; mz += ddz; }
            } else if (my < mz) { y += sy; my += ddy; } else { z += sz; mz += ddz; }
            r = visitor.apply(new BlockPos(x, y, z));
            if (r != null) return r;
        }
        return null;
    }
}
