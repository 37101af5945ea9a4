/*
 * One node of the road graph: a block position (the standing position on the road), its type
 * (ANCHOR in front of a building, or a plain ROAD junction or end), the road width and clearance
 * height of the roads it joins, the building an anchor belongs to, and the ids of the segments
 * that meet here. Saved as a compound with lower-case keys like the rest of the road network.
 */
package minelio.hundred_years_war.main.road;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

/** 道路节点 */
public class RoadNode {
    public enum Type {
        ANCHOR,
        ROAD
    }

    private final UUID nodeId;
    private BlockPos pos;
    private Type type;
    private int roadWidth;
    private int clearanceHeight;
    private UUID buildingId;
    /** Keeps an anchor as a road node when its building goes, so roads it seeded stay linked. */
    private boolean retainOnBuildingRemoval;
    private final Set<UUID> connectedSegments = new LinkedHashSet<>();

    public RoadNode(UUID nodeId, BlockPos pos, Type type, int roadWidth, int clearanceHeight, UUID buildingId) {
        this.nodeId = nodeId;
        this.pos = pos.immutable();
        this.type = type;
        this.roadWidth = roadWidth;
        this.clearanceHeight = clearanceHeight;
        this.buildingId = buildingId;
    }

    public UUID getNodeId() {
        return nodeId;
    }

    public BlockPos getPos() {
        return pos;
    }

    public void setPos(BlockPos pos) {
        this.pos = pos.immutable();
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getRoadWidth() {
        return roadWidth;
    }

    public void setRoadWidth(int roadWidth) {
        this.roadWidth = roadWidth;
    }

    public int getClearanceHeight() {
        return clearanceHeight;
    }

    public void setClearanceHeight(int clearanceHeight) {
        this.clearanceHeight = clearanceHeight;
    }

    public UUID getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(UUID buildingId) {
        this.buildingId = buildingId;
    }

    public boolean isRetainOnBuildingRemoval() {
        return retainOnBuildingRemoval;
    }

    public void setRetainOnBuildingRemoval(boolean retainOnBuildingRemoval) {
        this.retainOnBuildingRemoval = retainOnBuildingRemoval;
    }

    /** Live set of the ids of the segments ending here. */
    public Set<UUID> getConnectedSegments() {
        return connectedSegments;
    }

    public void addSegment(UUID segmentId) {
        connectedSegments.add(segmentId);
    }

    public void removeSegment(UUID segmentId) {
        connectedSegments.remove(segmentId);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", nodeId);
        tag.putLong("pos", pos.asLong());
        tag.putString("type", type.name());
        tag.putInt("width", roadWidth);
        tag.putInt("clearance", clearanceHeight);
        if (buildingId != null) {
            tag.putUUID("building", buildingId);
        }
        tag.putBoolean("retain", retainOnBuildingRemoval);
        ListTag list = new ListTag();
        for (UUID segmentId : connectedSegments) {
            list.add(NbtUtils.createUUID(segmentId));
        }
        tag.put("segments", list);
        return tag;
    }

    public static RoadNode load(CompoundTag tag) {
        Type type;
        try {
            type = Type.valueOf(tag.getString("type"));
        } catch (IllegalArgumentException exception) {
            type = Type.ROAD;
        }
        RoadNode node = new RoadNode(tag.getUUID("id"), BlockPos.of(tag.getLong("pos")), type,
                tag.getInt("width"), tag.getInt("clearance"), tag.hasUUID("building") ? tag.getUUID("building") : null);
        node.retainOnBuildingRemoval = tag.getBoolean("retain");
        for (Tag value : tag.getList("segments", Tag.TAG_INT_ARRAY)) {
            node.connectedSegments.add(NbtUtils.loadUUID(value));
        }
        return node;
    }
}
