/*
 * A world block turned into road: its packed position, the block state it replaced and the road
 * state placed there (both as block-state NBT), and how many segments hold it. The original comes
 * back only when the last holder releases it.
 */
package minelio.hundred_years_war.main.road;

import net.minecraft.nbt.CompoundTag;

/** 道路方块引用计数记录 */
public class RoadBlockRecord {
    private final long pos;
    private final CompoundTag originalState;
    private final CompoundTag roadState;
    private int refCount;

    public RoadBlockRecord(long pos, CompoundTag originalState, CompoundTag roadState, int refCount) {
        this.pos = pos;
        this.originalState = originalState;
        this.roadState = roadState;
        this.refCount = refCount;
    }

    public long getPos() {
        return pos;
    }

    public CompoundTag getOriginalState() {
        return originalState;
    }

    public CompoundTag getRoadState() {
        return roadState;
    }

    public int getRefCount() {
        return refCount;
    }

    public void increment() {
        refCount++;
    }

    /** Never goes below zero. */
    public void decrement() {
        if (refCount > 0) {
            refCount--;
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("pos", pos);
        tag.put("original", originalState.copy());
        tag.put("road", roadState.copy());
        tag.putInt("refs", refCount);
        return tag;
    }

    public static RoadBlockRecord load(CompoundTag tag) {
        return new RoadBlockRecord(tag.getLong("pos"), tag.getCompound("original"), tag.getCompound("road"), tag.getInt("refs"));
    }
}
