// Stand-in for net.minecraft.world.level.levelgen.structure.StructureSet: the host type the mod compiles and runs against.
package net.minecraft.world.level.levelgen.structure;

public record StructureSet() {
}
