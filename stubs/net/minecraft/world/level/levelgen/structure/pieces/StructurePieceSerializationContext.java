// Stand-in for net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext: what saving and loading pieces needs.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public record StructurePieceSerializationContext(Object resourceManager, RegistryAccess registryAccess, StructureTemplateManager structureTemplateManager) {
    public static StructurePieceSerializationContext fromLevel(ServerLevel level) {
        // The resource manager is always null here, unlike vanilla, which takes the server's
        // resource manager.
        return new StructurePieceSerializationContext(null, level.registryAccess(), level.getServer() == null ? null : level.getServer().getStructureManager());
    }
}
