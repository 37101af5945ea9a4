/*
 * Gives the wood elf mage the priest model's animation. It provides classic and slim meshes, both
 * taken from the standard humanoid layers and registered under one model name as two layers. The
 * slim flag passed to the constructor must match the layer baked for the root.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfMageEntity;

/**
 * WoodElfMageModel——精灵法师的自定义3D模型
 * <p>
 * 继承自PriestModel，沿用其动画，并提供普通与纤细两种模型层。
 */
public class WoodElfMageModel extends PriestModel<WoodElfMageEntity> {
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "wood_elf_mage"), "main");
    /**
     * Same model name as LAYER_LOCATION; only the "slim" layer name tells them apart.
     */
    public static final ModelLayerLocation SLIM_LAYER_LOCATION =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "wood_elf_mage"), "slim");

    public WoodElfMageModel(ModelPart model, boolean slim) {
        super(model, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    /**
     * Pair with SLIM_LAYER_LOCATION and a constructor slim value of true.
     */
    public static LayerDefinition createSlimBodyLayer() {
        return HywHumanoidModel.createSlimBodyLayer();
    }
}
