/*
 * Accessor mixin that exposes ModelPart's private cube list and its name-to-child map, so other
 * code can read a part's geometry and walk its child parts.
 */
package minelio.hundred_years_war.client.mixins;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface ModelPartGeometryAccessor {
    @Accessor("cubes")
    List<ModelPart.Cube> hyw$getCubes();

    @Accessor("children")
    Map<String, ModelPart> hyw$getChildren();
}
