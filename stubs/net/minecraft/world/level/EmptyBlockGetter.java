// Stand-in for net.minecraft.world.level.EmptyBlockGetter: the host type the mod compiles and runs against.
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;
    public int getHeight() { return 0; }
    public int getMinBuildHeight() { return 0; }
}
