// Stand-in for net.minecraft.client.model.geom.ModelLayers: ids of the vanilla model layers the mod bakes.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation CAMEL = register("camel", "main");
    public static final ModelLayerLocation HORSE = register("horse", "main");
    public static final ModelLayerLocation PLAYER = register("player", "main");
    public static final ModelLayerLocation PLAYER_SLIM = register("player_slim", "main");
    public static final ModelLayerLocation HORSE_ARMOR = register("horse", "armor");
    public static final ModelLayerLocation SKELETON_HORSE = register("skeleton_horse", "main");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = register("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = register("player", "outer_armor");
    public static final ModelLayerLocation PLAYER_SLIM_INNER_ARMOR = register("player_slim", "inner_armor");
    public static final ModelLayerLocation PLAYER_SLIM_OUTER_ARMOR = register("player_slim", "outer_armor");
    public static final ModelLayerLocation SKELETON_INNER_ARMOR = register("skeleton", "inner_armor");
    public static final ModelLayerLocation SKELETON_OUTER_ARMOR = register("skeleton", "outer_armor");
    public static final ModelLayerLocation WITHER_SKELETON_INNER_ARMOR = register("wither_skeleton", "inner_armor");
    public static final ModelLayerLocation WITHER_SKELETON_OUTER_ARMOR = register("wither_skeleton", "outer_armor");

    /**
     * Unlike the real ModelLayers, this register neither records the location in a set of known
     * layers nor throws on a duplicate registration.
     */
    private static ModelLayerLocation register(String model, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(model), layer);
    }
}
