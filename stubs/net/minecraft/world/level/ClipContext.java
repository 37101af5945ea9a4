// Stand-in for net.minecraft.world.level.ClipContext: the host type the mod compiles and runs against.
package net.minecraft.world.level;

public class ClipContext {
    // ---- placeholders appended by the entity helper (vanilla signatures) until the ClipContext owner lands the real ones ----
    public ClipContext(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, Block block, Fluid fluid, net.minecraft.world.entity.Entity entity) { }
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
