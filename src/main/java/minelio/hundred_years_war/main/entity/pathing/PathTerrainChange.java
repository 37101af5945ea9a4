/*
 * Decides whether a block state change can alter walking navigation, and whether a changed block
 * lies near a path node. affectsNavigation runs cheap checks first, treating anything it cannot
 * compare as a change, and finally compares the vanilla walk path type computed over a view of the
 * level in which the changed position holds the before or the after state.
 */
package minelio.hundred_years_war.main.entity.pathing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;

public final class PathTerrainChange {
    private PathTerrainChange() {}

    public static boolean affectsNavigation(BlockGetter level, BlockPos pos, BlockState before, BlockState after) {
        if (before == after) return false;
        // States with block entities, dynamic shapes, or a block outside the minecraft namespace
        // or net.minecraft classes always count as navigation-affecting.
        if (!stable(before) || !stable(after)) return true;
        if (before.getFluidState() != after.getFluidState()) return true;
        if (before.is(BlockTags.CLIMBABLE) || after.is(BlockTags.CLIMBABLE)) return true;
        // Swapping in or out a door, trapdoor or fence gate counts even when the collision shapes
        // match.
        if (before.getBlock() != after.getBlock() &&
            (operable(before) || operable(after))) return true;
        // Gaining or losing LIT counts; the value comparison below reads after's LIT only once
        // both states are known to have it.
        if (before.hasProperty(BlockStateProperties.LIT)
            != after.hasProperty(BlockStateProperties.LIT)) return true;
        if (before.hasProperty(BlockStateProperties.LIT) &&
            !before.getValue(BlockStateProperties.LIT).equals(after.getValue(BlockStateProperties.LIT)))
            return true;
        if (before.isPathfindable(PathComputationType.LAND)
            != after.isPathfindable(PathComputationType.LAND)) return true;
        // Any difference between the two collision shapes counts.
        if (Shapes.joinIsNotEmpty(before.getCollisionShape(level, pos),
            after.getCollisionShape(level, pos), BooleanOp.NOT_SAME)) return true;
        // The last check catches changes that keep the shape but change the walk path type, such
        // as hazards.
        return VanillaTypes.type(new StateView(level, pos, before), pos) !=
            VanillaTypes.type(new StateView(level, pos, after), pos);
    }

    private static boolean stable(BlockState state) {
        return !state.hasBlockEntity() && !state.getBlock().hasDynamicShape() &&
            BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft") &&
            state.getBlock().getClass().getName().startsWith("net.minecraft.");
    }

    private static boolean operable(BlockState state) {
        return state.getBlock() instanceof DoorBlock ||
            state.getBlock() instanceof TrapDoorBlock ||
            state.getBlock() instanceof FenceGateBlock;
    }

    private record StateView(BlockGetter source, BlockPos changed, BlockState replacement) implements BlockGetter {
        private boolean loaded(BlockPos pos) {
            // Chunk coordinates are block coordinates shifted right by 4; non-server sources count
            // every position as loaded.
            return !(source instanceof ServerLevel world) ||
                world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Unloaded positions read as barriers, so the path type is computed without loading
            // chunks and treats unknown terrain as blocked.
            return pos.equals(changed) ? replacement :
                loaded(pos) ? source.getBlockState(pos) : Blocks.BARRIER.defaultBlockState();
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            // The changed position reports no block entity, since its state is the replacement
            // rather than the level's current one.
            return pos.equals(changed) || !loaded(pos) ? null : source.getBlockEntity(pos);
        }

        @Override
        public int getHeight() {
            return source.getHeight();
        }

        @Override
        public int getMinBuildHeight() {
            return source.getMinBuildHeight();
        }
    }

    /**
     * The subclass exists only to reach WalkNodeEvaluator's protected static getPathTypeFromState.
     */
    private static final class VanillaTypes extends WalkNodeEvaluator {
        static PathType type(BlockGetter view, BlockPos pos) {
            return getPathTypeFromState(view, pos);
        }
    }

    /**
     * True when the change lies in a box one block wider than the node's area: x and z from node
     * minus 1 to node plus width, y from node minus 1 to node plus height plus 1. Example: node
     * (10, 64, 10), width 1, height 2 covers x 9 to 11 and y 63 to 67.
     */
    static boolean touchesNode(BlockPos changed, BlockPos node, int width, int height) {
        return changed.getX() >= node.getX() - 1 && changed.getX() <= node.getX() + width &&
            changed.getZ() >= node.getZ() - 1 && changed.getZ() <= node.getZ() + width &&
            changed.getY() >= node.getY() - 1 && changed.getY() <= node.getY() + height + 1;
    }
}
