// Stand-in for net.minecraft.world.level.block.state.properties.BedPart: head or foot of a bed.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT;

    public String getSerializedName() { return this == HEAD ? "head" : "foot"; }

    @Override public String toString() { return getSerializedName(); }
}
