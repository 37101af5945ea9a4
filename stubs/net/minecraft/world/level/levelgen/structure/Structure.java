// Stand-in for net.minecraft.world.level.levelgen.structure.Structure: the host type the mod compiles and runs against.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
