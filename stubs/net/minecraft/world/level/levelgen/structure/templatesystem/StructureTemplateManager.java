// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: the host type the mod compiles and runs against.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
