// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: the host type the mod compiles and runs against.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
}
