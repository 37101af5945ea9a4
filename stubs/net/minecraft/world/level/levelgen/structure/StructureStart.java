// Stand-in for net.minecraft.world.level.levelgen.structure.StructureStart: the host type the mod compiles and runs against.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
