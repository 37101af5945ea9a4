/*
 * Exposes the private palettes list of a StructureTemplate; callers cast a template to this
 * interface to read it.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureTemplate.class)
public interface StructureTemplateAccessor {
    @Accessor("palettes")
    List<StructureTemplate.Palette> getPalettes();
}
