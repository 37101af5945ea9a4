/*
 * Tracks which 8-block terrain cells a path search depends on, so that later block or chunk
 * changes can be matched against the cached result. Every observation goes through observeCell,
 * which links the cell to the node being expanded (when beginNode has turned reading on), adds it
 * to the queried set, and widens the watched cells and chunks by its 26 neighbours. captureReads
 * nests collection frames whose cell arrays can be replayed later, either as bare reader links or
 * as full observations. forRoute builds a fresh instance holding only the route's own footprint
 * plus the cells its nodes read.
 */
package minelio.hundred_years_war.main.entity.pathing;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Footprint-derived 8-block terrain dependencies. Observed cells watch their neighbours and
 * chunks; when reader tracking is on, each node records the cells it reads first.
 */
public final class PathTerrainDependencies {
    /**
     * Shifting a block coordinate right by 3 gives its cell; two cells span one 16-block chunk, so
     * a cell coordinate shifted right by 1 gives its chunk coordinate.
     */
    private static final int CELL_SHIFT = 3;

    /**
     * Maps a packed cell to the packed positions of the nodes that read it; forRoute scans it and
     * readers(cell) exposes one entry.
     */
    private final Long2ObjectOpenHashMap<LongOpenHashSet> readers = new Long2ObjectOpenHashMap<>();
    private boolean trackReaders;
    /**
     * True only between beginNode and endNode, and only after trackReaders has been called.
     */
    private boolean reading;
    private long reader;
    /**
     * Counts distinct cell-to-node links and feeds only the retainedBytes estimate.
     */
    private long readerLinks;
    /**
     * Non-null only while captureReads runs; it is the innermost collection frame.
     */
    private LongOpenHashSet captured;

    /** Cells already read by the current node; the first 16 live in an array, the rest spill into a set. */
    private final long[] readerCells = new long[16];
    private int readerCellCount;
    private LongOpenHashSet extraReaderCells;

    /**
     * Remembers the last cell passed to observeCell, so runs of the same cell skip the neighbour
     * work.
     */
    private long lastObservedCell;
    private boolean hasObservedCell;

    /**
     * Scans the array first, so a cell seen earlier is caught wherever it was stored; a cell added
     * to the overflow set is never moved into the array.
     */
    private boolean firstReadByNode(long cell) {
        for (int index = 0; index < readerCellCount; index++) {
            if (readerCells[index] == cell) return false;
        }
        if (readerCellCount < readerCells.length) {
            readerCells[readerCellCount++] = cell;
            return true;
        }
        if (extraReaderCells == null) extraReaderCells = new LongOpenHashSet();
        return extraReaderCells.add(cell);
    }

    private void resetNodeReads() {
        readerCellCount = 0;
        if (extraReaderCells != null) extraReaderCells.clear();
    }

    /**
     * Runs the query with a fresh collection frame, passes the cells it read to retain, and then
     * merges them into any enclosing frame so that outer captures also see nested reads.
     */
    boolean captureReads(BooleanSupplier query, Consumer<long[]> retain) {
        var previous = captured;
        var collected = new LongOpenHashSet();
        captured = collected;
        try {
            boolean answer = query.getAsBoolean();
            retain.accept(collected.toLongArray());
            return answer;
        } finally {
            captured = previous;
            if (previous != null) previous.addAll(collected);
        }
    }

    /**
     * Re-creates only reader links and capture entries for a saved result; queried, watched and
     * chunk sets are not touched.
     */
    void replayReads(long[] savedCells) {
        if (savedCells == null) return;
        for (long cell : savedCells) recordReader(cell);
    }

    /** Replays saved cells as full observations, including their watched neighbours. */
    void replaySharedReads(long[] savedCells) {
        if (savedCells == null) return;
        for (long cell : savedCells) {
            observeCell(BlockPos.getX(cell), BlockPos.getY(cell), BlockPos.getZ(cell));
        }
    }

    private void recordReader(long cell) {
        if (captured != null) captured.add(cell);
        // The reader set is touched only on the node's first read of a cell, so readerLinks counts
        // each cell-node pair at most once per beginNode.
        if (reading && firstReadByNode(cell)
                && readers.computeIfAbsent(cell, ignored -> new LongOpenHashSet()).add(reader)) {
            readerLinks++;
        }
    }

    void trackReaders() {
        this.trackReaders = true;
    }

    /**
     * Starts a new node's reads; the per-node duplicate filter is reset so that links from the
     * previous node cannot suppress this one.
     */
    void beginNode(BlockPos node) {
        this.reader = node.asLong();
        this.reading = trackReaders;
        resetNodeReads();
    }

