// Stand-in for net.minecraft.world.level.material.FluidState: the host type the mod compiles and runs against.
package net.minecraft.world.level.material;

public class FluidState {
    // ---- placeholders appended by the entity helper (vanilla signatures) until the FluidState owner lands the real class ----
    public boolean isEmpty() { return true; }
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) { return false; }
}
