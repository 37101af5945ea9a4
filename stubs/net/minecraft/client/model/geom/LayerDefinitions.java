// Stand-in for net.minecraft.client.model.geom.LayerDefinitions: the built-in layer definitions behind ModelLayers.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.CamelRenderer;

public class LayerDefinitions {
    /**
     * This stub returns a mutable HashMap holding only these layers; the real createRoots builds
     * an immutable map of every vanilla layer and throws IllegalStateException if a known layer
     * has no definition.
     */
    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
        LayerDefinition inner = LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5F), 0.0F), 64, 32);
        LayerDefinition outer = LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32);
        LayerDefinition horse = LayerDefinition.create(HorseModel.createBodyMesh(CubeDeformation.NONE), 64, 64);
        roots.put(ModelLayers.CAMEL, CamelRenderer.createBodyLayer());
        roots.put(ModelLayers.PLAYER, LayerDefinition.create(net.minecraft.client.model.PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(net.minecraft.client.model.PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        roots.put(ModelLayers.HORSE, horse);
        roots.put(ModelLayers.SKELETON_HORSE, horse);
        roots.put(ModelLayers.HORSE_ARMOR, LayerDefinition.create(HorseModel.createBodyMesh(new CubeDeformation(0.1F)), 64, 64));
        for (ModelLayerLocation layer : new ModelLayerLocation[] {ModelLayers.PLAYER_INNER_ARMOR, ModelLayers.PLAYER_SLIM_INNER_ARMOR,
                ModelLayers.SKELETON_INNER_ARMOR, ModelLayers.WITHER_SKELETON_INNER_ARMOR}) {
            roots.put(layer, inner);
        }
        for (ModelLayerLocation layer : new ModelLayerLocation[] {ModelLayers.PLAYER_OUTER_ARMOR, ModelLayers.PLAYER_SLIM_OUTER_ARMOR,
                ModelLayers.SKELETON_OUTER_ARMOR, ModelLayers.WITHER_SKELETON_OUTER_ARMOR}) {
            roots.put(layer, outer);
        }
        return roots;
    }
}