    void endNode() {
        reading = false;
    }

    /**
     * Drops every reader link and turns tracking off, but keeps the queried, watched and chunk
     * sets.
     */
    void releaseReaders() {
        readers.clear();
        readers.trim();
        readerLinks = 0L;
        trackReaders = false;
        reading = false;
        resetNodeReads();
        extraReaderCells = null;
    }

    /**
     * For example, block (20, -5, 9) lies in cell (2, -1, 1), because the arithmetic shift floors
     * negatives, and the consumer receives the 27 cells from (1, -2, 0) to (3, 0, 2).
     */
    static void cellsNear(BlockPos pos, LongConsumer consumer) {
        int cx = pos.getX() >> CELL_SHIFT;
        int cy = pos.getY() >> CELL_SHIFT;
        int cz = pos.getZ() >> CELL_SHIFT;
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
            consumer.accept(BlockPos.asLong(cx + x, cy + y, cz + z));
        }
    }

    /**
     * Returns null rather than an empty iterator when no node read the cell.
     */
    LongIterator readers(long cell) {
        var values = readers.get(cell);
        return values == null ? null : values.iterator();
    }

    /**
     * queried holds the cells that were observed directly; watched adds each one's 3x3x3
     * neighbourhood; chunks holds the chunk of every watched cell.
     */
    private final LongOpenHashSet queried = new LongOpenHashSet(); private final LongOpenHashSet watched = new LongOpenHashSet(); private final LongOpenHashSet chunks = new LongOpenHashSet();

    public void observe(BlockPos pos) {
        observeCell(pos.getX() >> CELL_SHIFT, pos.getY() >> CELL_SHIFT, pos.getZ() >> CELL_SHIFT);
    }

    private void observeCell(int cx, int cy, int cz) {
        long center = BlockPos.asLong(cx, cy, cz);
        // The reader is recorded before the repeat check, so a second node reading the same cell
        // is still linked even when the neighbour work is skipped.
        recordReader(center);
        if (hasObservedCell && lastObservedCell == center) return;
        lastObservedCell = center;
        hasObservedCell = true;
        // A cell queried before already has its neighbours and chunks registered.
        if (!queried.add(center)) return;
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
            int neighborX = cx + x;
            int neighborY = cy + y;
            int neighborZ = cz + z;
            watched.add(BlockPos.asLong(neighborX, neighborY, neighborZ));
            // For example, neighbour cell x = 3 covers blocks 24 to 31, which lie in chunk x = 1
            // because 3 >> 1 = 1.
            chunks.add(ChunkPos.asLong(neighborX >> 1, neighborZ >> 1));
        }
    }

    public void observeFootprint(BlockPos feet, int width, int height) {
        // The width applies on both x and z, so the inclusive corner is feet plus (width - 1,
        // height - 1, width - 1).
        observeVolume(feet, feet.offset(width - 1, height - 1, width - 1));
    }

    void observeEdge(BlockPos from, BlockPos to, int width, int height) {
        // Covers the box spanned by both end footprints, so any diagonal or vertical step between
        // the nodes stays inside it.
        observeVolume(new BlockPos(Math.min(from.getX(), to.getX()), Math.min(from.getY(), to.getY()), Math.min(from.getZ(), to.getZ())),
                new BlockPos(Math.max(from.getX(), to.getX()) + width - 1, Math.max(from.getY(), to.getY()) + height - 1, Math.max(from.getZ(), to.getZ()) + width - 1));
    }

    /** Observes the volume occupied by a body centered on the given feet position. */
    void observeBody(Vec3 feet, double width, double height) {
        observeSurface(feet, width, height, 0.0D, 0.0D);
    }

    /** Observes a body volume extended upward by {@code above} and downward by {@code below}. */
    void observeSurface(Vec3 feet, double width, double height, double above, double below) {
        // The minimum y sits 0.025 below the feet, so a body standing exactly at y = 64.0 reaches
        // 63.975 and block 63, its supporting block, is included.
        double half = width * 0.5D;
        observeVolume(BlockPos.containing(feet.x - half, feet.y - below - 0.025D, feet.z - half),
                BlockPos.containing(feet.x + half, feet.y + above + height, feet.z + half));
    }

    /** Conservatively covers a connection by the bounding volume of the body swept between its ends. */
    public void observeConnection(Vec3 from, Vec3 to, double width, double height) {
        double half = width * 0.5D;
        observeVolume(BlockPos.containing(Math.min(from.x, to.x) - half,
                        Math.min(from.y, to.y) - 0.025D, Math.min(from.z, to.z) - half),
                BlockPos.containing(Math.max(from.x, to.x) + half,
                        Math.max(from.y, to.y) + height, Math.max(from.z, to.z) + half));
    }

    private void observeVolume(BlockPos minimum, BlockPos maximum) {
        // Each bound is converted to a cell once, so a volume spanning blocks 7 to 8 touches cells
        // 0 and 1, and a one-block volume touches a single cell.
        for (int x = minimum.getX() >> CELL_SHIFT; x <= maximum.getX() >> CELL_SHIFT; x++)
            for (int y = minimum.getY() >> CELL_SHIFT; y <= maximum.getY() >> CELL_SHIFT; y++)
                for (int z = minimum.getZ() >> CELL_SHIFT; z <= maximum.getZ() >> CELL_SHIFT; z++)
                    observeCell(x, y, z);
    }
    /**
     * Tests the watched set, so a block counts if its cell neighbours any queried cell.
     */
    boolean watches(BlockPos pos) { return watched.contains(BlockPos.asLong(pos.getX() >> CELL_SHIFT, pos.getY() >> CELL_SHIFT, pos.getZ() >> CELL_SHIFT)); }
    boolean watchesChunk(long chunk) { return chunks.contains(chunk); }
    int size() { return chunks.size(); }
    int cellCount() { return watched.size(); }
    long[] queriedCells() { return queried.toLongArray(); }
    void forEachChunk(LongConsumer consumer) { var iterator = chunks.iterator(); while (iterator.hasNext()) consumer.accept(iterator.nextLong()); }
    /**
     * A rough size estimate made of a fixed base plus a flat cost per entry in every set and per
     * reader link.
     */
    long retainedBytes() { return 224L + (extraReaderCells == null ? 0L : 32L * extraReaderCells.size()) + 32L * (queried.size() + watched.size() + chunks.size() + readerLinks) + 64L * readers.size(); }

    /**
     * Merges only the observed sets; reader links and the last-observed shortcut stay unchanged.
     */
    public void include(PathTerrainDependencies other) {
        queried.addAll(other.queried);
        watched.addAll(other.watched);
        chunks.addAll(other.chunks);
    }

    /** Bounding box of all queried cells, grown from the fallback point. */
    public AABB queriedBounds(Vec3 fallback) {
        AABB result = new AABB(fallback, fallback);
        var iterator = queried.iterator();
        while (iterator.hasNext()) {
            long cell = iterator.nextLong();
            // The cast to long comes before the shift, so large cell coordinates cannot overflow
            // int; the shift turns a cell back into its minimum block corner.
            double x = (long) BlockPos.getX(cell) << CELL_SHIFT;
            double y = (long) BlockPos.getY(cell) << CELL_SHIFT;
            double z = (long) BlockPos.getZ(cell) << CELL_SHIFT;
            result = result.minmax(new AABB(x, y, z, x + 8.0D, y + 8.0D, z + 8.0D));
        }
        return result;
    }

    /** An independent copy of the observed cells; reader links are not copied. */
    PathTerrainDependencies copy() {
        var result = new PathTerrainDependencies();
        result.include(this);
        return result;
    }

    /** Covers the route's footprints and edges plus every cell read by one of its nodes. */
    PathTerrainDependencies forRoute(List<BlockPos> nodes, int width, int height) {
        var result = new PathTerrainDependencies();
        var onPath = new LongOpenHashSet();
        BlockPos previous = null;
        for (BlockPos node : nodes) {
            onPath.add(node.asLong());
            result.observeFootprint(node, width, height);
            if (previous != null) result.observeEdge(previous, node, width, height);
            previous = node;
        }
        // A cell is kept if any node on the route read it; the break stops after the first match
        // because one observation is enough.
        var iterator = readers.long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var owners = entry.getValue().iterator();
            while (owners.hasNext()) {
                if (!onPath.contains(owners.nextLong())) continue;
                long cell = entry.getLongKey();
                result.observeCell(BlockPos.getX(cell), BlockPos.getY(cell), BlockPos.getZ(cell));
                break;
            }
        }
        return result;
    }

    void clear() {
        // Besides dropping reader links, this resets the repeat shortcut; otherwise a cell cleared
        // from queried could be skipped on its next observation.
        releaseReaders(); hasObservedCell = false; queried.clear(); watched.clear(); chunks.clear(); queried.trim(); watched.trim(); chunks.trim();
    }
}
