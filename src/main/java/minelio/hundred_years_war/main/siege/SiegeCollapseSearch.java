/*
 * Classifies the connected cells around a seed position, one cell per call to step, and reports
 * whether the group falls, is grounded or stays. A caller builds the search, calls step until
 * result() leaves SEARCHING, then reads result() and, for DETACHED, blocks(). Cell classes come
 * only from the supplied Terrain, which receives the mode flag so it can read cells differently in
 * settlement mode.
 */
package minelio.hundred_years_war.main.siege;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Stepwise reachability search for a logical siege hit.
 *
 * Each step visits one cell, depth first, without revisiting. Reaching a
 * FOUNDATION cell ends the search. In settlement mode that means GROUNDED.
 * Otherwise the collected MOVABLE cells are DETACHED only when the search
 * runs out without meeting a FIXED, FOUNDATION or UNKNOWN cell or the block
 * limit.
 */
final class SiegeCollapseSearch {
    enum Cell { EMPTY, MOVABLE, FIXED, FOUNDATION, UNKNOWN }
    enum Result { SEARCHING, DETACHED, GROUNDED, RETAIN }

    @FunctionalInterface
    interface Terrain {
        /**
         * Called at most once per position, because positions are marked visited when they are
         * queued, not when they are read.
         */
        Cell read(BlockPos pos, boolean settlement);
    }

    private static final Direction[] DIRECTIONS = {
            Direction.UP, Direction.NORTH, Direction.SOUTH,
            Direction.WEST, Direction.EAST, Direction.DOWN
    };

    private final Terrain terrain;
    private final boolean settlement;
    private final int maxBlocks;
    private final ArrayDeque<BlockPos> pending = new ArrayDeque<>();
    private final Set<BlockPos> visited = new HashSet<>();
    private final List<BlockPos> blocks = new ArrayList<>();
    private Result result = Result.SEARCHING;

    SiegeCollapseSearch(Terrain terrain, BlockPos seed, boolean settlement, int maxBlocks) {
        this.terrain = terrain;
        this.settlement = settlement;
        this.maxBlocks = maxBlocks;
        enqueue(seed);
    }

    void step() {
        if (result != Result.SEARCHING) {
            return;
        }
        if (pending.isEmpty()) {
            // Settlement mode never collects blocks, so a settlement search that runs out without
            // meeting a FOUNDATION always ends as RETAIN.
            result = !settlement && !blocks.isEmpty() ? Result.DETACHED : Result.RETAIN;
            return;
        }
        // Taking from the tail makes the queue a stack; neighbours are pushed UP first and DOWN
        // last, so the downward neighbour is the next cell read.
        BlockPos pos = pending.removeLast();
        Cell cell = terrain.read(pos, settlement);
        // Empty cells are neither collected nor expanded, so the search spreads only through
        // occupied cells.
        if (cell == Cell.EMPTY) {
            return;
        }
        if (cell == Cell.UNKNOWN) {
            if (!settlement) result = Result.RETAIN;
            return;
        }
        if (cell == Cell.FOUNDATION) {
            result = settlement ? Result.GROUNDED : Result.RETAIN;
            return;
        }
        if (!settlement) {
            // Example: with maxBlocks 2, the third MOVABLE cell reached ends the search as RETAIN
            // instead of being collected; with maxBlocks 0 the first one does.
            if (cell == Cell.FIXED || blocks.size() >= maxBlocks) {
                result = Result.RETAIN;
                return;
            }
            blocks.add(pos);
        }
        for (Direction direction : DIRECTIONS) {
            enqueue(pos.relative(direction));
        }
    }

    private void enqueue(BlockPos pos) {
        if (visited.add(pos)) {
            pending.addLast(pos);
        }
    }

    Result result() {
        return result;
    }

    List<BlockPos> blocks() {
        return blocks;
    }
}
