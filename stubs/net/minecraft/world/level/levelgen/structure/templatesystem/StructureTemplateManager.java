// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: loads structure templates by id (none are available here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    public Optional<StructureTemplate> get(ResourceLocation id) { return Optional.empty(); }

    public StructureTemplate getOrCreate(ResourceLocation id) { return new StructureTemplate(); }
}
