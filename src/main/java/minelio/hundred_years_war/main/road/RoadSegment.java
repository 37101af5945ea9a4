/*
 * One edge of the road graph between two nodes, with the road blocks it holds a reference on.
 * Removing the segment releases one reference per listed block, so the list holds exactly the
 * positions its generation task claimed through placeRoadBlock.
 */
package minelio.hundred_years_war.main.road;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** 道路段 */
public class RoadSegment {
    private final UUID segmentId;
    private final UUID nodeA;
    private final UUID nodeB;
    private final LongList blockPositions;

    public RoadSegment(UUID segmentId, UUID nodeA, UUID nodeB, LongList blockPositions) {
        this.segmentId = segmentId;
        this.nodeA = nodeA;
        this.nodeB = nodeB;
        this.blockPositions = blockPositions == null ? new LongArrayList() : blockPositions;
    }

    public UUID getSegmentId() {
        return segmentId;
    }

    public UUID getNodeA() {
        return nodeA;
    }

    public UUID getNodeB() {
        return nodeB;
    }

    /** Live list of the claimed road block positions (packed BlockPos). */
    public LongList getBlockPositions() {
        return blockPositions;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", segmentId);
        tag.putUUID("a", nodeA);
        tag.putUUID("b", nodeB);
        tag.putLongArray("blocks", blockPositions.toLongArray());
        return tag;
    }

    public static RoadSegment load(CompoundTag tag) {
        return new RoadSegment(tag.getUUID("id"), tag.getUUID("a"), tag.getUUID("b"),
                new LongArrayList(tag.getLongArray("blocks")));
    }
}
