// Stand-in for net.minecraft.world.level.block.state.BlockState: the host type the mod compiles and runs against.
package net.minecraft.world.level.block.state;

public class BlockState {
    // ---- placeholders appended by the entity helper (vanilla signatures) until the BlockState owner lands the real class ----
    public boolean isAir() { return true; }
    public boolean isSolid() { return false; }
    public boolean isSolidRender(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return false; }
}
