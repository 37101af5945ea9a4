// Stand-in for net.minecraft.world.level.levelgen.structure.BoundingBox: the host type the mod compiles and runs against.
package net.minecraft.world.level.levelgen.structure;

public class BoundingBox {
}
