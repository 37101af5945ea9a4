/*
 * One planned structure: the world position its entrance is aligned to (Y is 0 until a probe
 * settles the height), the template, the rotation drawn for it, a mirror flag, the seed its later
 * random choices derive from, and the anchor point inside its grid cell that the footprint is
 * centred on. Positions built without an anchor use their own X and Z as the anchor. Values compare
 * equal field by field, and save/load round-trip every field through NBT.
 */
package minelio.hundred_years_war.main.generation;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** A structure chosen for one generation grid cell. */
public final class StructurePosition {
    private final BlockPos position;
    private final String templateId;
    private final int rotation;
    private final boolean mirror;
    private final long generationSeed;
    private final int anchorX;
    private final int anchorZ;

    public StructurePosition(BlockPos position, String templateId, int rotation, boolean mirror, long generationSeed) {
        this(position, templateId, rotation, mirror, generationSeed,
                position == null ? 0 : position.getX(), position == null ? 0 : position.getZ());
    }

    public StructurePosition(BlockPos position, String templateId, int rotation, boolean mirror,
                             long generationSeed, int anchorX, int anchorZ) {
        this.position = position == null ? BlockPos.ZERO : position.immutable();
        this.templateId = templateId == null ? "" : templateId;
        this.rotation = rotation;
        this.mirror = mirror;
        this.generationSeed = generationSeed;
        this.anchorX = anchorX;
        this.anchorZ = anchorZ;
    }

    public BlockPos getPosition() { return position; }
    public String getTemplateId() { return templateId; }
    public int getRotation() { return rotation; }
    public long getGenerationSeed() { return generationSeed; }
    public int getAnchorX() { return anchorX; }
    public int getAnchorZ() { return anchorZ; }
    public int getX() { return position.getX(); }
    public int getZ() { return position.getZ(); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Pos", position.asLong());
        tag.putString("Template", templateId);
        tag.putInt("Rotation", rotation);
        tag.putBoolean("Mirror", mirror);
        tag.putLong("Seed", generationSeed);
        tag.putInt("AnchorX", anchorX);
        tag.putInt("AnchorZ", anchorZ);
        return tag;
    }

    /** A tag without anchor keys anchors the position at its own X and Z. */
    public static StructurePosition load(CompoundTag tag) {
        BlockPos pos = BlockPos.of(tag.getLong("Pos"));
        return new StructurePosition(pos, tag.getString("Template"), tag.getInt("Rotation"),
                tag.getBoolean("Mirror"), tag.getLong("Seed"),
                tag.contains("AnchorX", Tag.TAG_INT) ? tag.getInt("AnchorX") : pos.getX(),
                tag.contains("AnchorZ", Tag.TAG_INT) ? tag.getInt("AnchorZ") : pos.getZ());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof StructurePosition that)) return false;
        return rotation == that.rotation && mirror == that.mirror && generationSeed == that.generationSeed
                && anchorX == that.anchorX && anchorZ == that.anchorZ
                && position.equals(that.position) && templateId.equals(that.templateId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(position, templateId, rotation, mirror, generationSeed, anchorX, anchorZ);
    }

    @Override
    public String toString() {
        return templateId + "@" + position.getX() + "," + position.getY() + "," + position.getZ() + " r" + rotation;
    }
}
