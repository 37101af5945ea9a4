// Stand-in for net.minecraft.client.model.geom.EntityModelSet: layer id -> definition; bakeLayer builds a fresh part tree.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots;

    /** The built-in layers plus the given ones (the mod's registered layer definitions). */
    public EntityModelSet(Map<ModelLayerLocation, LayerDefinition> extraRoots) {
        roots = new HashMap<>(LayerDefinitions.createRoots());
        roots.putAll(extraRoots);
    }

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
        return definition.bakeRoot();
    }
}
