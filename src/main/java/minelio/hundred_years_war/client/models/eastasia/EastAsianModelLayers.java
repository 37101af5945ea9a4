/*
 * Model layer locations of the East Asian units: one layer per appearance layer name (for example
 * chinese_palace_guard_iii_1), under the mod namespace with layer name "main". The same name always
 * gives the same location object.
 */
package minelio.hundred_years_war.client.models.eastasia;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;

public final class EastAsianModelLayers {
    private static final Map<String, ModelLayerLocation> LAYERS = new ConcurrentHashMap<>();

    private EastAsianModelLayers() {
    }

    public static ModelLayerLocation layer(String id) {
        return LAYERS.computeIfAbsent(id, key -> new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", key), "main"));
    }
}
