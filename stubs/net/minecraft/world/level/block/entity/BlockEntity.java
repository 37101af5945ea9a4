// Stand-in for net.minecraft.world.level.block.entity.BlockEntity: the host type the mod compiles and runs against.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
    // ---- placeholders appended by the entity helper (vanilla signatures) until the BlockEntity owner lands the real class ----
    public net.minecraft.world.level.Level getLevel() { return null; }
    public net.minecraft.core.BlockPos getBlockPos() { return null; }
}
