// Stand-in for net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext: the host type the mod compiles and runs against.
package net.minecraft.world.level.levelgen.structure.pieces;

public record StructurePieceSerializationContext() {
}
