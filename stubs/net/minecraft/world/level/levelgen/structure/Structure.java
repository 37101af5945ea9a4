// Stand-in for net.minecraft.world.level.levelgen.structure.Structure: a structure type (none generate here).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
