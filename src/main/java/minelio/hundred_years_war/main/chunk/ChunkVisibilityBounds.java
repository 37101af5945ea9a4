/*
 * The rectangle of chunk columns one player may see in one dimension, in chunk coordinates: west
 * and north edges inclusive, east and south edges exclusive. Each edge may be null, meaning the
 * rectangle is open on that side; UNBOUNDED has all four open and hides nothing. Instances are
 * immutable values compared by their four edges, and travel to the client in
 * HywHiddenChunkSyncPacket.
 */
package minelio.hundred_years_war.main.chunk;

/** Visible chunk rectangle; a null edge is unbounded on that side. */
public record ChunkVisibilityBounds(Integer westInclusive, Integer eastExclusive,
                                    Integer northInclusive, Integer southExclusive) {
    public static final ChunkVisibilityBounds UNBOUNDED = new ChunkVisibilityBounds(null, null, null, null);

    /** True when the chunk column lies inside every bounded edge. */
    public boolean containsCenter(int chunkX, int chunkZ) {
        return (westInclusive == null || chunkX >= westInclusive)
                && (eastExclusive == null || chunkX < eastExclusive)
                && (northInclusive == null || chunkZ >= northInclusive)
                && (southExclusive == null || chunkZ < southExclusive);
    }

    /** A chunk is hidden when it lies beyond any bounded edge. */
    public boolean isHidden(int chunkX, int chunkZ) {
        return !containsCenter(chunkX, chunkZ);
    }

    public boolean hasAnyBoundary() {
        return westInclusive != null || eastExclusive != null || northInclusive != null || southExclusive != null;
    }

    /** Number of bounded edges, each of which is one wall on the client. */
    public int wallCount() {
        return (westInclusive != null ? 1 : 0) + (eastExclusive != null ? 1 : 0)
                + (northInclusive != null ? 1 : 0) + (southExclusive != null ? 1 : 0);
    }

    /**
     * True when every chunk visible in other is also visible here: each edge of this rectangle is
     * open or lies at or beyond the matching edge of other (an open edge of other needs an open
     * edge here).
     */
    public boolean isVisibleSupersetOf(ChunkVisibilityBounds other) {
        if (other == null) {
            return true;
        }
        return lowEdgeCovers(westInclusive, other.westInclusive)
                && highEdgeCovers(eastExclusive, other.eastExclusive)
                && lowEdgeCovers(northInclusive, other.northInclusive)
                && highEdgeCovers(southExclusive, other.southExclusive);
    }

    private static boolean lowEdgeCovers(Integer mine, Integer theirs) {
        return mine == null || theirs != null && mine <= theirs;
    }

    private static boolean highEdgeCovers(Integer mine, Integer theirs) {
        return mine == null || theirs != null && mine >= theirs;
    }
}
