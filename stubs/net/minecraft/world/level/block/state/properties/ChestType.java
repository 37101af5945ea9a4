// Stand-in for net.minecraft.world.level.block.state.properties.ChestType: single chest or one half of a double chest.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT;

    public ChestType getOpposite() { return this == SINGLE ? SINGLE : this == LEFT ? RIGHT : LEFT; }

    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
